/*
 * Shows the queue of items waiting to be added and lets the user pause, resume or clear it. The
 * views are built by setupViews from onCreateView. The fragment registers as a SyncManager
 * listener in onResume and unregisters in onPause, so sync callbacks reach it only while it is
 * resumed. Each callback posts to the UI thread, refreshes the adapter and then recomputes both
 * buttons from MovieDatabase and SyncManager state. Tapping an item opens its details from the
 * local database when the item is known, and otherwise from the server with collection changes
 * forbidden.
 */
package app.search2

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import api.request.SyncManager

import app.core.AppSettings
import app.database.MovieDatabase
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.DataSource
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.addingqueue.AddingQueueListLayoutManager

import java.lang.ref.WeakReference

class AddingQueueFragment : BaseFragment(), SearchResultsAdapter.ItemClickListener, SyncManager.SyncListener {
    /**
     * The view fields are set in setupViews and stay null until a view has been created.
     */
    private var queueList: RecyclerView? = null
    private var clearButton: Button? = null
    private var resumeButton: Button? = null

    private fun onResumePauseClicked() {
        // The action is chosen by comparing the button's current label with the pause string. This
        // works only because updateResumeButton shows that label exactly while the status is
        // ADDING_ITEMS.
        if (resumeButton!!.getText() == getString(R.string.pause)) {
            SyncManager.stopAllSync()
        } else {
            SyncManager.startAddingItems(SyncManager.SyncItemRequest(null))
        }

        // Both updates run because updateResumeButton also sets the label, which the next click
        // depends on.
        updateButtonsState()
        updateResumeButton()
    }

    private fun setupViews(view: View) {
        queueList = view.findViewById(R.id.queue_list)
        // The adapter gets a weak reference to this fragment and also uses it as its click
        // listener.
        queueList?.setAdapter(SearchResultsAdapter(WeakReference(this), this))

        queueList?.setLayoutManager(
            AddingQueueListLayoutManager(
                getContext(),
                LinearLayoutManager.VERTICAL
            )
        )
        queueList?.setLayoutAnimation(
            AnimationUtils.loadLayoutAnimation(
                getContext(),
                R.anim.layout_animation_fall_down
            )
        )
        resumeButton = view.findViewById(R.id.resume_pause)
        resumeButton?.setOnClickListener(View.OnClickListener { onResumePauseClicked() })
        // Sets the label as soon as the button is bound, so the first click compares against the
        // real state.
        updateResumeButton()

        clearButton = view.findViewById(R.id.clear_queue)
        clearButton?.setOnClickListener(View.OnClickListener { showClearQueueDialog() })
        updateButtonsState()
    }

