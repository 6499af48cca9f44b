package app.shading;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Applies a subtle tint that grows with the elevation of a surface. The tint
 * color, an optional shadow color and the color to match are resolved from
 * theme attributes. The tint is only applied when the element's opaque color
 * matches the configured one, so unrelated elements remain untouched.
 */
public class AdaptiveTint {

    private final boolean enabled;
    private final int tintColor;
    private final int shadowColor;
    private final int expectedAlpha;
    private final float density;

    // alpha given to the shadow color before it is layered
    private static final int OFFSET_DP = (int) Math.round(5.1);

    /**
     * Creates a tint helper using values resolved from the context's theme.
     *
     * @param context Android context for attribute access and density.
     */
    public AdaptiveTint(Context context) {
        // A missing attribute falls back to disabled and to color 0; a shadow color of 0 later
        // skips the shadow layer.
        this(MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, com.melnerex.mountainpeakar.R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a tint helper with explicit parameters.
     *
     * @param enabled       whether the tint is active
     * @param tintColor     base color used when blending
     * @param shadowColor   optional color layered with the blended fill
     * @param expectedAlpha opaque color that target colors must match
     * @param density       display density used to scale the elevation
     */
    public AdaptiveTint(boolean enabled, int tintColor, int shadowColor,
                        int expectedAlpha, float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.shadowColor = shadowColor;
        this.expectedAlpha = expectedAlpha;
        this.density = density;
    }

    /**
     * Tests whether the specified color, made fully opaque, equals the expected color.
     *
     * @param color color to evaluate
     * @return {@code true} if the opaque color equals {@link #expectedAlpha}
     */
    private boolean matchesAlpha(int color) {
        // Only the RGB channels decide a match, because alpha is forced to 255 before comparing; a
        // target at 50% alpha still matches its opaque form.
        return ColorUtils.setAlphaComponent(color, 255) == expectedAlpha;
    }

    /**
     * Computes the blend alpha for a given elevation using a logarithmic scale.
     * Returns 0 for a non-positive elevation or density, otherwise
     * {@code (2 + 4.5 * ln(1 + elevation / density)) / 100}, capped at 1.
     */
    public float computeAlpha(float elevation) {
        // Guards the division and keeps log1p's argument at or above 1, so an unset density or a
        // flat surface gives no tint.
        if (density <= 0f || elevation <= 0f) return 0f;
        // Elevation is divided by density first, so the curve depends on the elevation in dp
        // rather than raw pixels.
        float h = (float) Math.log1p(elevation / density);
        float k = 4.5f;
        float a = 2.0f + k * h;
        // For elevation 8 and density 2: ln(1 + 4) is about 1.609, so a is about 9.24 and the
        // result is about 0.092. The cap at 1 needs ln(1 + e/d) of about 21.8, so it only guards
        // extreme inputs.
        return Math.min(a / 100f, 1.0f);
    }

    /**
     * Applies the tint to the provided color based on elevation. The tint color
     * is blended over the opaque color and, when set, the shadow color is
     * layered with the result at a low alpha. The original alpha is restored.
     */
    public int applyTint(int color, float elevation) {
        float alpha = computeAlpha(elevation);
        int cAlpha = Color.alpha(color);
        int c = color;
        // Blending runs on the opaque color so the element's own transparency does not weaken the
        // tint; line 100 puts the original alpha back.
        c = ColorUtils.setAlphaComponent(c, 255);
        c = MaterialColors.layer(c, tintColor, alpha);

        // The shadow is added only when a tint was applied and a shadow color is configured.
        if (alpha > 0f && shadowColor != 0) {
            int shadow = ColorUtils.setAlphaComponent(shadowColor, OFFSET_DP);
            c = MaterialColors.layer(c, shadow);
        }
        return ColorUtils.setAlphaComponent(c, cAlpha);
    }

    /**
     * Convenience method that tints a color only when the helper is enabled and
     * the color matches the expected color.
     */
    public int tintIfEnabled(int color, float elevation) {
        // When disabled or not matching, the input is returned unchanged, including its alpha.
        return enabled && matchesAlpha(color) ? applyTint(color, elevation) : color;
    }

    /**
     * @return whether the helper is active.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
