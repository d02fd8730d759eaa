/*
 * Shows the social-network sharing preferences from XML inside a custom settings layout, with an
 * empty options menu. While resumed, it listens for shared-preference changes and sets the
 * add-title and watch-title share settings' summaries to the label of their stored share type.
 * Registering in onResume and unregistering in onPause limits these updates to the resumed period.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.core.AppSettings as AppContainer
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R

class SocialNetworksSettingsFragment : AddPlayerBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Stored preference values are these constant names, and each maps to the string resource shown
   * as the summary.
   */
  enum class NetworkShareType(val labelResId: Int) {
    NO(R.string.no),
    FACEBOOK_ONLY(R.string.facebook_only),
    TWITTER_ONLY(R.string.twitter_only),
    FACEBOOK_AND_TWITTER(R.string.facebook_and_twitter),
    ASK_ME(R.string.ask_me),
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    setHasOptionsMenu(true)

    addPreferencesFromResource(R.xml.social_networks)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(R.layout.settings, container, false)
    val preferencesListContainer =
      view.findViewById<View>(R.id.preferences_list_container) as ViewGroup

    // The base class builds the preference list into preferences_list_container, and the outer
    // settings layout is what gets returned.
    val preferencesListView = super.onCreateView(inflater, preferencesListContainer, savedInstanceState)
    preferencesListContainer.addView(preferencesListView)
    return view
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    // Removing every item leaves this screen with no options menu entries.
    menu.clear()
  }

  override fun getScreen() = FragmentRouter.Screen.SOCIAL_NETWORKS_SETTINGS

  override fun getTitleResId() = R.string.settings_social_networks

  override fun onPause() {
    super.onPause()
    preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
  }

  override fun onResume() {
    super.onResume()
    preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    // Changes made while paused reach no listener, so the summaries are re-read here.
    refreshShareSummaries()
  }

  override fun onSharedPreferenceChanged(
    sharedPreferences: SharedPreferences,
    key: String
  ) {
    // Any key change re-reads both settings, not just the changed one.
    refreshShareSummaries()
  }

  // Shows the chosen share type of each social setting as its summary.
  private fun refreshShareSummaries() {
    run {
      val prefName = SettingKey.ADD_TITLE_SOCIAL_SETTING
      // A missing key falls back to NO; valueOf throws for a stored string that matches no
      // constant, so "ASK_ME" shows R.string.ask_me.
      val prefValueRaw = AppContainer.instance.defaultPreferences
        .getString(prefName.name, NetworkShareType.NO.name) ?: NetworkShareType.NO.name

      val prefValue = NetworkShareType.valueOf(prefValueRaw)
      findPreference<Preference>(prefName.name)
        ?.setSummary(prefValue.labelResId)
    }

    run {
      val watchPrefName = SettingKey.WATCH_TITLE_SOCIAL_SETTING
      val watchPrefValueRaw = AppContainer.instance.defaultPreferences
        .getString(watchPrefName.name, NetworkShareType.NO.name) ?: NetworkShareType.NO.name

      val watchPrefValue = NetworkShareType.valueOf(watchPrefValueRaw)
      findPreference<Preference>(watchPrefName.name)
        ?.setSummary(watchPrefValue.labelResId)
    }
  }
}
