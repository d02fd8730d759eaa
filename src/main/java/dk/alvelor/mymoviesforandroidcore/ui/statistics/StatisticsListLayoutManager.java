package dk.alvelor.mymoviesforandroidcore.ui.statistics;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Layout manager of the statistics charts list; it lays rows out exactly like LinearLayoutManager in the given
 * orientation, not reversed.
 */
public final class StatisticsListLayoutManager extends LinearLayoutManager {

    public StatisticsListLayoutManager(@Nullable Context context, int orientation) {
        super(context, orientation, false);
    }
}
