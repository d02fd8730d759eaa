package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.watchedevents;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Grid layout manager of the watched events editor rows; it lays items out exactly like GridLayoutManager.
 */
public final class WatchedEventsEditorLayoutManager
extends GridLayoutManager
{
    public WatchedEventsEditorLayoutManager( @Nullable final Context pContext, final int pSpanCount ) {
        super( pContext, pSpanCount );
    }
}
