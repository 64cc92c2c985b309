/*
 * Loads a downscaled, upright bitmap from a URI off the main thread and shows it in an ImageView.
 * doInBackground calls getPreview, which returns the cached bitmap when the URI string is already
 * in the shared LruCache. Otherwise it reads the image bounds, picks a power-of-two sample size,
 * decodes, rotates by the stored orientation and caches the result. onPostExecute then sets the
 * bitmap on the view; a failed load leaves it null, which clears the view.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AsyncImageLoad extends AsyncTask<Integer, String, String> {

    /**
     * Full-size dimensions from the bounds pass; they stay zero on a cache hit.
     */
    int height, width;
    Bitmap bitmap;
    ImageView imageview;
    Context context;
    int mHeight = 0;
    int mWidth = 0;
    /**
     * True only for the constructor that takes a target size; otherwise decoding aims at 200 by
     * 200.
     */
    boolean mVersion = false;
    Uri image_link;
    LruCache<String, Bitmap> bitmapCache;

    public AsyncImageLoad(Context context, LruCache<String, Bitmap> bitmapCache, ImageView imageview, Uri image_link) {
        this.imageview = imageview;
        this.image_link = image_link;
        this.context = context;
        this.bitmapCache = bitmapCache;
    }

    public AsyncImageLoad(Context context, LruCache<String, Bitmap> bitmapCache, ImageView imageview, Uri image_link, int height, int width) {
        this.imageview = imageview;
        this.image_link = image_link;
        this.context = context;
        this.bitmapCache = bitmapCache;
        this.mHeight = height;
        this.mWidth = width;
        mVersion = true;
    }


    protected void onPreExecute() {
        bitmap = null;
    }

    @Override
    protected String doInBackground(Integer... inputs) {
        try {
            bitmap = getPreview(image_link);
        } catch (Exception e) {
            // A failure is only printed; bitmap stays null, and onPostExecute sets that on the
            // view.
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String val) {
        imageview.setImageBitmap(bitmap);
        bitmap = null;
    }

    private Bitmap getPreview(Uri path) throws FileNotFoundException {
        Log.d("PH", "Create preview: " + path);
        Bitmap bmp = null;
        // The lookup is synchronized on the cache because several tasks can share one cache.
        synchronized (bitmapCache) {
            bmp = bitmapCache.get(image_link.toString());
            if (bmp != null) {
                return bmp;
            }
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // The first pass reads only width and height without allocating pixels; the stream is
        // opened again for the real decode because the first one has been read.
        opts.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(image_link);
        try {
            BitmapFactory.decodeStream(boundsStream, null, opts);
        } finally {
            CommonTasks.closeQuietly(boundsStream);
        }
        height = opts.outHeight;
        width = opts.outWidth;

        // A zero in either requested size falls back to the 200 by 200 target.
        if (mVersion && mHeight != 0 && mWidth != 0)
            opts.inSampleSize = calculateInSampleSize(opts, mWidth, mHeight);
        else
            opts.inSampleSize = calculateInSampleSize(opts, 200, 200);

        opts.inJustDecodeBounds = false;
        InputStream decodeStream = context.getContentResolver().openInputStream(image_link);
        try {
            bmp = BitmapFactory.decodeStream(decodeStream, null, opts);
        } finally {
            CommonTasks.closeQuietly(decodeStream);
        }
        Matrix matrix = new Matrix();

        float rotationAngle = rotationForImage(context, path);
        if (rotationAngle != 0) {
            matrix.preRotate(rotationAngle);
        }
        // After the real decode, outWidth and outHeight hold the sampled size, so this copies the
        // whole bitmap and applies any rotation.
        bmp = Bitmap.createBitmap(bmp, 0, 0, opts.outWidth, opts.outHeight, matrix, true);

        bitmapCache.put(image_link.toString(), bmp);
        return bmp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Content URIs read the media store orientation column and file URIs read the EXIF tag; other
     * schemes, such as the resource URI used for placeholders, give 0.
     */
    public static float rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        } else if (uri.getScheme().equals("file")) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                int rotation = (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                return rotation;
            } catch (IOException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Only the three plain rotations map to degrees; every other value, including mirrored
     * orientations, gives 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it stay above the target.
     * Example: 1600 by 1200 with a 200 by 200 target gives halves 800 and 600. At 1 and 2 both
     * stay above, so the size grows to 4. At 4, 600/4 = 150 is not above 200, so 4 is returned and
     * the decode is 400 by 300.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
