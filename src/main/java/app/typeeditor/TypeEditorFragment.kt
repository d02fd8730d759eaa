/*
 * Lets the user set a type, either by typing it and confirming, or by tapping an entry in a list
 * loaded in the background. The initial text comes from the Argument.Type argument, which is read
 * in onCreate before the view is built. When the view is first created, TypesLoadTask starts with
 * a weak reference to this fragment, and showTypes swaps the loading placeholder for the list.
 * Choosing a type fills resultBundle and pops the fragment. getExtraArgs then reports either the
 * chosen type or a cancellation.
 */
package app.typeeditor

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.types.TypesLoadTask
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.movieandseriestype.MovieAndSeriesTypeEditorLayoutManager
import java.lang.ref.WeakReference

class TypeEditorFragment : BaseFragment() {

    internal var recyclerView: RecyclerView? = null
    internal var progressBar: ProgressBar? = null
    private var loadTask: TypesLoadTask? = null
    private var typeEditText: EditText? = null
    private var resultBundle: Bundle? = null
    private var typeText: String = ""


    private fun bindViews(parentView: View) {

        // The field is filled with typeText, which readArguments sets, so arguments must be read
        // before onCreateView runs.
        typeEditText = parentView.findViewById<EditText>(R.id.type).apply {
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDoneClicked()
                }
                // Returning false lets the keyboard's own handling of the action continue after
                // the result is set.
                false
            }
            setText(typeText)
        }

        recyclerView = parentView.findViewById(R.id.list)

        progressBar = parentView.findViewById(R.id.loading_placeholder)
    }

    private fun onDoneClicked() {
        finishWithType(typeEditText!!.text.toString())
    }

    private fun finishWithType(type: String) {
        // Typed and tapped types both end here, so every confirmed result has Cancelled set to
        // false.
        resultBundle = Bundle().apply {
            putString(Result.Type.name, type)
            putBoolean(Result.Cancelled.name, false)
        }
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    override fun getExtraArgs(): Bundle? {
        // If the fragment closes without finishWithType, for example by back navigation, the
        // result is created here as cancelled and then cached.
        if (resultBundle == null) {
            resultBundle = Bundle().apply {
                putBoolean(Result.Cancelled.name, true)
            }
        }
        return resultBundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.movie_and_series_type_editor_fragment, container, false).apply {

            bindViews(this)

            // The load starts only while loadTask is null, so rebuilding the view does not start a
            // second load. setLoadTask can clear or replace this reference.
            if (loadTask == null) {
                loadTask = TypesLoadTask(WeakReference(this@TypeEditorFragment))
                loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) return
        // Clearing the menu leaves Done as the only action, shown always in the action bar.
        menu.clear()
        menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getString(R.string.done)).apply {
            setOnMenuItemClickListener {
                onDoneClicked()
                true
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }


    fun showTypes(types: ArrayList<String>) {
        recyclerView?.apply {

            progressBar!!.visibility = View.GONE
            visibility = View.VISIBLE

            // Each row's tag holds its type string, set by the adapter, so a tap finishes with
            // exactly that type.
            adapter = TypeListAdapter(types, View.OnClickListener {
                finishWithType(it.tag as String)
            })
            layoutManager = MovieAndSeriesTypeEditorLayoutManager(this@TypeEditorFragment.context, LinearLayoutManager.VERTICAL)
            layoutAnimation = AnimationUtils.loadLayoutAnimation(this@TypeEditorFragment.context, R.anim.layout_animation_fall_down)
        }
    }

    private fun readArguments() {
        // A missing argument gives an empty field.
        typeText = arguments?.getString(Argument.Type.name) ?: ""
    }


    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.MOVIE_AND_SERIES_TYPE_EDITOR
    }

    override fun getTitleResId(): Int {
        return R.string.type
    }

    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    fun setLoadTask(loadTask: TypesLoadTask?) {
        this.loadTask = loadTask
    }

    /**
     * The constant names are used as Bundle keys for the input argument.
     */
    enum class Argument {
        Type
    }

    /**
     * Type holds the chosen text. Cancelled is true when the fragment closed without a choice.
     */
    enum class Result {
        Type,
        Cancelled
    }
}
