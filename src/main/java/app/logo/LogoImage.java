/*
 * Holds a logo given either as a bitmap or as a drawable resource ID and returns it as a Bitmap. A
 * bitmap set directly wins; otherwise the resource is decoded on demand and kept behind a soft
 * reference, so memory pressure can drop it.
 */
package app.logo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

@SuppressLint("ViewConstructor")
public class LogoImage {
    private int resId;
    private Bitmap bitmap = null;
    private int checksum = 0;
    private boolean verified = false;
    private SoftReference<Bitmap> cachedBitmap = null;

    public LogoImage(int resId) {
        this.resId = resId;
    }

    private Bitmap loadBitmap(Context context, int resId) {
        // Reuses the cached decode until it is collected or a setter resets the cache.
        if (cachedBitmap != null && cachedBitmap.get() != null) {
            return cachedBitmap.get();
        }

        Bitmap result = null;

        // A resId of 0 or less yields null unless verification is on, in which case it throws
        // instead.
        if (resId > 0) {
            if (verified) {
                // Check the logo's checksum before loading it
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // Verification decodes without density scaling so the pixel row matches the stored
                // checksum, and only ARGB_8888 decodes are checked.
                Bitmap tmpBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                if (tmpBitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                    verifyBitmap(tmpBitmap);
                }
            }

            result = BitmapFactory.decodeResource(context.getResources(), resId);
            cachedBitmap = new SoftReference<>(result);
        } else if (verified) {
            throw new RuntimeException("Invalid logo image");
        }

        return result;
    }

    private void verifyBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width];
        // Only the middle row is sampled: a height of 5 reads row 2.
        bitmap.getPixels(pixels, 0, width, 0, height / 2, width, 1);
        int checksum = computeChecksum(pixels);
        if (checksum != this.checksum) {
            throw new RuntimeException("Invalid logo image");
        }
    }

    private int computeChecksum(int[] pixels) {
        int checksum = 0;
        for (int pixel : pixels) {
            // int arithmetic wraps on overflow, so the sum is a 32-bit mix of every pixel in the
            // row.
            checksum += (pixel * -1640531535);
        }
        return checksum;
    }

    public Bitmap getBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        } else {
            return loadBitmap(context, resId);
        }
    }

    public void setResId(int resId) {
        this.resId = resId;
        cachedBitmap = null;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cachedBitmap = null;
    }

    public LogoImage(int resId, int checksum) {
        this.resId = resId;
        this.checksum = checksum;
        this.verified = false;
    }

    public LogoImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
