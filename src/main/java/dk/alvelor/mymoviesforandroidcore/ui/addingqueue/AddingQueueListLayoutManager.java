/*
 * GridLayoutManager subclass that adds no behaviour of its own and only passes the context and
 * span count to GridLayoutManager.
 */
package dk.alvelor.mymoviesforandroidcore.ui.addingqueue;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

public final class AddingQueueListLayoutManager extends GridLayoutManager {
    public AddingQueueListLayoutManager(@Nullable final Context context, final int spanCount) {
        super(context, spanCount);
    }
}
