/*
 * A search screen fragment: the user types a query into a field placed in the action bar, a
 * MovieSearchTask runs on the thread pool, and the results in items are shown in a RecyclerView
 * through SearchResultsAdapter. onPrepareOptionsMenu rebuilds the search field and button on every
 * call, and query carries the last submitted text across these rebuilds. Tapping a result opens a
 * details screen backed by the local database or the server. Tapping Done reads the adapter's
 * selected movie, stores its server id in the bundle returned by getExtraArgs, passes the movie to
 * ContributeMovieEditor and then leaves the screen.
 */
package app.search

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppSettings
import app.database.MovieDatabase
import app.editor.ContributeMovieEditor
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.MovieItem
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.additem.search.SearchItemListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton
import java.lang.ref.WeakReference

class IntentKeys : BaseFragment(), SearchResultsAdapter.OnItemActionListener {

    /**
     * Results shared with code outside this class in the module; showResults, onResume and
     * onSearchFinished choose between the list and the empty or no-results state by checking
     * whether it is empty.
     */
    internal val items = ArrayList<BaseCollectionItem>()
    /**
     * Last submitted search text, taken from the field in startSearch; buildSearchActionView
     * writes it back into each new field and uses it to set the search button's starting
     * visibility.
     */
    private var query = ""
    private var searchButton: Button? = null
    private var searchInput: EditTextWithClearButton? = null
    private var doneButton: Button? = null

    private var resultList: RecyclerView? = null
    internal var resultContainer: RelativeLayout? = null
    internal var loadingBar: ProgressBar? = null
    internal var emptyPlaceholder: TextView? = null

    /**
     * Returned by getExtraArgs; onDoneClicked writes the chosen movie's server id here under
     * SearchExtra.MovieItemId.name.
     */
    private var extras = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onPrepareOptionsMenu is never called, so the search field and button would
        // never be built.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.search_movie_fragment, container, false)
        bindViews(view)

