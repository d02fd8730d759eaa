/*
 * A movie title search screen: the user types a title into a search field in the action bar, a
 * background task queries the server, and the matches are shown as a trailer list. Tapping a row
 * opens the movie's details, and tapping its trailer control plays the trailer. The search field
 * or search button calls startSearch, which stores the query and launches SearchMovieTask. Its
 * onPreExecute shows the spinner, doInBackground sends the request, and onPostExecute refills the
 * trailers list and calls showTrailers or showEmptyState. The query and the results are saved with
 * the instance state, so a recreated fragment redraws the old results without searching again.
 */
package app.trailers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton
import dk.alvelor.mymoviesforandroidcore.ui.trailers.TrailerListLayoutManager

import api.request.ApiRequest
import api.request.ServiceCommand

import app.core.AppSettings as AppContainer
import app.itemdetails.ItemDetailsFragment
import app.model.Country
import app.model.DataSource
import app.model.MediaType2
import app.model.MovieItem
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import app.xml.GenericApiResponseParser

import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
class TrailersSearchFragment : BaseFragment() {

    private var trailerList: RecyclerView? = null

    private var loadingPlaceholder: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null

    /**
     * Non-null only while a search is pending. startSearch does nothing while it is set, and
     * onPostExecute resets it to null.
     */
    private var searchTask: SearchMovieTask? = null
    private var selectedItemId: String? = null
    /**
     * Kept so showTrailers can remove the previous listener before adding one for the new adapter.
     * Otherwise listeners would pile up, one for each search.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    private var searchButton: Button? = null
    private var searchField: EditTextWithClearButton? = null
    /**
     * The one list shared by the adapter, the search task and the saved state. onPostExecute
     * clears and refills it in place rather than replacing it.
     */
    private val trailers = ArrayList<MovieItem>()

    /**
     * The last submitted query, not the live text of the field. It prefills the field whenever the
     * menu is rebuilt and decides whether the search button starts out visible.
     */
    private var searchQuery : String = ""

    /**
     * Builds the action view in code: a full-width RelativeLayout centers a horizontal row holding
     * the weighted edit field and a text-only search button. It runs on every
     * onPrepareOptionsMenu, and each run replaces the searchField and searchButton fields with new
     * views.
     */
    private fun buildSearchActionView(): View {
        val relativeLayout = RelativeLayout(activity)
        val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.weight = 1f
        lp.gravity = Gravity.FILL
        relativeLayout.layoutParams = lp

        val searchLines = LinearLayout(activity)
        val lp2 = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT)
        searchLines.orientation = LinearLayout.HORIZONTAL
        searchLines.gravity = Gravity.CENTER_VERTICAL
        searchLines.layoutParams = lp2
        relativeLayout.addView(searchLines)

