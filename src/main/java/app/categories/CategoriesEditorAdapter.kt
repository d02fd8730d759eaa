/*
 * Drives an editable category list in which every category row has a delete button and one extra
 * final row adds a new category. getItemCount is categories.size + 1, and getItemViewType marks
 * the last position as the add row, so category rows map straight to list indices. Both listeners
 * are attached once per holder at creation. Category rows put their name in the tag of both the
 * row and the delete button, so the delete listener can tell which category was pressed.
 */
package app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class CategoriesEditorAdapter(
    val categories: ArrayList<String>,
    private val addNewCategoryOnClickListener: View.OnClickListener,
    private val itemDeleteOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The last row is the "add category" entry
    override fun getItemViewType(position: Int): Int =
        if (position == itemCount - 1) ViewType.AddCategory.ordinal else ViewType.Category.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The add row needs no binding, because its listener is set in AddItemHolder's init.
        val holder = holder as BaseHolder

        when (holder) {
            is BaseHolder.DeletableCategoryHolder -> {
                // With categories ["A","B"], itemCount is 3: positions 0 and 1 bind "A" and "B",
                // and position 2 is the add row, which never indexes the list.
                val category = categories[position]
                holder.rootView.tag = category
                holder.deleteButton.tag = category
                holder.titleView.text = category
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // View types are enum ordinals, AddCategory = 0 and Category = 1, and getItemViewType
        // produces the same ordinals.
        when (viewType) {
            ViewType.AddCategory.ordinal -> {
                val view = layoutInflater.inflate(
                    R.layout.categories_editor_add_category_list_item,
                    parent,
                    false
                )
                return BaseHolder.AddItemHolder(view, addNewCategoryOnClickListener)
            }
            ViewType.Category.ordinal -> {
                val view = layoutInflater.inflate(
                    R.layout.categories_editor_category_list_item, parent, false
                )
                return BaseHolder.DeletableCategoryHolder(view, itemDeleteOnClickListener)
            }
        }
        TODO("Not implemented for $viewType")
    }

    // One extra row for the "add category" entry
    override fun getItemCount(): Int = categories.size + 1

    /**
     * Only the ordinals are used, as the int view types passed to RecyclerView.
     */
    enum class ViewType {
        AddCategory,
        Category,
    }

    sealed class BaseHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        class AddItemHolder(
            view: View,
            onClickListener: View.OnClickListener
        ) : BaseHolder(view) {
            private val titleView = view.findViewById<TextView>(R.id.title)
            init {
                view.setOnClickListener(onClickListener)
            }
        }

        class DeletableCategoryHolder(
            view: View,
            deleteOnClickListener: View.OnClickListener
        ) : BaseHolder(view) {

            val titleView = view.findViewById<TextView>(R.id.title)
            val deleteButton = view.findViewById<RelativeLayout>(R.id.delete_button)

            init {
                // Only the delete button receives a listener; this adapter gives the category
                // row's own view none.
                deleteButton.setOnClickListener(deleteOnClickListener)
            }
        }
    }
}
