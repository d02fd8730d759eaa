/*
 * Shows a list of type strings, one title row per entry. Every row shares a single click listener,
 * and the listener finds the chosen type through the row view's tag.
 */
package app.typeeditor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R

class TypeListAdapter(private val types: ArrayList<String>, private val typeOnClickListener: View.OnClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TypeViewHolder).apply {
            val type = types[position]
            // The tag is set again on every bind, so a recycled row reports the type it currently
            // shows.
            view.tag = type
            titleView.text = type
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TypeViewHolder(inflater.inflate(R.layout.movie_and_series_type_editor_list_item, parent, false)).apply {
            // The listener is attached once per view holder rather than per bind, which works
            // because it reads the tag only when clicked.
            view.setOnClickListener(typeOnClickListener)
        }
    }

    override fun getItemCount(): Int {
        return types.size
    }

    class TypeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
    }
}
