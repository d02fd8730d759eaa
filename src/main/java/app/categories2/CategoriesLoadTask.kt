/*
 * Loads the category names off the main thread for an AddCategoryFragment that is held only
 * weakly. onPreExecute swaps the list for a loading bar. doInBackground reads the names from the
 * database. onPostExecute clears the fragment's loadTask and shows the names only if the fragment
 * and its activity are still usable.
 */
package app.categories2

import android.os.AsyncTask
import android.view.View
import app.categories.AddCategoryFragment
import app.database.MovieDatabase
import java.lang.ref.WeakReference

class CategoriesLoadTask(
    private val fragmentWeakRef: WeakReference<AddCategoryFragment>
) : AsyncTask<Void, Void, ArrayList<String>>() {

    override fun onPostExecute(categories: ArrayList<String>) {
        super.onPostExecute(categories)
        // The fragment's task field is cleared whether or not the result is shown, so it no longer
        // points at this finished task.
        fragmentWeakRef.get()?.loadTask = null

        val fragment = fragmentWeakRef.get()
        val activity = fragment?.activity
        if (fragment != null && activity != null && !activity.isFinishing) {
            // The weak reference may be cleared at any time, so every access is checked again
            if (fragmentWeakRef.get()?.isUnusable() == false)
                fragmentWeakRef.get()?.showCategories(categories)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        fragmentWeakRef.get()?.listView?.visibility = View.GONE
        fragmentWeakRef.get()?.loadingBar?.visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void): ArrayList<String> {
        val fragment = fragmentWeakRef.get()
        return MovieDatabase.instance.getColumnValuesFiltered(
            fragment?.context,
            "categories",
            "name",
            false
        )
    }
}
