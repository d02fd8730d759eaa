/*
 * Wraps a drawable created from a TintConstantState and draws it through a color filter built from
 * the state's tint and tint mode. The constructor creates the inner drawable, registers itself as
 * its callback and tints it for the starting state. onStateChange passes each new state set on and
 * recomputes the filter. Drawing, bounds, alpha and size calls go to the inner drawable, and its
 * invalidate and schedule requests come back up through this drawable.
 */
package app.drawable.tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the drawable of a TintConstantState with the state's tint and tint mode, following the
 * tint color of the current drawable state.
 */
final class WrappedDrawableCompat extends Drawable implements Drawable.Callback, WrappedDrawable {
    private final TintConstantState state;
    private final Drawable drawable;

    WrappedDrawableCompat(TintConstantState state, Resources resources) {
        this.state = state;
        Drawable wrapped = null;
        if (state != null && state.mDrawableState != null) {
            // Each wrapper gets its own new inner drawable from the shared state, created for the
            // given resources when there are any.
            wrapped = resources != null ? state.mDrawableState.newDrawable(resources) : state.mDrawableState.newDrawable();
            wrapped.setCallback(this);
        }
        this.drawable = wrapped;
        // With no inner drawable, updateTint returns at once.
        updateTint(getState());
    }

    private boolean updateTint(int[] stateSet) {
        if (drawable == null) {
            return false;
        }
        ColorStateList tint = state.mTint;
        // A null tint mode falls back to SRC_IN.
        PorterDuff.Mode mode = state.mTintMode != null ? state.mTintMode : DEFAULT_TINT_MODE;
        if (tint != null) {
            // Takes the color the tint list gives for this state set, or its default color when
            // none matches.
            drawable.setColorFilter(new PorterDuffColorFilter(tint.getColorForState(stateSet, tint.getDefaultColor()), mode));
            return true;
        }
        // With no tint, any filter on the inner drawable is cleared, including one passed to
        // setColorFilter.
        drawable.clearColorFilter();
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public boolean isStateful() {
        return (state.mTint != null && state.mTint.isStateful()) || (drawable != null && drawable.isStateful());
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = drawable != null && drawable.setState(stateSet);
        // updateTint runs even when the inner drawable reports no change, because the tint color
        // can depend on the state. True from either side asks for a redraw.
        return updateTint(stateSet) || changed;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Whenever a tint is set, the next state change replaces this filter with the tint filter.
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns -1 (no intrinsic size) when nothing is wrapped.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
