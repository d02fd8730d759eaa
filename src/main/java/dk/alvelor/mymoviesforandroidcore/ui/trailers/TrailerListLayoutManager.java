package dk.alvelor.mymoviesforandroidcore.ui.trailers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Layout manager of the trailers list; it lays rows out exactly like LinearLayoutManager in the given
 * orientation, not reversed.
 */
public final class TrailerListLayoutManager extends LinearLayoutManager {

    public TrailerListLayoutManager(@Nullable Context context, int orientation) {
        super(context, orientation, false);
    }
}
