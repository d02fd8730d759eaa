package dk.alvelor.mymoviesforandroidcore.ui.collection.additem.search;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Plain grid of search results with spanCount columns, like the adding queue and missing data
 * lists.
 */
public final class SearchItemListLayoutManager extends GridLayoutManager {
    public SearchItemListLayoutManager(@Nullable Context context, int spanCount) {
        super(context, spanCount);
    }
}
