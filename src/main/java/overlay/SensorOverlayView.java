package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Marks the centre of the camera picture, the direction the heading refers to.
 */
public class SensorOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SensorOverlayView(Context context) {
        super(context);
        // Translucent white, alpha 120 of 255.
        paint.setColor(Color.argb(120, 255, 255, 255));
        // A stroke 1 dp wide.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * Nothing is held beyond the view itself.
     */
    public void release() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A cross with arms of 10 dp on each side of the view's centre.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, d = getResources().getDisplayMetrics().density * 10;
        canvas.drawLine(cx - d, cy, cx + d, cy, paint);
        canvas.drawLine(cx, cy - d, cx, cy + d, paint);
    }
}
