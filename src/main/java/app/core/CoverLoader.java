/*
 * Loads cover bitmaps on one background worker and shows them in views on the thread that built
 * the loader, styled by a fixed CoverMode. Callers queue a view with requestCover; the worker
 * takes views in queue order, loads each request's bitmap and posts the result back through
 * mainHandler. There, applyCover and showCover pick scale types, disc-case frames and fade-ins.
 * The requests map and the viewQueue are shared between caller and worker and are only changed
 * while holding the requests lock. The gate and the stop flag, driven by resumeLoading,
 * cancelLoading and shutdown, control when the worker runs.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.model.MediaFormat;
import app.util.ViewAnimations;

import dk.alvelor.mymovies3forandroidfree.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class CoverLoader {

    /**
     * Fixed at construction; decides which view type applyCover expects and which frame table
     * pickPlaceholder uses.
     */
    private final CoverMode mode;
    private LoaderThread loader;
    /**
     * Holds at most one pending request per view, so a newer URL for the same view replaces the
     * older one; guarded by synchronizing on this map.
     */
    public final HashMap<View, CoverRequest> requests = new HashMap<>();
    /**
     * Gives the order in which views are served; it is kept paired with requests under the same
     * lock.
     */
    public final Queue<View> viewQueue = new LinkedList<>();
    private Thread loaderThread;
    /**
     * Both sizes stay -1 until setTargetSize is called; of the two, only targetWidth is read when
     * choosing a frame.
     */
    private int targetHeight;
    private int targetWidth;
    /**
     * Handler() binds to the constructing thread's Looper, so the loader must be built on a Looper
     * thread, normally the UI thread, where applyCover then runs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set by deferWake and consumed by the next requestCover, which then wakes the worker once.
     */
    private boolean resumeNeeded = false;


    /**
     * Defaults to wall mode and starts the worker thread right away.
     */
    public CoverLoader() {
        super();
        this.mode = CoverMode.COVER_FOR_WALL_VIEW;
        this.targetWidth = -1;
        this.targetHeight = -1;
        this.loader = new LoaderThread();
        this.loaderThread = new Thread(loader);
        this.loaderThread.start();
    }


    // Returns the drawable resource of the disc-case frame for the given format, or 0 when none applies.
    private int pickPlaceholder(Bitmap origBitmap, MediaFormat format) {
        // Wall mode picks the smallest frame whose tier the width has not reached, e.g.
        // targetWidth 280 fails < 225 but passes < 300, giving the 225x315 frame; the default -1
        // gives the 150x210 frame.
        if (this.mode == CoverMode.COVER_FOR_WALL_VIEW) {
            if (CoverImageUtils.isPosterAspectOrForced(new Point(origBitmap.getWidth(), origBitmap.getHeight()))) {
                switch (format) {
                    case HD_DVD:
                        if (this.targetWidth < 225) {
                            return R.drawable.bg_hddvd_150x210;
                        }
                        if (this.targetWidth < 300) {
                            return R.drawable.bg_hddvd_225x315;
                        }
                        if (this.targetWidth < 450) {
                            return R.drawable.bg_hddvd_300x420;
                        }
                        if (this.targetWidth < 600) {
                            return R.drawable.bg_hddvd_450x630;
                        }
                        return R.drawable.bg_hddvd_600x840;
                    case BLU_RAY:
                        if (this.targetWidth < 225) {
                            return R.drawable.bg_blu_ray_150x210;
                        }
                        if (this.targetWidth < 300) {
                            return R.drawable.bg_blu_ray_225x315;
                        }
                        if (this.targetWidth < 450) {
                            return R.drawable.bg_blu_ray_300x420;
                        }
                        if (this.targetWidth < 600) {
                            return R.drawable.bg_blu_ray_450x630;
                        }
                        return R.drawable.bg_blu_ray_600x840;
                    case _4K_ULTRA_HD:
                        if (this.targetWidth < 225) {
                            return R.drawable.bg_4k_ultra_hd_150x210;
                        }
                        if (this.targetWidth < 300) {
                            return R.drawable.bg_4k_ultra_hd_225x315;
                        }
                        if (this.targetWidth < 450) {
                            return R.drawable.bg_4k_ultra_hd_300x420;
                        }
                        if (this.targetWidth < 600) {
                            return R.drawable.bg_4k_ultra_hd_450x630;
                        }
                        return R.drawable.bg_4k_ultra_hd_600x840;
                    default:
                        break;
                }
            }
        } else {
            // Other modes choose by format alone and ignore targetWidth.
            if (CoverImageUtils.isPosterAspectOrForced(new Point(origBitmap.getWidth(), origBitmap.getHeight()))) {
                switch (format) {
                    case _4K_ULTRA_HD:
                        return 2131230831;
                    case BLU_RAY:
                        return 2131230837;
                    case HD_DVD:
                        return 2131230843;
                    default:
                        break;
                }
            }
        }
        // Reached for covers that are not poster-shaped or not forced, and for formats without a
        // frame; showCover reads 0 as "draw no frame".
        return 0;
    }


    @SuppressWarnings("ConstantConditions")
    private void showCover(Bitmap bm, String url, RelativeLayout vg, boolean animate) {
        ImageView thumb = vg.findViewById(R.id.thumb);
        ImageView bg = vg.findViewById(R.id.thumb_background);

        // The thumb's tag must already hold the title's MediaFormat, set by whoever built the
        // view.
        MediaFormat format = (MediaFormat) thumb.getTag();
        int compensate = pickPlaceholder(bm, format);
        boolean rimmed = compensate != 0;


        // The frame fills the background and the cover is stretched into the thumb on top of it;
        // the background tag is cleared as well.
        if (rimmed) {
            bg.setScaleType(ImageView.ScaleType.FIT_XY);
            bg.setImageResource(compensate);
            bg.setTag(null);
            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            thumb.setImageBitmap(bm);
            thumb.setVisibility(View.VISIBLE);
        } else {
            // For example, a 300x450 cover gives 0.667, which lies between 0.61 and 0.81 and is
            // stretched with FIT_XY, while 300x300 gives 1.0 and is letterboxed with FIT_CENTER.
            double aspect = (double) bm.getWidth() / (double) bm.getHeight();
            if (aspect < 0.61) {
                bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (aspect > 0.81) {
                bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                bg.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            bg.setImageBitmap(bm);
            // Clearing and hiding the thumb keeps a bitmap left from an earlier cover from being
            // drawn over the unframed one.
            thumb.setImageBitmap(null);
            thumb.setVisibility(View.INVISIBLE);
        }

        bg.setVisibility(View.VISIBLE);

        // Only the background fades in unless a frame is shown, in which case the cover on top
        // fades in too.
        if (animate) {
            Animation animation = ViewAnimations.fadeIn(bg, 300L);
            bg.startAnimation(animation);
            if (rimmed) {
                Animation fade = ViewAnimations.fadeIn(thumb, 300L);
                thumb.startAnimation(fade);
            }
        }
    }


    /**
     * Runs on the worker thread; it loads bitmaps off the main thread and hands each result back
     * to applyCover through postCover.
     */
    private class LoaderThread implements Runnable {

        private boolean stopped = false;
        private final SignalLatch gate = new SignalLatch(false);


        /**
         * Runs on the handler's thread. Wall, friends-wall and flow modes expect a RelativeLayout,
         * and list mode expects an ImageView.
         */
        private void applyCover(View view, Bitmap coverBitmap, String url) {
            View titleView = view.findViewById(R.id.title);
            if (coverBitmap != null) { // received bitmap
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                switch (mode) {
                    case COVER_FOR_WALL_VIEW:
                        RelativeLayout vg = (RelativeLayout)view;
                        showCover(coverBitmap, url, vg, true);
                        View placeholderView = view.findViewById(R.id.thumb_placeholder_icon);
                        if (placeholderView != null) {
                            placeholderView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case COVER_FOR_FRIENDS_WALL_VIEW:
                        showCover(coverBitmap, url, (RelativeLayout) view, true);
                        break;
                    case COVER_FOR_TITLES_FLOW_STYLE:
                        RelativeLayout vg2 = (RelativeLayout) view;
                        // Flow style skips the fade and asks for a new layout, since the framed or
                        // unframed cover can change the child sizes.
                        showCover(coverBitmap, url, vg2, false);
                        vg2.requestLayout();
                        break;
                    case COVER_FOR_LIST_MODE:
                        ImageView imageView = (ImageView) view;

                        // Landscape covers are fitted whole; portrait or square covers are
                        // stretched to fill the view.
                        if (coverBitmap.getWidth() > coverBitmap.getHeight()) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        imageView.setImageBitmap(coverBitmap);
                        Animation animation = ViewAnimations.fadeIn(view, 300L);
                        view.startAnimation(animation);
                        break;
                }
            } else { // no cover found
                // When there is no bitmap, wall mode shows the placeholder icon and friends-wall
                // mode shows the title; flow and list modes leave the view unchanged.
                switch (mode) {
                    case COVER_FOR_WALL_VIEW:
                        View placeholderView = view.findViewById(R.id.thumb_placeholder_icon);
                        if (placeholderView != null) {
                            placeholderView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case COVER_FOR_FRIENDS_WALL_VIEW:
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }


        @Override
        public void run() {
            while (!this.stopped) {
                try {
                    // Each pass waits on the gate first; an interrupt while waiting ends the loop.
                    this.gate.await();
                } catch (InterruptedException e) {
                    break;
                }
                // Checked right after waking because shutdown sets the flag and then signals the
                // gate to release the worker.
                if (this.stopped) {
                    break;
                }
                // With nothing queued, the worker polls again every 400 ms instead of spinning.
                if (requests.size() == 0) {
                    try {
                        Thread.sleep(400L);
                    }
                    catch (InterruptedException ignore) {}
                } else {
                    View view;
                    CoverRequest request;
                    // Taking the head view and its request under the same lock as requestCover
                    // keeps the queue and map consistent with each other.
                    synchronized (requests) {
                        view = viewQueue.poll();
                        request = requests.get(view);
                        if (request != null) {
                            requests.remove(view);
                        }
                    }
                    // The bitmap is loaded outside the lock, so requestCover is not blocked while
                    // a load is running.
                    postCover(view,request.url,request.loadBitmap());
                }
                if (this.stopped) {
                    break;
                }
            }
        }


        /**
         * Captures the view, bitmap and URL so the UI work happens on mainHandler's thread and not
         * on the worker.
         */
        private void postCover(final View view, final String url, final Bitmap bitmap) {
            final LoaderThread thread = this;
            mainHandler.post(() -> thread.applyCover(view,bitmap,url));
        }


        public void wakeUp() {
            this.gate.signal();
        }


        /**
         * Resets the gate, which is the opposite of wakeUp; requests that are already queued stay
         * queued.
         */
        public void awaitWake() {
            this.gate.reset();
        }


        /**
         * Only sets the flag; run sees it at its next check, so shutdown pairs this with wakeUp.
         */
        public void stopLoop() {
            this.stopped = true;
        }

    }


    public int getTargetHeight() {
        return this.targetHeight;
    }


    public CoverMode getMode() {
        return this.mode;
    }


    public int getTargetWidth() {
        return this.targetWidth;
    }


    /**
     * Behaves exactly like kickLoader: both signal the gate when a worker exists.
     */
    public void resumeLoading() {
        if (this.loader == null) {
            return;
        }
        this.loader.wakeUp();
    }


    public void kickLoader() {
        if (this.loader != null) {
            this.loader.wakeUp();
        }
    }


    /**
     * Queued requests are kept and resume once the gate is signalled again.
     */
    public void cancelLoading() {
        if (this.loader != null) {
            this.loader.awaitWake();
        }
    }


    /**
     * If view A is requested twice before it is served, its old entry is dropped and A moves to
     * the queue's tail, so only one load happens, with the newer URL.
     */
    public void requestCover(View view, String url) {
        CoverRequest request = new CoverRequest(this,url);
        synchronized (requests) {
            requests.remove(view);
            requests.put(view,request);
            viewQueue.remove(view);
            viewQueue.add(view);
        }
        if (loaderThread == null) {
            loaderThread = new Thread(loader);
        }
        // Starting a thread that has already finished throws IllegalThreadStateException, which is
        // ignored here.
        if (!loaderThread.isAlive()) {
            try {
                loaderThread.start();
            }
            catch (IllegalThreadStateException ignore) {}
        }

        if (this.resumeNeeded && this.loader != null) {
            this.loader.wakeUp();
            this.resumeNeeded = false;
        }
    }


    public void deferWake() {
        this.resumeNeeded = true;
    }


    /**
     * The stop flag is set before the wake so the released worker exits instead of taking another
     * request.
     */
    public void shutdown() {
        if (this.loader != null) {
            this.loader.stopLoop();
            this.loader.wakeUp();
            this.loader = null;
            this.loaderThread = null;
        }
    }


    /**
     * Arguments are unboxed, so a null width or height throws NullPointerException.
     */
    public void setTargetSize(Integer width, Integer height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }


    /**
     * Same setup as the default constructor, but with a caller-chosen mode.
     */
    public CoverLoader(CoverMode mode) {
        super();
        this.mode = mode;
        this.targetWidth = -1;
        this.targetHeight = -1;
        this.loader = new LoaderThread();
        this.loaderThread = new Thread(loader);
        this.loaderThread.start();
    }


    public interface CoverCallback {
        void onStart();

        void onFinish();

        void onError();

        void onCancel();
    }


    /**
     * Each mode fixes both the view type applyCover casts to and the fallback shown when no cover
     * is found.
     */
    public enum CoverMode { COVER_FOR_WALL_VIEW, COVER_FOR_LIST_MODE, COVER_FOR_FRIENDS_WALL_VIEW, COVER_FOR_TITLES_FLOW_STYLE};

}
