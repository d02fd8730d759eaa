/*
 * Builds and manages bitmaps for cover art. It downloads images over HTTP and can center-crop
 * them, lays a scaled cover over a case background chosen by format, shrinks image files to fit
 * bounds and rewrites them as JPEG, rounds corners, adds a blurred outer shadow, and finds stored
 * cover files by id. composeCover depends on getBackgroundResId to pick a background drawable by
 * format and height, and resizeImageFile depends on scaleToFit. Most methods allocate new
 * ARGB_8888 bitmaps and recycle the intermediate bitmaps they create themselves.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import dk.alvelor.mymovies3forandroidfree.R;

import app.database.StorageManager;

import app.model.MediaFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class CoverImageUtils {
    /**
     * Returns a width by height bitmap with the cover stretched to full width over the format's
     * case background. It returns null if either allocation fails, and releases the target first
     * when the scaled copy fails. The background and the caller's cover are not recycled here.
     */
    public static Bitmap composeCover(Context context, Bitmap cover, MediaFormat discItemType, int width, int height) {
        Bitmap targetBitmap = null;
        try {
            targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }

        int coverHeightScaled = height;
        int coverYOffset = 0;

        // High definition types draw the cover smaller and lower over the case background
        if (discItemType.getHighDefinition()) {
            // For height 420 the cover becomes 361 pixels tall (420 × 0.86 = 361.2, truncated) and
            // starts 53 pixels down (420 × 0.1267 = 53.2), so the case background shows above and
            // below it.
            coverHeightScaled = (int) (height * 0.86);
            coverYOffset = (int) (height * 0.1267);
        }

        Bitmap coverBitmapScaled = null;
        try {
            coverBitmapScaled = Bitmap.createScaledBitmap(cover, width, coverHeightScaled, true);
        } catch (Exception | OutOfMemoryError e) {
            if (targetBitmap != null && !targetBitmap.isRecycled())
                targetBitmap.recycle();
            return null;
        }

        // A zero id, which getBackgroundResId returns for formats outside its three cases, or a
        // null context means no background is drawn.
        int bgResId = getBackgroundResId(discItemType, height);
        Bitmap bgBitmap = (bgResId == 0 || null == context ? null : BitmapFactory.decodeResource(context.getResources(), bgResId));

        Canvas canvas = new Canvas(targetBitmap);
        if (null != bgBitmap) {
            // The null source rect stretches the whole background over the full target area.
            canvas.drawBitmap(bgBitmap, null, new Rect(0, 0, width, height), null);
        }
        canvas.drawBitmap(coverBitmapScaled, 0, coverYOffset, null);

        coverBitmapScaled.recycle();

        return targetBitmap;
    }

    /**
     * Shrinks but never enlarges and keeps the aspect ratio. The width limit is applied first,
     * then the height limit to that result: 1000×1500 into 500×500 gives 500×750 after the width
     * step, then floor(500 × 500/750) = 333, so 333×500.
     */
    private static Bitmap scaleToFit(Bitmap source, int maxWidth, int maxHeight) {

        int scaledWidth = source.getWidth();
        int scaledHeight = source.getHeight();

        if (scaledWidth > maxWidth) {
            scaledHeight = (int) Math.floor((double) scaledHeight * (float) maxWidth / (float) scaledWidth);
            scaledWidth = maxWidth;
        }

        if (scaledHeight > maxHeight) {
            scaledWidth = (int) Math.floor((double) scaledWidth * ((float) maxHeight / (float) scaledHeight));
            scaledHeight = maxHeight;
        }

        Bitmap targetBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // Filtering smooths the downscale when the whole source is drawn into the smaller rect.
        canvas.drawBitmap(source, null, new Rect(0, 0, scaledWidth, scaledHeight), paint);

        return targetBitmap;
    }

    /**
     * Returns null for an empty URL, an I/O failure or an out-of-memory error. Otherwise it
     * returns the decoded image, or with crop set a new targetWidth×targetHeight bitmap: the image
     * is scaled to cover that area, centered, and its overflow is cut off.
     */
    public static Bitmap downloadAndCrop(String urlStr, boolean crop, int targetWidth, int targetHeight) {

        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }

        BufferedInputStream in = null;
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.connect();

            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            bitmap = BitmapFactory.decodeStream(in);

            in.close();
            urlConnection.disconnect();
        } catch (IOException e) {
            // ignored
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

        // An ignored IOException leaves bitmap null, so null is returned here. Without crop the
        // download is returned at its original size.
        if (null == bitmap || !crop) {
            return bitmap;
        }

        Integer originalWidth = bitmap.getWidth();
        Integer originalHeight = bitmap.getHeight();

        double widthRatio = originalWidth / (double) targetWidth;
        double heightRatio = originalHeight / (double) targetHeight;

        int scaledWidth = 0;
        int scaledHeight = 0;
        int offsetX = 0;
        int offsetY = 0;

        // The side whose ratio is smaller is scaled to match its target exactly, and the other
        // side overflows and is centered by a negative offset. For 800×600 into 300×420 the ratios
        // are 2.67 and 1.43, so the height becomes 420, the width floor(800 × 420/600) = 560, and
        // offsetX = -(260/2) = -130, which draws into Rect(-130, 0, 430, 420).
        if (widthRatio > heightRatio) {
            scaledHeight = targetHeight;
            scaledWidth = (int) Math.floor(originalWidth.doubleValue() * ((float) targetHeight / originalHeight));
            // The subtraction and halving are integer arithmetic, so an odd overflow is truncated
            // before negation and Math.round has no fraction left to round.
            offsetX = Math.round((scaledWidth - targetWidth) / 2 * -1);
            offsetY = 0;
        } else {
            scaledWidth = targetWidth;
            scaledHeight = (int) Math.floor(originalHeight.doubleValue() * (float) targetWidth / (float) originalWidth);
            offsetX = 0;
            offsetY = Math.round((scaledHeight - targetHeight) / 2 * -1);
        }

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, null, new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight), paint);

        // The full-size download is freed because only the cropped copy is returned.
        if (!bitmap.isRecycled())
            bitmap.recycle();

        return targetBitmap;
    }

    /**
     * True when width divided by height falls in 0.83 to 0.88 inclusive. For example 300×350 gives
     * 0.857 and passes, while a 2:3 image gives 0.667 and fails. A zero height yields an infinite
     * or NaN ratio, which fails the range check.
     */
    public static boolean isPosterAspect(Point imageSize) {
        double ratio = (double) imageSize.x / (double) imageSize.y;
        return (ratio >= 0.83 && ratio <= 0.88);
    }

    public static boolean isPosterAspectOrForced(Point imageSize) {
        if (AppSettings.getInstance().isAlwaysShowHdTitleGraphics()) {
            return true;
        }
        return isPosterAspect(imageSize);
    }

    /**
     * Exactly the negation of isPosterAspectOrForced, so it is false whenever the always-show
     * setting is on.
     */
    public static boolean isNonPosterAspect(Point imageSize) {
        return !isPosterAspect(imageSize) && !AppSettings.getInstance().isAlwaysShowHdTitleGraphics();
    }

    /**
     * Matches names made of the id, then _0, _1 or _2, then _front.jpg. Returns the full path of
     * the last match in the array File.list produced, or null when nothing matches or the folder
     * cannot be listed.
     */
    public static String findCoverFile(String imageId) {
        StorageManager storageManager = StorageManager.INSTANCE;
        File coversFile = new File(storageManager.getCoversFolder());
        final Pattern pattern = Pattern.compile(imageId + "_[012]" + "_front\\.jpg");
        String[] imagesId = coversFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return pattern.matcher(name).matches();
            }
        });
        if (imagesId != null && imagesId.length > 0) {
            return storageManager.getCoversFolder() + File.separator + imagesId[imagesId.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so pixels
     * keep the source colour only inside the mask and the corners stay transparent. The mask
     * colour never shows; only its alpha matters. Returns a new bitmap, or null for a null source,
     * and leaves the source unrecycled.
     */
    public static Bitmap roundCorners(Bitmap source, int roundPixels) {
        Bitmap roundedBitmap = null;
        if (null != source) {
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            RectF rectF = new RectF(rect);

            final int color = 0xff424242;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, (float) roundPixels, (float) roundPixels, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);

            roundedBitmap = bitmap;
        }
        return roundedBitmap;
    }

    /**
     * extractAlpha with an OUTER blur returns an alpha-only mask spread by the radius and writes
     * its offset from src's top-left into offsetXY. The mask is copied to a mutable ARGB_8888
     * bitmap so it can be drawn on, and src is drawn at the negated offset so it lands back over
     * its own footprint inside the larger shadow. setPremultiplied needs API 19.
     */
    @TargetApi(19)
    public static Bitmap createBlurShadow(Bitmap src, int radius) {
        BlurMaskFilter blur = new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER);
        Paint paint = new Paint();
        paint.setMaskFilter(blur);
        int[] offsetXY = new int[2];
        Bitmap dest = src.extractAlpha(paint, offsetXY);
        dest = dest.copy(Bitmap.Config.ARGB_8888, true);
        dest.setPremultiplied(true);

        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, -offsetXY[0], -offsetXY[1], null);

        return dest;
    }

    /**
     * The view is cleared before its bitmap is recycled so it never draws a recycled bitmap.
     * Drawables that are not BitmapDrawable are only detached. The recycled bitmap must not be
     * used afterwards.
     */
    public static void recycleImageView(ImageView imageView) {
        if (null == imageView) return;

        Drawable drawable = imageView.getDrawable();

        imageView.setImageBitmap(null);

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (null != bitmap && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    /**
     * Returns an empty string on success and an error message otherwise. The file is loaded
     * through DateFormatter.loadScaledBitmap with the same bounds, fitted with scaleToFit, and
     * written as JPEG at quality 85, overwriting the target path.
     */
    public static String resizeImageFile(String inputImageFilePath, String targetImageFilePath, int maxWidth, int maxHeight) {
        Bitmap source = null;
        Bitmap resized = null;
        try {
            source = DateFormatter.loadScaledBitmap(inputImageFilePath, maxWidth, maxHeight);
            if (null == source) {
                return String.format("Failed to open bitmap from file path: \"%s\"", inputImageFilePath);
            }

            resized = scaleToFit(source, maxWidth, maxHeight);
            if (!source.isRecycled())
                source.recycle();

            if (resized != null) {
                FileOutputStream fOut = new FileOutputStream(targetImageFilePath);
                resized.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.close();
                if (!resized.isRecycled())
                    resized.recycle();
            }
        } catch (Exception e) {
            if (null != source && !source.isRecycled())
                source.recycle();

            if (null != resized && !resized.isRecycled())
                resized.recycle();

            return String.format("Failed to resize bitmap from file path: \"%s\"", inputImageFilePath);
        }
        return "";
    }

    /**
     * Buckets targetHeight at 210, 315, 420 and 630 pixels, and anything taller takes the 600x840
     * drawable; a height of 400, for example, selects the 300x420 variant. Formats other than the
     * three handled return 0.
     */
    private static int getBackgroundResId(MediaFormat discItemType, int targetHeight) {
        switch (discItemType) {
            case _4K_ULTRA_HD: {
                if (targetHeight <= 210) {
                    return R.drawable.bg_4k_ultra_hd_150x210;
                } else if (targetHeight <= 315) {
                    return R.drawable.bg_4k_ultra_hd_225x315;
                } else if (targetHeight <= 420) {
                    return R.drawable.bg_4k_ultra_hd_300x420;
                } else if (targetHeight <= 630) {
                    return R.drawable.bg_4k_ultra_hd_450x630;
                } else {
                    return R.drawable.bg_4k_ultra_hd_600x840;
                }
            }
            case BLU_RAY: {
                if (targetHeight <= 210) {
                    return R.drawable.bg_blu_ray_150x210;
                } else if (targetHeight <= 315) {
                    return R.drawable.bg_blu_ray_225x315;
                } else if (targetHeight <= 420) {
                    return R.drawable.bg_blu_ray_300x420;
                } else if (targetHeight <= 630) {
                    return R.drawable.bg_blu_ray_450x630;
                } else {
                    return R.drawable.bg_blu_ray_600x840;
                }
            }
            case HD_DVD: {
                if (targetHeight <= 210) {
                    return R.drawable.bg_hddvd_150x210;
                } else if (targetHeight <= 315) {
                    return R.drawable.bg_hddvd_225x315;
                } else if (targetHeight <= 420) {
                    return R.drawable.bg_hddvd_300x420;
                } else if (targetHeight <= 630) {
                    return R.drawable.bg_hddvd_450x630;
                } else {
                    return R.drawable.bg_hddvd_600x840;
                }
            }
            default:
                return 0;
        }
    }
}