        return view
    }

    private fun bindViews(view: View) {
        doneButton = view.findViewById(R.id.done_button)
        doneButton?.setOnClickListener { view -> onDoneClicked(this, view) }
        // Done starts disabled with the dimmed text colour; only a later setDoneEnabled(true)
        // makes it usable.
        setDoneEnabled(false)

        resultContainer = view.findViewById(R.id.search_result_list_container)
        loadingBar = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)

        resultList = view.findViewById(R.id.search_result_recycler_view)
    }

    /**
     * A non-null value makes startSearch return at once, so a second tap cannot start another task
     * while this one is set.
     */
    internal var searchTask: MovieSearchTask? = null
        get() = field
        set(value: MovieSearchTask?) {
            field = value
        }

    override fun getExtraArgs(): Bundle? {
        return extras
    }

    /**
     * Hides the keyboard tied to the search field when the screen goes to the background.
     */
    override fun onPause() {

        super.onPause()
        (activity as MainBaseActivity).hideKeyboardFor(searchInput?.getEditText())
    }


    override fun onPrepareOptionsMenu(menu: Menu) {

        // The menu can be prepared while the fragment is detached; requireActivity below would
        // throw in that case.
        if (activity == null)
            return

        // The menu is cleared and rebuilt on each prepare, so searchInput and searchButton are
        // replaced by new views every time this runs.
        menu.clear()
        val searchItem = menu.add(
            Menu.NONE,
            R.id.action_bar_view_for_add_title_fragment,
            Menu.NONE,
            getString(R.string.menu_Search)
        )
        searchItem.setActionView(buildSearchActionView()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Expands the action view so the field is shown at once, and focuses it so the keyboard
        // can attach to it.
        searchItem.expandActionView()
        searchInput?.getEditText()?.requestFocus()

        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val editText = searchInput!!.getEditText()
        // Showing the keyboard is posted to the view's queue so that it runs after the field is
        // laid out and focused; a call made at once can be ignored.
        editText.post { imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun getEmptyMessageRes(): Int {
        return R.string.empty_string
    }

    /**
     * Builds a RelativeLayout that fills the action bar width (weight 1), holding a centred
     * horizontal row: the input field has width 0 and weight 1, so it takes whatever space the
     * wrap-content search button leaves. Both get a right margin of
     * lists_divider_vertical_padding.
     */
    private fun buildSearchActionView(): View {

        val container = RelativeLayout(activity)
        val containerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        containerParams.weight = 1f
        containerParams.gravity = Gravity.FILL
        container.layoutParams = containerParams

        val searchContainer = LinearLayout(activity)
        val searchContainerParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        searchContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        searchContainer.orientation = LinearLayout.HORIZONTAL
        searchContainer.gravity = Gravity.CENTER_VERTICAL
        searchContainer.layoutParams = searchContainerParams
        container.addView(searchContainer)

        searchInput = EditTextWithClearButton(requireActivity())
        val inputFieldParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        inputFieldParams.weight = 1f
        inputFieldParams.setMargins(
            0,
            0,
            requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(),
            0
        )
        searchInput!!.setLayoutParams(inputFieldParams)
        searchInput!!.setClearButtonColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
        searchInput!!.setClearClickListener { view -> onClearClicked(this, view) }
        searchInput!!.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH)
        // On the keyboard's search key, empty text only hides the search button; otherwise a
        // search starts. Returning true consumes that action, and false leaves every other action
        // to the default handling.
        searchInput!!.getEditText().setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.isEmpty(searchInput!!.getEditText().text))
                    searchButton!!.visibility = View.GONE
                else
                    startSearch()

                true
            } else {
                false
            }
        }
        searchInput!!.getEditText().setOnClickListener({ view -> onNoopClick(view) })
        searchInput!!.setHint(getString(R.string.search))

        // Restores the last submitted query, since this view is rebuilt on every menu prepare.
        if (!TextUtils.isEmpty(query)) {
            searchInput!!.getEditText().setText(query)
        }
        searchContainer.addView(searchInput)

        searchButton = Button(activity, null)
        val searchBtnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        searchBtnParams.setMargins(
            0,
            0,
            requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(),
            0
        )
        searchButton!!.layoutParams = searchBtnParams
        searchButton!!.gravity = Gravity.CENTER
        // The button is shown only when there is text; the TextWatcher below keeps this in step as
        // the user types.
        searchButton!!.visibility = if (TextUtils.isEmpty(query)) View.GONE else View.VISIBLE
        searchButton!!.setText(R.string.menu_Search)
        searchButton!!.background = null
        searchButton!!.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        searchButton!!.setOnClickListener { view -> onSearchButtonClick(this, view) }
        searchContainer.addView(searchButton)

        searchInput!!.setTextWatcher(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                searchButton!!.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}


            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return container
    }

    /**
     * When the fragment resumes, for example after returning from a details screen, results
     * already held in items are rendered again into the new views.
     */
    override fun onResume() {
        super.onResume()

        if (!items.isEmpty()) {
            showResults()
        }
    }


    override  fun onSaveInstanceState( outState : Bundle) {

        super.onSaveInstanceState(outState)

    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.SEARCH_MOVIE
    }

    override fun getTitleResId(): Int = R.string.menu_Search

    /**
     * Calls cancel on the previous adapter before replacing it. The empty branch hides the list
     * and shows the placeholder. The other branch creates a fresh adapter over the same items
     * list, holding the fragment only through a weak reference.
     */
    private fun showResults() {
        (resultList?.adapter as? SearchResultsAdapter)?.cancel()

        if (items.isEmpty()) {
            resultList!!.setAdapter(null)
            resultContainer!!.visibility = View.VISIBLE
            resultList!!.visibility = View.GONE
            loadingBar!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.VISIBLE
        } else {
            resultList!!.setAdapter(SearchResultsAdapter(WeakReference(this), items, this))
            // Saved per-item states are merged into the new adapter's itemStates while holding
            // that map's lock, then cleared so they are applied only once.
            if (pendingResults != null) {
                synchronized((resultList!!.adapter as? SearchResultsAdapter)!!.itemStates) {
                    (resultList?.adapter as? SearchResultsAdapter)
                        ?.itemStates?.putAll(pendingResults!!)
                }
                pendingResults = null
            }
            resultList!!.setLayoutManager(SearchItemListLayoutManager(context, 1))

            // The fall-down layout animation plays when the list first lays out the new adapter.
            val controller: LayoutAnimationController
            controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            resultList!!.setLayoutAnimation(controller)
            resultContainer!!.visibility = View.VISIBLE
            resultList!!.visibility = View.VISIBLE
            loadingBar!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.GONE
        }
    }

    private var pendingResults: HashMap<String, SearchResultsAdapter.ItemState>? = null

    /**
     * Does nothing while searchTask is set. The query is copied from the field before the task
     * starts, and the task gets only a weak reference to this fragment, so it does not keep the
     * fragment alive.
     */
    private fun startSearch() {
        if (searchTask != null)
            return

        query = searchInput!!.getEditText().text.toString()
        searchTask = MovieSearchTask(WeakReference(this), query)
        searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * With no results it shows a non-cancelable dialog whose OK button only dismisses it, and the
     * list views keep their previous state. Otherwise the results are rendered. In both cases the
     * keyboard is hidden first.
     */
    fun onSearchFinished() {
        (activity as MainBaseActivity).hideKeyboardFor(searchInput!!.getEditText())
        if (items.isEmpty()) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.no_results)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialogInterface, i -> onDialogOkClick(dialogInterface, i) }
                .create()
                .show()
        } else {
            items.size
            showResults()
        }
    }

    /**
     * Unlike the empty branch of showResults, this leaves the adapter and resultContainer
     * untouched and switches only the list, the loading bar and the placeholder.
     */
    fun showEmptyState() {
        resultList!!.visibility = View.GONE
        loadingBar!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    /**
     * Chooses a data source for the details screen: if the database already knows the server id,
     * it opens from DB; otherwise it opens from SERVER, passing the item type, current country and
     * language, with collection changes forbidden.
     */
    override fun onItemClicked(item: BaseCollectionItem) {

        // Check if cached
        val cachedResult = MovieDatabase.isItemKnown(item.idOnServer)
        cachedResult.hasError()
        // The comparison with true sends both false and a null value to the server branch.
        if (cachedResult.value == true) {
            val intent = Bundle()
            intent.putString("InitialItemId", item.idOnServer)
            intent.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.DB
            )
            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                intent
            )
        } else {
            val intent = Bundle()
            intent.putString("InitialItemId", item.idOnServer)
            intent.putSerializable(
                "InitialItemCollectionType",
                item.itemType
            )
            intent.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.SERVER
            )
            intent.putSerializable(
                "ItemCountry",
                AppSettings.getInstance().country
            )
            intent.putSerializable(
                "ItemLanguage",
                AppSettings.getInstance().language3
            )
            intent.putBoolean(
                ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications.name,
                true
            )

            (activity as MainBaseActivity).showFragmentWithArgs(
                FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                intent
            )
        }
    }

    override fun onSelectionChanged(item: BaseCollectionItem) {

    }

    /**
     * Enabled gives the text_1 colour and disabled gives text_7; before bindViews has run,
     * doneButton is null and both branches do nothing through the safe calls.
     */
    fun setDoneEnabled(enabled: Boolean) {
        doneButton?.isEnabled = enabled
        if (doneButton!=null && doneButton!!.isEnabled) {
            doneButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        } else {
            doneButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_7Color))
        }
    }

    /**
     * Key names for the extras bundle; the constant's name is used as the string key.
     */
    enum class SearchExtra {        
        MovieItemId
    }

    /**
     * Click handlers receive the fragment explicitly as context and reach its private fields
     * through it.
     */
    companion object {
        private fun onNoopClick(view: View) {}

        private fun onDialogOkClick(dialogInterface: DialogInterface, i: Int) {

        }

        /**
         * Reopens the keyboard on the field after the clear button is tapped.
         */
        private fun onClearClicked(
            context: IntentKeys,
            view: View
        ) : Unit {
            (context.activity as MainBaseActivity).showKeyboard(context.searchInput!!.getEditText())
        }

        /**
         * Same rule as the keyboard search action: empty text hides the button, and any other text
         * starts a search.
         */
        private fun onSearchButtonClick(
            context: IntentKeys,
            view: View
        ) : Unit {
            if (TextUtils.isEmpty(context.searchInput!!.getEditText().text))
                context.searchButton!!.visibility = View.GONE
            else
                context.startSearch()

        }

        /**
         * Expects the result adapter to hold a selected movie. Its id is written to extras and the
         * movie is handed to ContributeMovieEditor before popBackIfNotCollection runs, so both are
         * in place when the screen is left.
         */
        private fun onDoneClicked(
            context: IntentKeys,
            view: View
        ) {
            var result: MovieItem?
            result = (context.resultList?.adapter as? SearchResultsAdapter)?.getSelectedMovie()
            context.extras.putString(SearchExtra.MovieItemId.name, result!!.idOnServer)

            ContributeMovieEditor.setPendingMovie(result)

            var activity = context.activity
            (activity as? MainBaseActivity)?.popBackIfNotCollection(context)
        }
    }

    /**
     * Read-only accessors that expose the fragment's views and result list to code outside the
     * class.
     */
    val loadingBarView: ProgressBar?
        get() = loadingBar

    val emptyPlaceholderView: TextView?
        get() = emptyPlaceholder

    val resultListView : RecyclerView?
        get() = resultList

    val itemsList : ArrayList<BaseCollectionItem>
        get() = items

    val resultContainerView : RelativeLayout?
        get() = resultContainer
}
