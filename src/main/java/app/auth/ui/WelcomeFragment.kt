/*
 * Shows a five-page introduction in a ViewPager backed by WelcomePagerAdapter, with a page
 * indicator and a skip button. The starting page comes from the GoToPagePosition argument, read in
 * onCreate before initViews uses it. While the last page is selected, the skip button is hidden.
 * Skipping stores ShowWelcome as false, reports a GuideSkipped event and opens the collection
 * screen marked as just launched.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import api.request.ApiRequest
import api.request.ServiceCommand
import app.collection.CollectionFragment
import app.core.AppSettings
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.startup.SimpleViewPagerIndicator
import java.lang.ref.WeakReference

class WelcomeFragment : BaseFragment() {

    /**
     * Page shown first, and 0 when there are no arguments.
     */
    private var startPosition = 0
    /**
     * Assigned in initViews, so it must not be read before onCreateView has run.
     */
    private lateinit var pager: ViewPager
    private var skipButton: TextView? = null
    override fun getTitleResId(): Int = R.string.empty_string
    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.WELCOME
    override fun getExtraArgs(): Bundle? = null

    enum class WelcomeArgument { GoToPagePosition }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No toolbar items on this screen, and onResume also hides the toolbar.
        setHasOptionsMenu(false)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.welcome_fragment, container, false)
        initViews(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val activity = this.activity as? MainBaseActivity
        activity?.hideToolbar()
        activity?.closeDrawerLocked()
    }

    private fun initViews(rootView: View) {
        skipButton = rootView.findViewById<TextView>(R.id.skip_guide_button)
        skipButton?.setOnClickListener { onSkipClicked(it) }
        pager = rootView.findViewById<View>(R.id.pager) as ViewPager
        // The adapter holds the fragment weakly, so its handlers reach the context and activity
        // only while the fragment is still reachable.
        val pagerAdapter = WelcomePagerAdapter(WeakReference(this))
        pager.setAdapter(pagerAdapter)
        pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // The 4 here matches getCount() - 1 in WelcomePagerAdapter, which has five pages.
            override fun onPageSelected(position: Int) {
                // The last page has its own "get started" button
                if (position == 4)
                    skipButton?.visibility = View.INVISIBLE
                else
                    skipButton?.visibility = View.VISIBLE
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Called after setAdapter, because ViewPager needs an adapter before it can move to a
        // page.
        pager.setCurrentItem(startPosition)
        val pageIndicator = rootView.findViewById<View>(R.id.page_indicator) as SimpleViewPagerIndicator
        // Bound only after the pager has its adapter and starting page.
        pageIndicator.setViewPager(pager)
        pageIndicator.refresh()
    }

    private fun onSkipClicked(v: View) {
        skipGuide()
    }

    private fun skipGuide() {
        // apply writes asynchronously, and navigation goes ahead without waiting for the write.
        AppSettings.getInstance().preferences.edit().putBoolean("ShowWelcome", false).apply()
        val apiRequest = ApiRequest(ServiceCommand.RegisterUserEvent)
        apiRequest.addParam("event", "GuideSkipped")
        // Nothing below uses the request's outcome, so navigation does not wait for it.
        apiRequest.execute(null)
        val args = Bundle()
        // Same argument and target as the adapter's get-started handler, so skipping and finishing
        // the guide land on the same screen.
        args.putBoolean(CollectionFragment.ArgumentKey.ApplicationJustLaunched.name, true)
        var activity = this.activity as? MainBaseActivity
        activity?.showFragmentWithArgs(FragmentRouter.Screen.COLLECTION_VIEW, args)
    }

    private fun readArguments() {
        val arguments = this.arguments
        startPosition = arguments?.getInt(WelcomeArgument.GoToPagePosition.name) ?: 0
    }
}
