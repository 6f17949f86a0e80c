package com.braviren.controllers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.zentalia.braviren.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageController
 * <p/>
 * Bitmap helpers: decoding photo bytes, crops into circles and rounded squares, resizing, bitmap
 * strings for intent extras and the rotation of picked photos. Every helper that makes a new
 * image returns a new bitmap and leaves its input as it was, so callers may recycle the input.
 * The helpers that take a Context stand in R.drawable.no_image for a null bitmap.
 */
public class ImageController {

    /**
     * Sizes are in raw pixels, not density-independent pixels, so the same crop looks smaller on
     * denser screens.
     */
    private static final int HIGH_RESOLUTION_SIZE = 300;
    private static final int LOW_RESOLUTION_SIZE = 150;
    // Free static maps are at most 640 pixels a side
    private static final int MAX_MAP_SIZE = 640;

    /**
     * BitmapCompress: decodes photo bytes, sampled down to about 1024 pixels a side
     *
     * @return the bitmap, or null when the bytes are not an image
     */
    public static Bitmap BitmapCompress(byte[] data) {
        return decodeSampled(data, 1024);
    }

    /**
     * BitmapCompressProfilePhoto: decodes profile photo bytes, sampled down to about 512 pixels a side
     */
    public static Bitmap BitmapCompressProfilePhoto(byte[] data) {
        return decodeSampled(data, 512);
    }

    /**
     * BitmapCompressMapOnly: decodes static map bytes at full size, as maps are small already
     */
    public static Bitmap BitmapCompressMapOnly(byte[] data) {
        // With Integer.MAX_VALUE no halving can reach the limit, so sampleSize returns 1 and the
        // bytes decode at full size.
        return decodeSampled(data, Integer.MAX_VALUE);
    }

    public static Drawable BitmapToDrawable(Bitmap bitmap, Context context) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * drawableToBitmap
     *
     * @return the drawable's own bitmap, or a new bitmap it is drawn into
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // This returns the drawable's own bitmap, not a copy, so recycling the result breaks the
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Colour and shape drawables report -1 for intrinsic size, and createBitmap throws on
        // sizes below 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * ResizeRichImages: a new copy of a story or college image no wider than the screen
     *
     * @return a new bitmap, never the input; null for a null input
     */
    public static Bitmap ResizeRichImages(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        // This only shrinks. For example, a 2160 by 1440 image on a 1080 pixel wide screen becomes
        // 1080 by 720.
        int width = Math.min(bitmap.getWidth(), screenWidthPixels(context));
        // Integer division keeps the aspect ratio, and max(1) keeps a very wide strip from
        // reaching a height of 0.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return scale(bitmap, width, height);
    }

    /**
     * getResizedBitmapNew
     *
     * @return a new bitmap of newWidth by newHeight pixels
     */
    public static Bitmap getResizedBitmapNew(Bitmap bitmap, int newWidth, int newHeight) {
        return scale(bitmap, newWidth, newHeight);
    }

    /**
     * transferSquare: the largest centred square of the bitmap
     */
    public static Bitmap transferSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 400 by 300 the square is 300 by 300 from x = 50. When the square is the whole image,
        // createBitmap may hand back the input itself, so check identity before recycling the
        // input.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * transform: the largest centred circle of the bitmap, at its own size
     */
    public static Bitmap transform(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A radius of half the side gives a circle the size of the shorter side.
        return roundedSquare(bitmap, side, side / 2f);
    }

    /**
     * resizeToHighResolutionCircle: a 300 pixel circle of the bitmap (of no_image for null)
     */
    public static Bitmap resizeToHighResolutionCircle(Bitmap bitmap, Context context) {
        return roundedSquare(orNoImage(bitmap, context), HIGH_RESOLUTION_SIZE, HIGH_RESOLUTION_SIZE / 2f);
    }

    /**
     * resizeToCircle: a 150 pixel circle of the bitmap (of no_image for null)
     */
    public static Bitmap resizeToCircle(Bitmap bitmap, Context context) {
        return roundedSquare(orNoImage(bitmap, context), LOW_RESOLUTION_SIZE, LOW_RESOLUTION_SIZE / 2f);
    }

    /**
     * resizeToRoundEdgeSquare: a 300 pixel square with rounded corners (of no_image for null)
     */
    public static Bitmap resizeToRoundEdgeSquare(Bitmap bitmap, Context context) {
        // The corners have a 30 pixel radius on the 300 pixel square.
        return roundedSquare(orNoImage(bitmap, context), HIGH_RESOLUTION_SIZE, HIGH_RESOLUTION_SIZE / 10f);
    }

    /**
     * resizeToRoundEdgeSquareSmall: a 150 pixel square with rounded corners (of no_image for null)
     */
    public static Bitmap resizeToRoundEdgeSquareSmall(Bitmap bitmap, Context context) {
        // The corners have a 15 pixel radius on the 150 pixel square.
        return roundedSquare(orNoImage(bitmap, context), LOW_RESOLUTION_SIZE, LOW_RESOLUTION_SIZE / 10f);
    }

