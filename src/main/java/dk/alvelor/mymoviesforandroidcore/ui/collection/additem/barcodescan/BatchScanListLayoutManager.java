package dk.alvelor.mymoviesforandroidcore.ui.collection.additem.barcodescan;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Plain grid of batch scan results with spanCount columns, like the adding queue and missing data
 * lists.
 */
public final class BatchScanListLayoutManager extends GridLayoutManager {
    public BatchScanListLayoutManager(@Nullable Context context, int spanCount) {
        super(context, spanCount);
    }
}
