/*
 * Holds the shareable state of a tinted wrapper drawable: the wrapped drawable's constant state
 * plus a tint list and tint mode. newDrawable turns this state into a new WrappedDrawableCompat,
 * and the copy constructor copies those fields by reference.
 */
package app.drawable.tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

final class TintConstantState extends Drawable.ConstantState {
    Drawable.ConstantState mDrawableState;
    PorterDuff.Mode mTintMode = WrappedDrawable.DEFAULT_TINT_MODE;
    ColorStateList mTint = null;

    int mChangingConfigurations;

    boolean hasDrawableState() {
        return this.mDrawableState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines this state's own configuration bits with the wrapped state's; a missing wrapped
        // state adds 0.
        return this.mChangingConfigurations | (this.mDrawableState != null ? this.mDrawableState.getChangingConfigurations() : 0);
    }

    /**
     * With a null original the defaults stay: DEFAULT_TINT_MODE, no tint list, no wrapped state
     * and 0 configurations.
     */
    TintConstantState(TintConstantState original) {
        if (original != null) {
            this.mChangingConfigurations = original.mChangingConfigurations;
            this.mDrawableState = original.mDrawableState;
            this.mTint = original.mTint;
            this.mTintMode = original.mTintMode;
        }
    }

    @Override
    public Drawable newDrawable() {
        return this.newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources resources) {
        return new WrappedDrawableCompat(this, resources);
    }
}
