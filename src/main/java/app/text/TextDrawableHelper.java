/*
 * Caches the measured width of text drawn with one anti-aliased TextPaint, and keeps that paint in
 * step with a TextAppearance. A dirty flag drives the cache: getTextWidth measures only while the
 * flag is set and then clears it. setTextAppearance, setTextWidthDirty and late font callbacks set
 * the flag again. The delegate is held through a WeakReference, so every notification first checks
 * that it is still reachable; it is told about appearance changes so it can re-measure and redraw.
 */
package app.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextDrawableHelper {
   /**
    * Measurement uses this paint, and callers get it from getTextPaint, so changes they make to it
    * affect later widths once the cache is marked dirty.
    */
   private final TextPaint paint;
   private final TextAppearanceFontCallback fontCallback;
   /**
    * Valid only while dirty is false; dirty starts true, so the first getTextWidth call always
    * measures.
    */
   private float textWidth;
   private boolean dirty;
   private TextAppearance textAppearance;
   private WeakReference<TextDrawableHelper.Delegate> delegateRef;


   public TextDrawableHelper(TextDrawableHelper.Delegate delegate) {
      this.paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
      this.fontCallback = new TextAppearanceFontCallback() {

         @Override
         public void onFontRetrievalFailed(int reason) {
            // A failed retrieval is handled like a late success: the cached width is dropped and
            // the delegate, if still alive, is told to re-measure.
            dirty = true;
            Delegate current = delegateRef.get();
            if(current != null) {
               current.onTextAppearanceChanged();
            }

         }

         @Override
         public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Fonts resolved synchronously are already measured by the caller
            if(!synchronous) {
               dirty = true;
               Delegate current = delegateRef.get();
               if(current != null) {
                  current.onTextAppearanceChanged();
               }

            }
         }
      };
      this.dirty = true;
      // An empty reference first, so delegateRef is never null, even for a callback that fires
      // before setDelegate has run.
      this.delegateRef = new WeakReference<>(null);
      this.setDelegate(delegate);
   }

   private float measureTextWidth(CharSequence text) {
      float width;
      // Null text counts as width 0 instead of being passed to measureText.
      if(text == null) {
         width = 0.0F;
      } else {
         width = this.paint.measureText(text, 0, text.length());
      }

      return width;
   }

   public TextAppearance getTextAppearance() {
      return this.textAppearance;
   }

   public TextPaint getTextPaint() {
      return this.paint;
   }

   /**
    * The cache is not keyed by the text. A different string passed while dirty is false gets the
    * old width, so callers must call setTextWidthDirty(true) after changing the text.
    */
   public float getTextWidth(String text) {
      if(!this.dirty) {
         return this.textWidth;
      } else {
         this.textWidth = this.measureTextWidth(text);
         this.dirty = false;
         return this.textWidth;
      }
   }

   public void setDelegate(TextDrawableHelper.Delegate delegate) {
      this.delegateRef = new WeakReference<>(delegate);
   }

   public void setTextAppearance(TextAppearance appearance, Context context) {
      // The comparison is by identity, so passing the same instance again does nothing and sends
      // no notification. Passing null clears the field and notifies the delegate but leaves the
      // paint as it was.
      if(this.textAppearance != appearance) {
         this.textAppearance = appearance;
         if(appearance != null) {
            appearance.updateMeasureState(context, this.paint, this.fontCallback);
            TextDrawableHelper.Delegate delegate = this.delegateRef.get();
            if(delegate != null) {
               // The delegate's drawable state is copied onto the paint between the measure and
               // draw updates, so the draw update resolves state-dependent values against the
               // current state.
               this.paint.drawableState = delegate.getState();
            }

            appearance.updateDrawState(context, this.paint, this.fontCallback);
            this.dirty = true;
         }

         TextDrawableHelper.Delegate delegate = this.delegateRef.get();
         if(delegate != null) {
            delegate.onTextAppearanceChanged();
            // Both notifications follow any change, including a change to null, and the state one
            // passes the delegate's own current state back to it.
            delegate.onStateChange(delegate.getState());
         }

      }
   }

   public void setTextWidthDirty(boolean dirty) {
      this.dirty = dirty;
   }

   public void updateDrawState(Context context) {
      // Needs a text appearance to have been set first, since a null one throws
      // NullPointerException here.
      this.textAppearance.updateDrawState(context, this.paint, this.fontCallback);
   }


   public interface Delegate {
      void onTextAppearanceChanged();

      int[] getState();

      boolean onStateChange(int[] state);
   }
}
