/*
 * Adds no behaviour of its own: it builds a GridLayoutManager with the given context and column
 * count.
 */
package dk.alvelor.mymoviesforandroidcore.ui.addmissing;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

public final class AddMissingDataListLayoutManager extends GridLayoutManager {
    public AddMissingDataListLayoutManager(@Nullable Context context, int column_count) {
        super(context, column_count);
    }
}
