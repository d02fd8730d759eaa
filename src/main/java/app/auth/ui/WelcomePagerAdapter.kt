/*
 * Supplies the five welcome pages to a ViewPager, inflating each layout by position and wiring its
 * controls. Page 2 shows the current country and language from AppSettings and changes them
 * through DialogHelper pickers. Page 4 stores a theme and restarts the activity, and page 5
 * finishes the guide. The fragment is held through a WeakReference, so each context or activity
 * lookup is null-safe and yields null once the fragment is gone. Finishing records ShowWelcome as
 * false, reports GuideCompleted and opens the collection screen marked as just launched.
 */
package app.auth.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.model.Country
import app.model.Language
import app.settings.PreferenceKey
import app.collection.CollectionFragment
import app.util.DialogHelper
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class WelcomePagerAdapter(private val fragment: WeakReference<WelcomeFragment>) : PagerAdapter() {

    /**
     * instantiateItem returns the page view itself as its key, so an identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = when (position) {
            0 -> inflater.inflate(R.layout.welcome_page1, container, false)
            1 -> inflater.inflate(R.layout.welcome_page2, container, false).apply { initLocaleSpinners(this) }
            2 -> inflater.inflate(R.layout.welcome_page3, container, false)
            3 -> inflater.inflate(R.layout.welcome_page4, container, false).apply { initThemeButtons(this) }
            4 -> inflater.inflate(R.layout.welcome_page5, container, false).apply { initGetStartedButton(this) }
            else -> TODO("No more welcome pages")
        }
        // The inflated page's params are replaced with match-parent ones so each page fills the
        // pager.
        view.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is the view added in instantiateItem, so removing it undoes that add.
        container.removeView(`object` as View)
    }

    override fun getCount() = 5

    private fun initLocaleSpinners(rootView: View) {
        val countrySpinner = rootView.findViewById<TextView>(R.id.country_spinner)
        // If the fragment or its context is gone, the label text becomes null.
        countrySpinner.text = fragment.get()?.context?.getString(AppSettings.getInstance().country.nameResId)
        countrySpinner.setOnClickListener { onCountryClick(countrySpinner, it) }
        val languageSpinner = rootView.findViewById<TextView>(R.id.language_spinner)
        // In the same case, Language.getDisplayName receives a null context.
        languageSpinner.text = Language.getDisplayName(fragment.get()?.context, AppSettings.getInstance().language3)
        languageSpinner.setOnClickListener { onLanguageClick(languageSpinner, it) }
    }

    private fun onCountryClick(spinner: TextView, v: View) {
        var country = AppSettings.getInstance().country
        // The chosen country only arrives in the callback. Until it fires, neither the setting nor
        // the label changes.
        DialogHelper.showCountryListDialog(fragment.get()?.context, country, false) { p -> onCountrySelected(spinner, p) }
    }

    private fun onCountrySelected(spinner: TextView, p: Country) {
        AppSettings.getInstance().country = p
        // The label is resolved from the new country's nameResId, so it matches the stored choice.
        spinner.text = fragment.get()?.context?.getString(p.nameResId)
    }

    private fun onLanguageClick(spinner: TextView, v: View) {
        var language = AppSettings.getInstance().language3
        // Like the country picker, the setting and label change only in the selection callback.
        DialogHelper.showLanguageDialog(fragment.get()?.context, language, false) { lang -> onLanguageSelected(spinner, lang) }
    }

    private fun onLanguageSelected(spinner: TextView, lang: Language) {
        AppSettings.getInstance().language3 = lang
        val displayName = Language.getDisplayName(fragment.get()?.context, lang)
        spinner.text = displayName
    }

    private fun initThemeButtons(view: View) {
        val blackButton = view.findViewById<TextView>(R.id.black)
        // Only the black button is looked up as optional, so the white one must exist in
        // welcome_page4.
        blackButton?.setOnClickListener { onBlackThemeClick(it) }
        view.findViewById<TextView>(R.id.white).setOnClickListener { onWhiteThemeClick(it) }
    }

    private fun onBlackThemeClick(v: View) {
        // commit writes synchronously, so the theme is stored before restartActivity runs below.
        AppSettings.getInstance().defaultPreferences.edit().putString("ApplicationTheme", "Black").commit()
        // Lets the recreated activity return to the welcome guide
        AppSettings.getInstance().defaultPreferences.edit().putBoolean(PreferenceKey.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, true).commit()
        var activity = this.fragment.get()?.activity as? MainBaseActivity
        activity?.restartActivity()
    }

    private fun onWhiteThemeClick(v: View) {
        AppSettings.getInstance().defaultPreferences.edit().putString("ApplicationTheme", "White").commit()
        // Same flag and order as the black-theme handler: theme first, then flag, then restart.
        AppSettings.getInstance().defaultPreferences.edit().putBoolean(PreferenceKey.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, true).commit()
        var activity = this.fragment.get()?.activity as? MainBaseActivity
        activity?.restartActivity()
    }

    private fun initGetStartedButton(view: View) {
        view.findViewById<View>(R.id.get_started).setOnClickListener { onGetStartedClick(it) }
    }

    private fun onGetStartedClick(v: View) {
        // This handler matches WelcomeFragment.skipGuide except for the event name sent below.
        AppSettings.getInstance().preferences.edit().putBoolean("ShowWelcome", false).apply()

        val apiRequest = ApiRequest(ServiceCommand.RegisterUserEvent)
        apiRequest.addParam("event", "GuideCompleted")
        // Nothing waits on this request before navigating.
        apiRequest.execute(null)

        var args = Bundle()
        args.putBoolean(CollectionFragment.ArgumentKey.ApplicationJustLaunched.name, true)
        // If the fragment is gone or its activity is not a MainBaseActivity, the navigation is
        // skipped.
        val activity = this.fragment.get()?.activity as? MainBaseActivity
        activity?.showFragmentWithArgs(FragmentRouter.Screen.COLLECTION_VIEW, args)
    }
}
