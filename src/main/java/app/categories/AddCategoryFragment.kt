/*
 * Lets the user pick an existing category from a list, or type a new one, and hands the choice
 * back in a result Bundle. Categories already assigned are read from the arguments in onCreate.
 * onCreateView binds the views and starts a CategoriesLoadTask once per fragment instance.
 * showCategories swaps the loading bar for the list. Tapping a row, pressing Done in the menu, and
 * the keyboard's done action all lead to addCategory. That method rejects a name already assigned
 * with a dialog, or else stores it in the result and pops the fragment. getExtraArgs reports a
 * cancellation unless a category was chosen.
 */
package app.categories

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import app.categories2.CategoriesLoadTask
import app.util.BaseFragment
import app.util.FragmentRouter

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.categories.AddCategoryLayoutManager

import java.lang.ref.WeakReference

class AddCategoryFragment : BaseFragment() {

    /**
     * Stays null until onCreateView binds the views; showCategories does nothing while it is null.
     */
    var listView: RecyclerView? = null
        private set

    private var categoryNameInput: EditText? = null

    var loadingBar: ProgressBar? = null
        private set

    /**
     * Holds the categories already assigned, copied from the arguments; used only to reject
     * duplicates in addCategory.
     */
    private val selectedCategories = ArrayList<String>()
    /**
     * Null until getExtraArgs or addCategory creates it; addCategory replaces any earlier bundle.
     */
    private var result: Bundle? = null

    /**
     * The task gets only a WeakReference to the fragment, so it does not hold the fragment
     * strongly.
     */
    var loadTask: CategoriesLoadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Loaded in onCreate, before any view exists, so the duplicate check is ready for both
        // input paths.
        loadCategoriesFromArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.add_category_fragment, container, false)

        bindViews(fragmentView)

        // onCreateView can run again on the same instance; the null check keeps a second load task
        // from being started.
        if (loadTask == null) {
            loadTask = CategoriesLoadTask(WeakReference(this))
            loadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (activity == null) {
            return
        }
        // Clearing first leaves Done as the only item in this menu.
        menu.clear()

        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
            .setOnMenuItemClickListener {
                submitNewCategory()
                true
            }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun getTitleResId() = R.string.add_category

    override fun getExtraArgs(): Bundle? {
        // Leaving without a choice returns a bundle with Cancelled = true and no Category key;
        // after addCategory succeeds, its bundle is returned unchanged.
        if (result == null) {
            result = Bundle()
            result!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return result
    }

    override fun getScreen() = FragmentRouter.Screen.ADD_CATEGORY

    private fun bindViews(rootView: View) {
        categoryNameInput = rootView.findViewById<EditText>(R.id.category_name)
        categoryNameInput!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitNewCategory()
            }
            // Returning false leaves the editor action unconsumed, so the default handling still
            // runs.
            false
        }

        listView = rootView.findViewById(R.id.list)
        loadingBar = rootView.findViewById(R.id.loading_placeholder)
    }

    private fun loadCategoriesFromArguments() {
        // The safe cast yields null when the argument is missing or is not an ArrayList, and then
        // nothing is added.
        val categories: ArrayList<String>? =
            arguments?.getSerializable(ArgumentKey.Categories.name) as? ArrayList<String>

        categories?.let {
            selectedCategories.addAll(categories)
        }
    }

    private fun addCategory(category: String) {
        // The match is exact and case-sensitive: with "Drama" assigned, "drama" is accepted. On a
        // duplicate, only the dialog is shown and the result is left as it was.
        if (selectedCategories.contains(category)) {
            val dlg = AlertDialog.Builder(activity)
                .setTitle(category)
                .setMessage(R.string.category_already_assigned)
                .setCancelable(true)
                .setPositiveButton(
                    R.string.ok
                ) { di, _ -> di.cancel() }
            dlg.show()
        } else {
            // A fresh bundle replaces the cancelled default with Category = the name and Cancelled
            // = false.
            result = Bundle()
            result?.putString(ResultKey.Category.name, category)
            result?.putBoolean(ResultKey.Cancelled.name, false)
            (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
        }
    }

    private fun submitNewCategory() {
        val category = categoryNameInput!!.text.toString()
        // isEmpty only rejects a length of zero, so a name of only spaces gets through.
        if (TextUtils.isEmpty(category)) {
            return
        }
        addCategory(category)
    }

    fun showCategories(categories: ArrayList<String>) {
        if (listView == null) {
            return
        }

        loadingBar!!.visibility = View.GONE
        listView!!.visibility = View.VISIBLE
        listView!!.adapter = AddCategoryAdapter(categories, View.OnClickListener {
            // The tag is the category string set in AddCategoryAdapter.onBindViewHolder.
            addCategory(it.tag as String)
        })
        listView!!.layoutManager = AddCategoryLayoutManager(context, 1)
        listView!!.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
    }

    /**
     * Each constant's name is used as a key in the result Bundle.
     */
    enum class ResultKey {
        Category,
        Cancelled
    }

    /**
     * Callers put a serializable ArrayList<String> under ArgumentKey.Categories.name.
     */
    enum class ArgumentKey {
        Categories
    }
}
