package com.braviren.utilities;

/**
 * Picasso transformation for the notification photos: rounded corners of 10 pixels and no
 * margin, so the photo fills its smaller row image.
 */
public class RoundedRectangleTransformNotification extends RoundedRectangleTransform {

    public RoundedRectangleTransformNotification() {
        // The radius of 10 gives a different key() from the default, so Picasso caches the two
        // apart.
        super(10f, 0f);
    }
}
