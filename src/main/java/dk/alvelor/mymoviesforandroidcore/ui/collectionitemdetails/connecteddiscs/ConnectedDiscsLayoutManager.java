/*
 * Declares a final GridLayoutManager subclass that adds no behaviour: its single constructor
 * passes the context and the span count unchanged to the parent grid layout.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.connecteddiscs;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDiscsLayoutManager
extends GridLayoutManager
{
    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    
    public ConnectedDiscsLayoutManager( @Nullable final Context pContext, final int pSpanCount ) {
        super( pContext, pSpanCount );
    }
}
