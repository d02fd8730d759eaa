package app.drawable.tint;

import android.graphics.PorterDuff;

/**
 * A drawable that wraps another one and tints it.
 */
interface WrappedDrawable {
    /** The mode a tint is applied with when none is set. */
    PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
}