    /**
     * bitmapToStringOld: the bitmap as Base64 PNG text, keeping the transparent corners of crops
     *
     * @return the text, or null for a null bitmap
     */
    public static String bitmapToStringOld(Bitmap bitmap, Context context) {
        // PNG keeps alpha, so the transparent outside of circles survives the round trip.
        return bitmapToString(bitmap, Bitmap.CompressFormat.PNG);
    }

    /**
     * bitmapToStringHighRez: the bitmap as Base64 JPEG text at full quality
     *
     * @return the text, or null for a null bitmap
     */
    public static String bitmapToStringHighRez(Bitmap bitmap, Context context) {
        // JPEG has no alpha, so the transparent corners of a crop come back filled. Quality 100
        // still loses some detail.
        return bitmapToString(bitmap, Bitmap.CompressFormat.JPEG);
    }

    /**
     * stringToBitmap: decodes the text of bitmapToStringOld or bitmapToStringHighRez
     *
     * @return the bitmap, or null when the text is null or no image
     */
    public static Bitmap stringToBitmap(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text. decodeByteArray
            // returns null for bytes that are not an image.
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * denPixel
     *
     * @return the screen's density, pixels per density independent pixel
     */
    public static float denPixel(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int screenWidthPixels(Context context) {
        return ScreenSizeController.getScreenWidth(context);
    }

    public static int screenHeightPixels(Context context) {
        return ScreenSizeController.getScreenHeight(context);
    }

    /**
     * getSizesForLatAndLong
     *
     * @return {width, height} of a static map image: the screen width (at most 640) at 16:9
     */
    public static int[] getSizesForLatAndLong(Context context) {
        int width = Math.min(screenWidthPixels(context), MAX_MAP_SIZE);
        // A 1080 pixel screen gives 640 by 360, and a 480 pixel screen gives 480 by 270.
        return new int[]{width, width * 9 / 16};
    }

    /**
     * getCameraPhotoOrientation
     *
     * @param imagePath file of the photo, read for its EXIF orientation
     * @return the clockwise rotation in degrees that shows the photo upright
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        try {
            // A null or unreadable path ends in the catch and gives 0.
            ExifInterface exif = new ExifInterface(imagePath);
            // Mirrored and transposed orientations fall to 0, so no flip is ever reported.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            // no path or no readable EXIF
            return 0;
        }
    }

    /**
     * getRotation
     *
     * @param imageUri a media store image
     * @return the orientation in degrees that the media store keeps for the image, 0 if none
     */
    public static int getRotation(Context context, Uri imageUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The media store keeps only 0, 90, 180 or 270 here.
                return cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // not a media store image
        } finally {
            // Closing in finally releases the cursor on the early return as well.
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * scaleBitmapImageInFile: decodes an image no larger than maxSize pixels a side
     *
     * @return the bitmap, or null when the image cannot be read
     */
    public static Bitmap scaleBitmapImageInFile(Uri imageUri, Context context, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size. A stream cannot be rewound, so the image is
            // opened a second time for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Sampling only halves, so the decode can be up to about twice maxSize. For example,
            // 3000 pixels with maxSize 1000 decodes at 1500 and is then scaled to 1000.
            if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
                return bitmap;
            }
            float ratio = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = scale(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)));
            // This intermediate bitmap is never returned on this path, so its memory is freed at
            // once.
            bitmap.recycle();
            return scaled;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap decodeSampled(byte[] data, int maxSize) {
        // For bytes that are not an image, the bounds pass leaves outWidth at -1, sampleSize gives
        // 1, and the second decode returns null.
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The largest power of 2 that still leaves the longer side at least maxSize pixels.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxSize) {
        // For 4000 pixels and maxSize 1024, 4000 / 2 = 2000 passes but 4000 / 4 = 1000 does not,
        // so the sample is 2 and the decode is 2000 pixels.
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longerSide / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap orNoImage(Bitmap bitmap, Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
    }

    /**
     * Draws the bitmap into a new bitmap of width by height pixels.
     */
    private static Bitmap scale(Bitmap source, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // A null source rectangle takes the whole bitmap. It is stretched to width by height with
        // no aspect kept, and the filter smooths it.
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * Draws the centred square of the source into a new size by size bitmap with corners of the
     * given radius; a radius of size / 2 gives a circle. Outside the corners stays transparent.
     */
    private static Bitmap roundedSquare(Bitmap source, int size, float radius) {
        int side = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;

        // ARGB_8888 starts fully transparent, which leaves the area outside the rounded shape
        // clear.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The shape is drawn first as a mask. SRC_IN then keeps the photo only where the mask is,
        // so these two draws must stay in this order.
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    private static String bitmapToString(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is ignored for PNG.
        bitmap.compress(format, 100, baos);
        // DEFAULT breaks lines every 76 characters, and stringToBitmap decodes with DEFAULT, which
        // accepts them.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
