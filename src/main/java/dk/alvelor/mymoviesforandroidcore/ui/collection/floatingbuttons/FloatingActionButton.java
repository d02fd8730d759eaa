package dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A round button of the collection's floating button group. The add button opens and closes the
 * group's menu on each click and reports it to its state listener; the search and scan buttons
 * are expanded and collapsed by the group and slide by the deltas it gives.
 */
public class FloatingActionButton extends ImageButton {

    /** Distance of the add button from the bottom edge; the group raises it above the filter hint. */
    public static int addItemMargin = 0;

    public interface FabStateListener {
        void onOpened();

        void onClosed();
    }

    private static final long ANIMATION_MS = 200;

    private FabStateListener stateListener;
    private boolean menuOpen = false;
    private boolean expanded = false;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStateListener(FabStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /** A button with a state listener toggles its menu before its click listener runs. */
    @Override
    public boolean performClick() {
        if (stateListener != null) {
            menuOpen = !menuOpen;
            if (menuOpen) {
                stateListener.onOpened();
            } else {
                stateListener.onClosed();
            }
        }
        return super.performClick();
    }

    public void closeMenu() {
        if (menuOpen) {
            menuOpen = false;
            if (stateListener != null) stateListener.onClosed();
        }
    }

    public void expand() {
        expanded = true;
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(ANIMATION_MS).setListener(null).start();
    }

    public void collapse() {
        expanded = false;
        animate().translationX(0).translationY(0).alpha(0f).setDuration(ANIMATION_MS).setListener(new AnimatorEnd(() -> {
            if (!expanded) setVisibility(View.GONE);
        })).start();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isDisplayed() {
        return getVisibility() == View.VISIBLE && getAlpha() > 0f;
    }

    /** Slides the button by (dx, dy) from its place; the listener, if any, hears the animation. */
    public void animateToDelta(int dx, int dy, Animator.AnimatorListener listener) {
        animate().translationX(dx).translationY(dy).setDuration(ANIMATION_MS).setListener(listener).start();
    }

    public void hide(Animator.AnimatorListener listener) {
        animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_MS).setListener(new AnimatorEnd(() -> setVisibility(View.GONE), listener)).start();
    }

    public void show(Animator.AnimatorListener listener) {
        applyMargin();
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(ANIMATION_MS).setListener(listener).start();
    }

    /** Back to the closed, visible state in its place. */
    public void reset() {
        menuOpen = false;
        expanded = false;
        animate().cancel();
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        applyMargin();
    }

    private void applyMargin() {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (params.bottomMargin != addItemMargin) {
                params.bottomMargin = addItemMargin;
                setLayoutParams(params);
            }
        }
    }

    /** Runs an action when an animation ends, then forwards every event to the given listener. */
    private static final class AnimatorEnd implements Animator.AnimatorListener {
        private final Runnable onEnd;
        private final Animator.AnimatorListener next;

        AnimatorEnd(Runnable onEnd) {
            this(onEnd, null);
        }

        AnimatorEnd(Runnable onEnd, Animator.AnimatorListener next) {
            this.onEnd = onEnd;
            this.next = next;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (next != null) next.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onEnd.run();
            if (next != null) next.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (next != null) next.onAnimationCancel(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            if (next != null) next.onAnimationRepeat(animation);
        }
    }
}
