package app.core;

import android.graphics.Bitmap;

/**
 * One queued cover for a CoverLoader: the item's image id (or a web address) and how to load it
 * at the loader's target size.
 */
public class CoverRequest {

    private final CoverLoader loader;
    public final String url;

    public CoverRequest(CoverLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    /**
     * Runs on the loader's thread. A web address is downloaded; an image id is looked up in the
     * covers folder. Null when there is no cover.
     */
    public Bitmap loadBitmap() {
        if (url == null || url.isEmpty())
            return null;

        int width = loader.getTargetWidth();
        int height = loader.getTargetHeight();

        if (url.startsWith("http://") || url.startsWith("https://"))
            return CoverImageUtils.downloadAndCrop(url, false, width, height);

        String path = CoverImageUtils.findCoverFile(url);
        if (path == null)
            return null;

        if (width <= 0 || height <= 0)
            return DateFormatter.loadScaledBitmap(path, Integer.MAX_VALUE, Integer.MAX_VALUE);

        return DateFormatter.loadScaledBitmap(path, width, height);
    }
}
