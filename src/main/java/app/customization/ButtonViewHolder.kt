/*
 * Holds a button row's root view and label, and reports Alignment.BUTTON as its row type through
 * CoverView.
 */
package app.customization

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view),
    CoverView {

    val containerView: View = view

    val buttonText : TextView = view.findViewById(R.id.button_text)

    override val rowType: Alignment
        get() = Alignment.BUTTON

}