        searchField = EditTextWithClearButton(activity!!)
        val lp3 = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp3.weight = 1F
        lp3.setMargins(0, 0, activity!!.resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)
        searchField!!.layoutParams = lp3
        searchField!!.setClearButtonColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))

        searchField!!.setClearClickListener { (activity as MainBaseActivity).showKeyboard(searchField!!.getEditText()) }

        searchField!!.getEditText().imeOptions = EditorInfo.IME_ACTION_SEARCH
        // The keyboard's search key consumes the event. With empty text it only hides the button
        // and does not search; any other IME action is passed on.
        searchField!!.getEditText().setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.isEmpty(searchField!!.getEditText().text)) {
                    searchButton!!.visibility = View.GONE
                } else {
                    startSearch()
                }
                true
            } else {
                false
            }
        }

        // The text watcher is attached only further down, so this setText does not touch the
        // button. That is why the button's starting visibility is set from searchQuery directly.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchField!!.getEditText().setText(searchQuery)
        }

        searchLines.addView(searchField)

        searchButton = Button(activity, null)
        val lp4 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp4.setMargins(0, 0, activity!!.resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)
        searchButton!!.layoutParams = lp4
        searchButton!!.gravity = Gravity.CENTER
        searchButton!!.visibility = if (TextUtils.isEmpty(searchQuery)) View.GONE else View.VISIBLE
        searchButton!!.setText(R.string.menu_Search)
        searchButton!!.background = null
        searchButton!!.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        // Same rule as the keyboard action: empty text hides the button instead of searching.
        searchButton!!.setOnClickListener {
            if (TextUtils.isEmpty(searchField!!.getEditText().text)) {
                searchButton!!.visibility = View.GONE
            } else {
                startSearch()
            }
        }

        searchLines.addView(searchButton)

        // Keeps the button visible only while the field has text, e.g. clearing all text hides it.
        searchField!!.setTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.length == 0) {
                    searchButton!!.visibility = View.GONE
                } else {
                    searchButton!!.visibility = View.VISIBLE
                }
            }
        })

        return relativeLayout
    }

    private fun showTrailers() {
        // The preference is stored as an enum ordinal and used as an index into
        // ListViewType.values(). A stored value outside that range would throw here.
        val listPreferenceValue = AppContainer.instance.preferences.getInt("TrailersListViewType", AppContainer.defaultCoverSize.ordinal)
        val listTrailerListType = TrailersListFragment.ListViewType.values()[listPreferenceValue]

        // Stops the old adapter before it is replaced.
        val currentAdapter = trailerList?.adapter
        if (currentAdapter is TrailerListAdapter) {
            currentAdapter.stop()
        }

        // A new adapter is built on every call. The two listeners read different view tags: the
        // row's tag is its MovieItem, and the play control's tag is its YouTube video id.
        trailerList!!.adapter = TrailerListAdapter(
                WeakReference(this),
                listTrailerListType,
                trailers,
                selectedItemId,
                View.OnClickListener {
                    openMovieDetails(it)
                },
                View.OnClickListener {
                    playTrailer(it)
                }
        )

        // Moves the scroll listener from the old adapter to the new one.
        if (trailerList != null) {
            val apdater = trailerList!!.adapter as TrailerListAdapter
            scrollListener?.let { trailerList!!.removeOnScrollListener(it) }
            scrollListener = AdapterScrollListener(WeakReference(apdater))
            trailerList!!.addOnScrollListener(scrollListener!!)
        }

        // A fresh layout manager and animation make the fall-down animation run again for each new
        // result set.
        trailerList!!.layoutManager = TrailerListLayoutManager(context, LinearLayoutManager.VERTICAL)
        trailerList!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        trailerList!!.visibility = View.VISIBLE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.GONE
    }

    private fun bindViews(rootView: View) {
        trailerList = rootView.findViewById(R.id.trailer_list)
        loadingPlaceholder = rootView.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder)
    }

    private fun showEmptyState() {
        trailerList!!.visibility = View.GONE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    /**
     * The query is copied from the field on the main thread before execute, because doInBackground
     * reads searchQuery from a pool thread. Presses made while a search is pending are dropped,
     * not queued.
     */
    private fun startSearch() {
        if (searchTask == null) {
            searchQuery = searchField!!.getEditText().text.toString()
            searchTask = SearchMovieTask(this)
            searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun openMovieDetails(view: View) {
        if (activity == null) return

        val buttonMovieId = (view.tag as MovieItem)
        // The country comes from the "TrailersCountry" preference and defaults to the US entry.
        // Its first language is used, so the country must list at least one.
        val preferenceValue = AppContainer.instance.preferences.getString("TrailersCountry", AppContainer.usCountry.name)
        val country = Country.fromName(preferenceValue)

        val args = Bundle()
        args.putString("InitialItemId", buttonMovieId.idOnServer)
        args.putSerializable("InitialItemCollectionType", MediaType2.MOVIE)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.SERVER)
        args.putSerializable("ItemCountry", country)
        args.putSerializable("ItemLanguage", country.languages[0])

        (activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
    }

    private fun playTrailer(view: View) {
        val youtubeVideoId = (view.tag as String)
        // An empty video id means there is nothing to play, so the tap is ignored.
        if (TextUtils.isEmpty(youtubeVideoId)) return

        val trailerPlayerIntent = Intent(activity, YoutubeTrailerPlayerActivity::class.java)
        trailerPlayerIntent.putExtra("YoutubeVideoId", youtubeVideoId)
        startActivity(trailerPlayerIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Restores what onSaveInstanceState wrote. The "trailers" entry is present whenever a
        // saved state exists, because it is always saved beside the query.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("searchQuery") ?: ""

            trailers.clear()
            val savedItems = savedInstanceState.getSerializable("trailers")
            trailers.addAll(savedItems as ArrayList<MovieItem>)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.trailers_search_in_service_fragment, container, false)

        bindViews(rootView)

        // Only restored results are drawn here. Otherwise the placeholders stay as the layout
        // defines them until a search finishes.
        if (trailers.size > 0) {
            showTrailers()
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling with interruption means onPostExecute will not run, so the task will not
        // touch this fragment's views afterwards.
        searchTask?.cancel(true)

        if (trailerList != null && trailerList!!.adapter != null) {
            (trailerList!!.adapter as TrailerListAdapter).stop()
        }
    }

    override fun onPause() {
        super.onPause()

        // Hides the keyboard when leaving the screen, since onPrepareOptionsMenu opens it.
        if (searchField != null) {
            (activity as MainBaseActivity).hideKeyboardFor(searchField!!.getEditText())
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }

        // The menu is rebuilt each time with a single search item that is always shown and already
        // expanded.
        menu.clear()

        // Create the search view
        val searchActionView = buildSearchActionView()

        val searchMenuItem = menu.add(0, R.id.action_bar_btn_search, 0, getString(R.string.menu_Search))
        searchMenuItem.actionView = searchActionView
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchMenuItem.expandActionView()

        searchField!!.getEditText().requestFocus()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val editText = searchField!!.getEditText()
        // Posted so the request runs after the edit text is attached and focused; an immediate
        // call can be ignored.
        editText.post { imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT) }
    }

    override
    fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("searchQuery", searchQuery)
        outState.putSerializable("trailers", trailers)
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.TRAILERS_SEARCH_IN_SERVICE
    }

    /**
     * An empty title, because the search field fills the toolbar.
     */
    override fun getTitleResId(): Int {
        return R.string.empty_string
    }

    /**
     * Runs one title search. Every callback reaches into the fragment. onPostExecute clears and
     * refills the shared trailers list on the main thread, and doInBackground reads the searchQuery
     * that startSearch stored just before execute.
     */
    class SearchMovieTask(private val fragment: TrailersSearchFragment) : AsyncTask<Void, Void, ApiRequest>() {

        /**
         * Sends the title search on the pool thread. The request object is returned whole so
         * onPostExecute can check for success and read its parser.
         */
        override fun doInBackground(vararg voids: Void): ApiRequest {
            val searchCall = ApiRequest(ServiceCommand.SearchMovieByTitleV2)
            searchCall.addParam("title", fragment.searchQuery)
            searchCall.get()

            return searchCall
        }

        override fun onPostExecute(apiRequest: ApiRequest) {
            super.onPostExecute(apiRequest)

            // Cleared first so that a new search is possible even if the fragment turns out to be
            // inactive below.
            fragment.searchTask = null

            // The list is updated before the activity check, so results reach the saved state even
            // when the views cannot be drawn. A failed search leaves the list empty.
            fragment.trailers.clear()
            if (apiRequest.isSuccessful()) {
                val parser = apiRequest.responseHandler as GenericApiResponseParser<ArrayList<MovieItem>>
                fragment.trailers.addAll(parser.result)
            }

            if (fragment.activity == null || fragment.activity!!.isFinishing || fragment.isUnusable) {
                // Can't do anything when we are not active.
                return
            }

            // A successful search with zero matches still goes to showTrailers and shows an empty
            // list, not the empty placeholder.
            if (apiRequest.isSuccessful()) {
                fragment.showTrailers()
            } else {
                (fragment.activity as MainBaseActivity?)?.showErrorMessage(apiRequest.errorMessage)
                fragment.showEmptyState()
            }
        }

        /**
         * Runs on the main thread before the request starts. It needs bindViews to have run
         * already, since it dereferences the placeholder views without checks.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            fragment.emptyPlaceholder!!.visibility = View.GONE
            fragment.trailerList!!.visibility = View.GONE
            fragment.loadingPlaceholder!!.visibility = View.VISIBLE
        }
    }
}
