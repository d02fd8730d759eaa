/*
 * Loads the category names attached to one collection item off the main thread for a
 * CategoriesEditorFragment that is held only weakly. onPreExecute hides categoriesList behind
 * loadingBar, and doInBackground looks the categories up using the item's type and position.
 * onPostExecute clears the fragment's task and shows the list only while the fragment and its
 * activity are still usable.
 */
package app.categories2

import android.os.AsyncTask
import android.view.View
import app.categories.CategoriesEditorFragment
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.ItemColumn
import java.lang.ref.WeakReference

class ItemsLoadTask(
    private val fragmentWeakRef: WeakReference<CategoriesEditorFragment>,
    private val itemDataSource: DataSource,
    private val item: BaseCollectionItem?
) : AsyncTask<Void, Void, ArrayList<String>>() {

    override fun doInBackground(vararg params: Void): ArrayList<String> {
        // A null item yields an empty list, so onPostExecute still runs and shows no categories.
        if (item == null) {
            return ArrayList()
        }

        // The row id is needed for the lookup, so load it first when missing
        if (item.position == -1) {
            item.deserialize(arrayListOf(ItemColumn.ROWID))
        }

        // Only DB items are queried; SERVER items get an empty list here.
        return when (itemDataSource) {
            // The position is passed as text with the item type, after the deserialize step above
            // has filled it in when it was -1.
            DataSource.DB -> MovieDatabase.instance.getCategories(
                item.itemType,
                item.position.toString()
            )
            DataSource.SERVER -> ArrayList()
            else -> TODO("Not implemented for $itemDataSource")
        }
    }

    override fun onPostExecute(categories: ArrayList<String>) {
        super.onPostExecute(categories)
        fragmentWeakRef.get()?.setLoadTask(null)

        val fragment = fragmentWeakRef.get()
        val activity = fragment?.activity
        if (fragment != null && activity != null && !activity.isFinishing) {
            // The weak reference may be cleared at any time, so every access is checked again
            if (fragmentWeakRef.get()?.isUnusable() == false) {
                fragmentWeakRef.get()?.showCategories(categories)
            }
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        fragmentWeakRef.get()?.categoriesList?.visibility = View.GONE
        fragmentWeakRef.get()?.loadingBar?.visibility = View.VISIBLE
    }
}
