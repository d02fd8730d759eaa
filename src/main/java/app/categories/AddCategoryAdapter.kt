/*
 * Shows category names in a RecyclerView, one row per string, and sends every row tap to the
 * single click listener the caller supplies. Each bound row carries its category string as the
 * view tag, so the listener can tell which category was tapped from the clicked view alone.
 */
package app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class AddCategoryAdapter(
    private val categories: ArrayList<String>,
    private val categoryOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.add_category_list_item, parent, false)
        val holder = ItemHolder(view)
        // The listener is attached once, when the holder is created, not on each bind; the tag set
        // in onBindViewHolder is what tells rows apart.
        holder.rootView.setOnClickListener(categoryOnClickListener)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemHolder
        val category = categories[position]
        // Holders are recycled, so the tag must be reset on every bind to match the row's current
        // category.
        itemHolder.rootView.tag = category
        itemHolder.titleView.text = category
    }

    override fun getItemCount(): Int = categories.size

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
        val titleView = view.findViewById<TextView>(R.id.title)
    }

}
