package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Helper-Klasse zur Anwendung von Style- und Theme-Attributen
 * bei Klassen, die von {@link android.view.View View} abgeleitet sind.
 */
public class ThemeHelper {

    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] STYLE_ATTRS = {
            R.attr.materialThemeOverlay
    };

    /** Liefert die ID für android:theme oder das Theme-Attribut der App aus den XML-Attributen */
    private static int readThemeStyleId(Context context, AttributeSet set) {
        // Index 0 of the result is android:theme and index 1 the app's theme attribute, following
        // the order of THEME_ATTRS.
        TypedArray arr = context.obtainStyledAttributes(set, THEME_ATTRS);
        int themeId = arr.getResourceId(0, 0);
        int appThemeId = arr.getResourceId(1, 0);
        arr.recycle();
        // A non-zero android:theme wins. If neither attribute is set, the result is 0.
        if (themeId != 0) {
            // Vorrang für android:theme
            return themeId;
        }
        return appThemeId;
    }

    /** Liefert die ID des Overlay-Styles aus den XML-Attributen */
    private static int readStyleId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        // The overlay is resolved through the normal style chain: XML, then defStyleAttr, then
        // defStyleRes. A result of 0 means no overlay was found anywhere.
        TypedArray arr = context.obtainStyledAttributes(set, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int id = arr.getResourceId(0, 0);
        arr.recycle();
        return id;
    }

    /**
     * Wendet die Style-Attribute auf einen View-Kontext an.
     * @param context Context
     * @param set     Attribute
     * @param defStyleAttr default style attribute
     * @param defStyleRes default style resource id
     */
    public static Context wrapWithStyle(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        // ID des Custom-Styles bestimmen
        int styleId = readStyleId(context, set, defStyleAttr, defStyleRes);

        // Wenn styleId in Context bereits verwendet wurde, ignorieren!
        boolean isSame = (context instanceof ContextThemeWrapper)
                && (((ContextThemeWrapper) context).getThemeResId() == styleId);

        // Nur wenn Style-Id gefunden wurde
        if (styleId != 0 && !isSame) {
            // Nur dann einen ContextThemeWrapper mit dem neuen Style erzeugen
            ContextThemeWrapper ctxWrapper = new ContextThemeWrapper(context, styleId);
            // ID des Themes bestimmen
            int themeId = readThemeStyleId(context, set);
            // The theme from the XML is layered over the overlay with force=true, so its values
            // replace the overlay's where both define an attribute.
            if (themeId != 0) {
                // Theme auf den Context anwenden
                ctxWrapper.getTheme().applyStyle(themeId, true);
            }
            // The wrapper is built on the incoming context, so a theme that is already there stays
            // underneath the overlay.
            return ctxWrapper;
        }

        // The unchanged context is returned when there is no overlay, or when that overlay is
        // already the wrapper's own theme, so nothing gets wrapped twice.
        return context;
    }

}
