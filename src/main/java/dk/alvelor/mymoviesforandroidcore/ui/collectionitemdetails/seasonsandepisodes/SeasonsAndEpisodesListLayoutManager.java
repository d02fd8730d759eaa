package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.seasonsandepisodes;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

/**
 * Grid layout manager of the seasons and episodes list rows; it lays items out exactly like GridLayoutManager.
 */
public final class SeasonsAndEpisodesListLayoutManager
extends GridLayoutManager
{
    public SeasonsAndEpisodesListLayoutManager( @Nullable final Context pContext, final int pSpanCount ) {
        super( pContext, pSpanCount );
    }
}
