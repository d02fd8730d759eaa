package dk.alvelor.mymoviesforandroidcore.ui.settings.boxsets;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Plain grid of box set import rows with spanCount columns, like the adding queue and missing data
 * lists.
 */
public final class BoxSetsImportListLayoutManager extends GridLayoutManager {
    public BoxSetsImportListLayoutManager(@Nullable Context context, int spanCount) {
        super(context, spanCount);
    }
}
