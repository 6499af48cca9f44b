/*
 * Builds and adjusts drawables. layerInside stacks one drawable centered over another, fitting the
 * top layer inside the bottom one's intrinsic size. applyTint chooses a mutation policy by API
 * level and wraps the drawable for tinting. withCheckedState adds the checked state to a state
 * array, and createTintFilter turns a tint list and mode into a color filter for the drawable's
 * current state.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public final class DrawableUtils {

    /**
     * When either drawable is null the other is returned, so the result is null only if both are.
     * Otherwise layer 0 is the inside drawable and layer 1, drawn on top, is the outside one.
     */
    public static Drawable layerInside(Drawable insideDrawable, Drawable outsideDrawable) {
        Drawable result;
        
        if (insideDrawable == null)
            result = outsideDrawable;
        else if (outsideDrawable == null)
            result = insideDrawable;
        else {
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {insideDrawable, outsideDrawable});
            int width;
            int height;
            // The outside drawable has no intrinsic size, so it takes the inside drawable's size.
            if (outsideDrawable.getIntrinsicWidth() == -1 || outsideDrawable.getIntrinsicHeight() == -1) {
                width = insideDrawable.getIntrinsicWidth();
                height = insideDrawable.getIntrinsicHeight();
            } else if (outsideDrawable.getIntrinsicWidth() <= insideDrawable.getIntrinsicWidth() && outsideDrawable.getIntrinsicHeight() <= insideDrawable.getIntrinsicHeight()) {
                width = outsideDrawable.getIntrinsicWidth();
                height = outsideDrawable.getIntrinsicHeight();
            } else {
                // Otherwise the outside drawable is scaled down to fit and keeps its aspect ratio.
                // With inside 100x50 and outside 200x50, the aspects are 4.0 against 2.0, so width
                // stays 100 and height becomes 100 / 4 = 25; the int casts truncate.
                float outsideAspectRatio = (float)outsideDrawable.getIntrinsicWidth() / (float)outsideDrawable.getIntrinsicHeight();
                if (outsideAspectRatio >= (float)insideDrawable.getIntrinsicWidth() / (float)insideDrawable.getIntrinsicHeight()) {
                    width = insideDrawable.getIntrinsicWidth();
                    height = (int)((float)width / outsideAspectRatio);
                } else {
                    height = insideDrawable.getIntrinsicHeight();
                    width = (int)((float)height * outsideAspectRatio);
                }
            }

            // setLayerSize and setLayerGravity exist from API 23 (M) on. Older versions center
            // layer 1 with equal insets on opposite sides instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layerDrawable.setLayerSize(1, width, height);
                layerDrawable.setLayerGravity(1, Gravity.CENTER);
            } else {
                // With the sizes above, insetX is 0 and insetY is (50 - 25) / 2 = 12, by integer
                // division.
                int insetX = (insideDrawable.getIntrinsicWidth() - width) / 2;
                int insetY = (insideDrawable.getIntrinsicHeight() - height) / 2;
                layerDrawable.setLayerInset(1, insetX, insetY, insetX, insetY);
            }
            
            result = layerDrawable;
        }
        
        return result;
    }
    
    /**
     * Below API M an untinted drawable is still mutated; from M on it is returned as is. A null
     * source gives null either way.
     */
    public static Drawable applyTint(Drawable sourceDrawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
		Drawable tintDrawable;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			tintDrawable = tintDrawable(sourceDrawable, tintList, tintMode, true);
		else
			tintDrawable = tintDrawable(sourceDrawable, tintList, tintMode, false);
        
        return tintDrawable;
	}

    private static Drawable tintDrawable(Drawable sourceDrawable, ColorStateList tintList, PorterDuff.Mode tintMode, boolean keepDrawableAsMutable) {
        Drawable resultDrawable;

        if (sourceDrawable == null)
            resultDrawable = null;
        else {
            if (tintList != null) {
                // mutate gives the wrapped drawable its own state, so the tint does not reach
                // other drawables sharing it. The tint mode is set only when given.
                resultDrawable = DrawableCompat.wrap(sourceDrawable).mutate();
                DrawableCompat.setTintList(resultDrawable, tintList);
                if (tintMode != null)
                    DrawableCompat.setTintMode(resultDrawable, tintMode);
            } else {
                resultDrawable = sourceDrawable;
                if (keepDrawableAsMutable)
                    sourceDrawable.mutate();
            }
        }
        
        return resultDrawable;
    }

    /**
     * Treats the array as states padded with zeros. If state_checked appears before the first
     * zero, the same array is returned. Otherwise the first zero is filled in a copy, so {a, 0}
     * becomes {a, checked}; with no zero, a copy one longer gets it appended.
     */
    public static int[] withCheckedState(int[] sourceStates) {
        int[] newStates;

		for (int stateIndex = 0; stateIndex < sourceStates.length; stateIndex++) {
			if (sourceStates[stateIndex] == android.R.attr.state_checked) {
				return sourceStates;
			}

			if (sourceStates[stateIndex] == 0) {
				newStates = sourceStates.clone();
				newStates[stateIndex] = android.R.attr.state_checked;
				return newStates;
			}
		}

		newStates = Arrays.copyOf(sourceStates, sourceStates.length + 1);
		newStates[sourceStates.length] = android.R.attr.state_checked;
        
        return newStates;
	}

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        PorterDuffColorFilter filter;
        
		if (tint == null || tintMode == null)
			filter = null;
		else {
			// Uses the drawable's current state and falls back to 0 when no entry matches, so
			// drawable must be non-null here.
			int tintColor = tint.getColorForState(drawable.getState(), 0);
			filter = new PorterDuffColorFilter(tintColor, tintMode);
		}
        
        return filter;
	}
}
