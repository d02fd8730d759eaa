/*
 * Edits a PersonalData record. onCreate copies the incoming argument into the fragment's own
 * instance, and onCreateView builds a RecyclerView whose adapter holds a weak reference back to
 * this fragment, so it can reach that instance through getPersonalData. Tapping Done writes the
 * instance into a result bundle, exposed by getExtraArgs, and asks the activity to pop this
 * fragment.
 */
package purchasedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.model.PersonalData
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.purchasedetailseditor.PurchaseDetailsEditorLayoutManager
import java.lang.ref.WeakReference

class PurchaseDetailsEditorFragment : BaseFragment() {


    enum class ArgumentKey {
        PersonalData
    }

    enum class ResultKey {
        PersonalData,
        Cancelled
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Stays null until Done is tapped, so getExtraArgs returns null on any other exit.
     */
    private var extraBundle: Bundle? = null
    /**
     * A val filled through copyFrom rather than reassigned, so the adapter and getPersonalData
     * callers share one object for the fragment's lifetime.
     */
    private val personalData = PersonalData()

    // Stores the edited data as the result bundle and hands this fragment back to the activity
    private fun launchEditor() {
        extraBundle = Bundle()
        extraBundle?.putSerializable(ResultKey.PersonalData.name, personalData)

        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    private fun setupRecycler(view: View) {
        recyclerView = view.findViewById(R.id.purchase_recycler_view) as RecyclerView?

        val adapter = PersonalDataRowsAdapter(WeakReference(this))
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = PurchaseDetailsEditorLayoutManager(context, adapter, 1)
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recyclerView?.layoutAnimation = controller

    }

    private fun readArguments() {
        arguments?.let {
            // Without the key, personalData keeps its default-constructed state; a null stored
            // under the key fails the non-null cast.
            if (it.containsKey(ArgumentKey.PersonalData.name)) {
                personalData.copyFrom(it.getSerializable(ArgumentKey.PersonalData.name) as PersonalData)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onPrepareOptionsMenu is called and the Done item appears.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.purchase_details_editor_fragment, container, false)
        setupRecycler(view)
        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        activity?.let {
            // Clearing first leaves Done as the only item and prevents duplicates when the menu is
            // prepared again.
            menu.clear()
            menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getString(R.string.done))
                    .setOnMenuItemClickListener{ onDoneItemClicked(it) }
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.run {
            (this as? MainBaseActivity)?.run {
                hideKeyboardIfFocused()
                // Brings the toolbar back on every resume so the Done action is visible.
                if (isToolbarHidden) {
                    showToolbar()
                }
            }
            (this as? MainBaseActivity)?.dismissProgress()
        }
    }

    private fun onDoneItemClicked(item: MenuItem): Boolean {
        launchEditor()
        // Returning true marks the click as handled.
        return true
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.PURCHASE_DETAILS_EDITOR
    }

    override fun getExtraArgs(): Bundle? {
        return extraBundle
    }

    override fun getTitleResId(): Int {
        return R.string.purchased
    }

    fun getPersonalData(): PersonalData {
        return personalData
    }
}
