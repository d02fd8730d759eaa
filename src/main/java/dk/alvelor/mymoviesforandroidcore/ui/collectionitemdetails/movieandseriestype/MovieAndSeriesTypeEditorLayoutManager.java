/*
 * Declares a final GridLayoutManager subclass with no behaviour of its own: its only constructor
 * forwards the context and span count unchanged to the parent grid layout.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.movieandseriestype;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

public final class MovieAndSeriesTypeEditorLayoutManager
extends GridLayoutManager
{
    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    
    public MovieAndSeriesTypeEditorLayoutManager( @Nullable final Context pContext, final int pSpanCount ) {
        super( pContext, pSpanCount );
    }
}
