/*
 * Robolectric tests that the app's helpers give the same results as the library classes they stand
 * beside. They compare a hand-written TelemetryData parcel with the library's own bytes, check
 * text width caching, theme wrapping for a style, elevation tinting of surface colours, and the
 * layering and tinting of drawables. Where a library result exists, the test checks the helper
 * against it rather than against fixed numbers.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.material.R;
import com.google.android.material.elevation.ElevationOverlayProvider;
import com.google.android.material.resources.TextAppearance;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drawable.DrawableUtils;
import app.parcel.ParcelWriter;
import app.shading.AdaptiveTint;
import app.text.TextDrawableHelper;
import ui.theme.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void parcelIsWrittenInTheSafeParcelFormatAndReadBack() {
        MethodInvocation call = new MethodInvocation(1, 2, 3, 4L, 5L, "peak", null, 6);
        Parcel written = Parcel.obtain();
        // beginHeader returns the position that finishHeader needs in order to fill in the length
        // once fields 1, the int 7, and 2, the list, are written.
        int start = ParcelWriter.beginHeader(written);
        ParcelWriter.writeInt(written, 1, 7);
        // The null entry checks that a gap in the list is written the same way the library writes
        // it.
        ParcelWriter.writeParcelableList(written, 2, Arrays.asList(call, null), false);
        ParcelWriter.finishHeader(written, start);
        Parcel library = Parcel.obtain();
        new TelemetryData(7, Arrays.asList(call, null)).writeToParcel(library, 0);
        // Equal bytes show the same field ids, order and lengths as TelemetryData.writeToParcel.
        assertArrayEquals(library.marshall(), written.marshall());
        // Reading starts at the current position, which is at the end after writing, so the parcel
        // is rewound.
        written.setDataPosition(0);
        TelemetryData back = TelemetryData.CREATOR.createFromParcel(written);
        // The int 7 and the list's null entry must both come back from the round trip.
        assertEquals(7, back.zaa());
        assertNull(back.zab().get(1));
    }

    @Test
    public void textWidthIsMeasuredWithTheAppearanceAndKeptUntilMarkedDirty() {
        TextDrawableHelper helper = new TextDrawableHelper(null);
        TextAppearance appearance = new TextAppearance(app, R.style.TextAppearance_MaterialComponents_Headline4);
        helper.setTextAppearance(appearance, app);
        assertEquals(appearance.textSize, helper.getTextPaint().getTextSize(), 0f);
        float width = helper.getTextWidth("Zugspitze");
        assertEquals(helper.getTextPaint().measureText("Zugspitze"), width, 0f);
        // The longer text still gets the first width: the helper keeps its cached width until it
        // is marked dirty.
        assertEquals(width, helper.getTextWidth("Zugspitze Ost"), 0f);
        helper.setTextWidthDirty(true);
        // Once dirty, the width is measured again, and the longer string is wider.
        assertTrue(helper.getTextWidth("Zugspitze Ost") > width);
    }

    @Test
    public void contextIsWrappedOnceWithTheStylesThemeOverlayUnderTheXmlTheme() {
        int style = R.style.Widget_MaterialComponents_BottomAppBar_Colored;
        // The attribute set gives the view an android:theme of its own, which the wrapper must
        // apply.
        Context wrapped = ThemeHelper.wrapWithStyle(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.theme, "@style/CustomAlertDialog").build(), 0, style);
        // The wrapper's own theme is the overlay the style names.
        assertEquals(R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary, ((ContextThemeWrapper) wrapped).getThemeResId());
        TypedValue floating = new TypedValue();
        // windowIsFloating comes from the XML theme, which is applied over the overlay.
        assertTrue(wrapped.getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true));
        assertTrue(floating.data != 0);
        // A context already wrapped for this style comes back as it is, and style 0 returns the
        // context itself.
        assertSame(wrapped, ThemeHelper.wrapWithStyle(wrapped, null, 0, style));
        assertSame(app, ThemeHelper.wrapWithStyle(app, null, 0, 0));
    }

    @Test
    public void surfaceColourIsTintedByElevationAsInTheMaterialTheme() {
        // Theme_MaterialComponents is the dark theme, in which elevation overlays are applied.
        Context dark = new ContextThemeWrapper(app, R.style.Theme_MaterialComponents);
        AdaptiveTint tint = new AdaptiveTint(dark);
        int surface = new ElevationOverlayProvider(dark).getThemeSurfaceColor();
        assertTrue(tint.isEnabled());
        // At 8 dp the tint must equal the library's composite of the surface colour.
        assertEquals(new ElevationOverlayProvider(dark).compositeOverlayIfNeeded(surface, 8f), tint.tintIfEnabled(surface, 8f));
        // A half-transparent surface keeps its 0x80 alpha after tinting.
        assertEquals(0x80, Color.alpha(tint.tintIfEnabled(surface & 0x80ffffff, 8f)));
        // A colour other than the theme surface comes back unchanged.
        assertEquals(Color.BLUE, tint.tintIfEnabled(Color.BLUE, 8f));
    }

    @Test
    public void drawablesAreLayeredToFitAndTintedForTheirState() {
        ShapeDrawable inside = new ShapeDrawable();
        inside.setIntrinsicWidth(100);
        inside.setIntrinsicHeight(100);
        ShapeDrawable outside = new ShapeDrawable();
        outside.setIntrinsicWidth(200);
        outside.setIntrinsicHeight(100);
        LayerDrawable layers = (LayerDrawable) DrawableUtils.layerInside(inside, outside);
        // Layer 1, the inside drawable, is expected at 100 by 50 within the 200 by 100 outside.
        assertArrayEquals(new int[]{100, 50}, new int[]{layers.getLayerWidth(1), layers.getLayerHeight(1)});
        ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.RED, Color.GRAY});
        // withCheckedState adds the checked state, so the tint's first entry, red, applies.
        inside.setState(DrawableUtils.withCheckedState(new int[]{android.R.attr.state_enabled, 0}));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                DrawableUtils.createTintFilter(inside, tint, PorterDuff.Mode.SRC_IN));
        // With no mode, no filter is made.
        assertNull(DrawableUtils.createTintFilter(inside, tint, null));
    }
}
