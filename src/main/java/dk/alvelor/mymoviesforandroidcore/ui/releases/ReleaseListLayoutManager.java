/*
 * Behaves exactly as GridLayoutManager, since the constructor just forwards the context and span
 * count unchanged.
 */
package dk.alvelor.mymoviesforandroidcore.ui.releases;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Custom layout manager that defers to GridLayoutManager.
 */
public final class ReleaseListLayoutManager extends GridLayoutManager {

    public ReleaseListLayoutManager(@Nullable Context context, int spanCount) {
        super(context, spanCount);
    }
}