    /**
     * Enables the resume button and gives it normal text colour only while the database has items
     * to add; otherwise it is greyed out. The clear button is never changed here.
     */
    private fun updateButtonsState() {
        if (MovieDatabase.hasItemsToAdd()) {
            resumeButton?.setEnabled(true)
            resumeButton?.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color))
        } else {
            resumeButton?.setEnabled(false)
            resumeButton?.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_5Color))
        }
    }

    /**
     * For example, with 3 queued items and no adding in progress, the label becomes the resume
     * string followed by " (3)"; while adding, it shows pause instead.
     */
    private fun updateResumeButton() {
        if (MovieDatabase.hasItemsToAdd()) {
            resumeButton?.setEnabled(true)
            resumeButton?.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color))
            if (SyncManager.status == SyncManager.SyncStatus.ADDING_ITEMS) {
                resumeButton?.setText(R.string.pause)
            } else {
                resumeButton?.setText(
                    getString(R.string.resume) + " (" + MovieDatabase.countItemsToAdd() + ")"
                )
            }
        } else {
            // With an empty queue, the label drops the count and the button is disabled.
            resumeButton?.setText(R.string.resume)
            resumeButton?.setEnabled(false)
            resumeButton?.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_5Color))
        }
    }

    /**
     * Asks for confirmation first, and the dialog message is formatted with the current queue
     * count.
     */
    private fun showClearQueueDialog() {
        AlertDialog.Builder(getActivity())
            .setTitle(R.string.add_title)
            .setMessage(
                java.lang.String.format(
                    getString(R.string.confirm_clear_adding_queue_dialog_message),
                    MovieDatabase.countItemsToAdd()
                )
            )
            .setCancelable(true)
            .setPositiveButton(
                R.string.yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Any running sync is stopped before the queue is cleared, so the clear
                        // does not happen while SyncManager is busy.
                        if (SyncManager.isBusy) {
                            SyncManager.stopAllSync()
                        }

                        MovieDatabase.clearAddingItems()
                        // The adapter is refreshed only if it really is a SearchResultsAdapter;
                        // otherwise only the buttons update.
                        val adapter = queueList?.getAdapter() as? SearchResultsAdapter
                        if (adapter != null) {
                            adapter.refresh()
                        }
                        updateButtonsState()
                        updateResumeButton()
                    }
                })
            .setNegativeButton(R.string.no, null)
            .create()
            .show()
    }

    override fun onOperationFinished(result: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) {
        // Checked before posting and again on the UI thread, because the fragment can become
        // unusable between posting and running.
        if (isUnusable()) {
            return
        }

        // If the fragment is no longer attached to an activity, the update is skipped.
        getActivity()?.runOnUiThread(object : Runnable {
            override fun run() {
                if (isUnusable()) {
                    return
                }

                val adapter = queueList?.getAdapter() as? SearchResultsAdapter
                if (adapter != null) {
                    adapter.refresh()
                }
                updateButtonsState()
                updateResumeButton()
            }
        })
    }

    override fun onPreparing(params: SyncManager.SyncItemRequest) {
        if (isUnusable()) {
            return
        }

        getActivity()?.runOnUiThread(object : Runnable {
            override fun run() {
                if (isUnusable()) {
                    return
                }

                val adapter = queueList?.getAdapter() as? SearchResultsAdapter
                if (adapter != null) {
                    adapter.refresh()
                }
                updateButtonsState()
                updateResumeButton()
            }
        })
    }

    override fun onItemClick(item: BaseCollectionItem) {
        val itemKnown = MovieDatabase.isItemKnown(item.idOnServer)
        itemKnown.hasError()
        // Comparing with true treats a null value like false, so only a definite true opens the
        // local database copy.
        if (itemKnown.value == true) {
            val bundle = Bundle()
            bundle.putString("InitialItemId", item.idOnServer)
            bundle.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.DB
            )

            val activity = getActivity() as? MainBaseActivity
            if (activity != null) {
                // If the activity is not a MainBaseActivity, nothing is shown.
                activity.showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, bundle)
            }
        } else {
            // Unknown items are loaded from the server, so the bundle also carries the collection
            // type, country and language needed to fetch them.
            val bundle = Bundle()
            bundle.putString("InitialItemId", item.idOnServer)
            bundle.putSerializable("InitialItemCollectionType", item.itemType)
            bundle.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.SERVER
            )
            bundle.putSerializable(
                "ItemCountry",
                AppSettings.getInstance().getCountry()
            )
            bundle.putSerializable(
                "ItemLanguage",
                AppSettings.getInstance().getLanguage3()
            )
            // Forbids collection changes on this details screen because the item is not in the
            // local database.
            bundle.putBoolean(ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications.name, true)

            (getActivity() as MainBaseActivity).showFragmentWithArgs(
                FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                bundle
            )
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called, which is where the menu is emptied.
        setHasOptionsMenu(true)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.adding_queue_fragment, container, false)
        setupViews(view)
        return view
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with addListener in onResume, so no sync callbacks arrive while the fragment is
        // paused.
        SyncManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Each view gets its own adapter in setupViews, so this one's worker ends with its view.
        (queueList?.getAdapter() as? SearchResultsAdapter)?.cancel()
    }

    public override fun onPrepareOptionsMenu(menu: Menu) {
        if (getActivity() == null) {
            return
        }
        // Clears every menu item, so this screen shows no options menu items.
        menu.clear()
    }

    public override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)

        val activity = getActivity() as? MainBaseActivity
        if (activity != null) {
            // Brings back the toolbar if another screen hid it.
            if (activity.isToolbarHidden()) {
                (getActivity() as? MainBaseActivity)?.showToolbar()
            }
        }
    }

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.ADDING_QUEUE

    override fun getTitleResId(): Int = R.string.title_add_queue

    /**
     * Ignores the message and the progress counts, and only refreshes the list and the buttons,
     * like the other sync callbacks.
     */
    override fun onMessage2(message: String?, current: Int, total: Int) {
        if (isUnusable()) {
            return
        }

        getActivity()?.runOnUiThread(object : Runnable {
            override fun run() {
                if (isUnusable()) {
                    return
                }

                val adapter = queueList?.getAdapter() as? SearchResultsAdapter
                if (adapter != null) {
                    adapter.refresh()
                }
                updateButtonsState()
                updateResumeButton()
            }
        })
    }
}
