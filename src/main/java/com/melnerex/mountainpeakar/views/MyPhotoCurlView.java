package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a peak's photos one at a time, each scaled to fit. A tap turns to the next photo; the tap
 * on the last one closes the view. It stays hidden until it is given photos and shown.
 */
public class MyPhotoCurlView extends View {

    private final List<Bitmap> photos = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private int current;

    public MyPhotoCurlView(Context context) {
        this(context, null);
    }

    public MyPhotoCurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setOnClickListener((View v) -> turnPage());
    }

    /**
     * The list's entries are copied, so later changes to the caller's list don't show here.
     * Visibility is left as it is; showing the view is up to the caller.
     */
    public void setPhotos(List<Bitmap> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
        this.current = 0;
        invalidate();
    }

    private void turnPage() {
        this.current++;
        // Past the last photo it goes back to the first and hides, so showing it again starts from
        // the first photo.
        if (this.current >= this.photos.size()) {
            this.current = 0;
            setVisibility(GONE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // With no photos, only the black fill is drawn.
        if (this.current >= this.photos.size()) {
            return;
        }
        Bitmap photo = this.photos.get(this.current);
        // The smaller ratio keeps the whole photo inside. A 1000 x 500 photo in a 500 x 500 view
        // gets scale 0.5 and is drawn 500 x 250, centred, from 0, 125 to 500, 375.
        float scale = Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
        float w = photo.getWidth() * scale;
        float h = photo.getHeight() * scale;
        this.bounds.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(photo, null, this.bounds, this.paint);
    }
}
