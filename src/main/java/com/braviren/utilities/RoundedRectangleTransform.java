package com.braviren.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws the image with 5 pixel rounded corners, inset by a 25 pixel
 * margin on every side, into a new bitmap of the same size. The source is recycled, as Picasso
 * expects of a transformation that returns a new bitmap.
 */
public class RoundedRectangleTransform implements Transformation {

    private final float radius;
    private final float margin;

    public RoundedRectangleTransform() {
        this(5f, 25f);
    }

    /**
     * Used by subclasses in this package to choose other corner sizes.
     */
    RoundedRectangleTransform(float radius, float margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader is not scaled: the rounded rectangle shows the source's own pixels. For
        // example, a 200x200 source shows pixels 25 to 175, and the rest of the output stays
        // transparent.
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so it must differ when the radius or margin differs, as in
        // "rounded(radius=5.0, margin=25.0)".
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
