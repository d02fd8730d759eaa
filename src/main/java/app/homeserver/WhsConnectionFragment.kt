/*
 * Lets the user enter a local and a remote host name for a home server, test them, and either
 * store them in the preferences keys "whs_local_host" and "whs_host" or clear them. The Done menu
 * item calls connectToWhs. It pings both names through WebServiceClient and, depending on the
 * reported connection state, saves one or both names, sometimes only after a yes/no dialog. After
 * a local connection is saved it calls scanRemoteBridges, which lists bridge devices on the local
 * host at port 51414 and can register them as players with ServerManager. The paths that store a
 * result, and disconnecting, end by refreshing the activity's drawer and popping this screen
 * through MainBaseActivity.
 */
package app.homeserver

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.api.StatusClient
import app.api.WebServiceClient
import app.core.AppSettings
import app.core.ServerManager
import app.model.BridgeDevice
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

/**
 * Screen for configuring the connection to a Windows Home Server host.
 */
class WhsConnectionFragment : BaseFragment() {

    /**
     * These view references are assigned in bindViews during onCreateView and are null before
     * that, so every use goes through a safe call.
     */
    private var localHostInput: EditText? = null
    private var remoteHostInput: EditText? = null
    /**
     * Visible only while a host name is stored; see updateDisconnectButton.
     */
    private var disconnectButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment would not receive onPrepareOptionsMenu, so the Done item that
        // starts connectToWhs would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.whs_connection_fragment, container, false)
        // Fills the inputs from stored preferences before the view is returned, so an existing
        // configuration shows up for editing.
        bindViews(view)

        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Skipped while detached, since getString and the click path need the hosting activity.
        if(activity != null) {
            // Clearing first leaves Done as the only item, whatever the activity or earlier
            // screens added.
            menu.clear()

            val doneButton = menu.add(
                    0,
                    R.id.action_bar_btn_done,
                    0,
                    getString(R.string.done)
            )

            doneButton.setOnMenuItemClickListener {
                connectToWhs()
                // Returning true marks the click as handled so it is not passed on.
                true
            }

            doneButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /**
     * These overrides give BaseFragment the screen, its title string and its arguments; this
     * screen takes no arguments, so an empty Bundle is returned.
     */
    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.WHS_CONNECTION
    override fun getTitleResId(): Int = R.string.connect_to_my_movies_server
    override fun getExtraArgs(): Bundle = Bundle()

    private fun bindViews(view: View) {
        // A missing key gives an empty field rather than null text.
        val localHost = AppSettings.getInstance().preferences.getString("whs_local_host", "")
        localHostInput = view.findViewById(R.id.local_host_name)
        localHostInput?.setText(localHost)

        val remoteHost = AppSettings.getInstance().preferences.getString("whs_host", "")
        remoteHostInput = view.findViewById(R.id.remote_host_name)
        remoteHostInput?.setText(remoteHost)

        disconnectButton = view.findViewById(R.id.disconnect_button)
        disconnectButton?.setOnClickListener { disconnectWhs() }
        // Must run after disconnectButton is assigned, otherwise the safe call would leave the
        // button with its layout visibility.
        updateDisconnectButton()
    }

    /**
     * Shows the button when either stored host is non-empty. For example, local "" with a stored
     * remote name gives VISIBLE, and both "" gives GONE. It reads stored values, not the text
     * fields, so unsaved edits do not change it.
     */
    private fun updateDisconnectButton() {
        val oldRemoteHost = AppSettings.getInstance().preferences.getString("whs_host", "") ?: ""
        val oldLocalHost = AppSettings.getInstance().preferences.getString("whs_local_host", "") ?: ""
        disconnectButton?.visibility =
                if (TextUtils.isEmpty(oldLocalHost) && TextUtils.isEmpty(oldRemoteHost))
                    android.view.View.GONE
                else
                    android.view.View.VISIBLE
    }

    /**
     * Clears the saved connection. Players registered at the stored local host plus ":51414" are
     * removed and the user is told, but only when a local host was stored, because the key is read
     * before it is cleared.
     */
    private fun disconnectWhs() {
        val oldLocalHost = AppSettings.getInstance().preferences.getString("whs_local_host", "") ?: ""
        if (!TextUtils.isEmpty(oldLocalHost)) {
            ServerManager.getInstance().removeDuneBridgePlayersByIp(oldLocalHost + ":51414")
            AlertDialog.Builder(context)
                    .setMessage(R.string.remove_bridge_whs)
                    .setTitle(R.string.remove_bridge)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), null)
                    .create()
                    .show()
        }

        // commit writes synchronously, so the updateDisconnectButton call after it already sees
        // both keys empty and hides the button.
        AppSettings.getInstance().preferences.edit()
                .putString("whs_host", "")
                .putString("whs_local_host", "")
                .commit()

        updateDisconnectButton()

        (activity as? MainBaseActivity)?.refreshDrawer()
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    /**
     * Tests the typed names before saving anything, and nothing is written to preferences until
     * the ping reports a usable connection state. Every listener path dismisses the progress
     * message shown here except the ones that hand over to scanRemoteBridges, which shows its own
     * message.
     */
    private fun connectToWhs() {
        (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.connecting_to_whs))

        // Both names are captured now, so what gets saved is what was typed when Done was pressed.
        val newWhsRemoteHostName = remoteHostInput?.text?.toString() ?: ""
        val newWhsLocalHostName = localHostInput?.text?.toString() ?: ""
        val client = WebServiceClient(object : WebServiceClient.ClientListener {
            override fun onError3(errorMessage: String) {
                // Callbacks can arrive after the screen is gone; returning early avoids touching a
                // missing activity or resources.
                if (isUnusable) return

                (activity as? MainBaseActivity)?.dismissProgress()
                (activity as? MainBaseActivity)?.showErrorMessage(
                        String.format(getString(R.string.connecting_to_whs_failed_with_details), errorMessage)
                )
            }

            override fun onCommandResult(
                    command: WebServiceClient.Command,
                    result: java.util.ArrayList<HashMap<String, String>>?,
                    connectionState: WebServiceClient.ConnectionState,
                    errorStr: String?
            ) {
                if (isUnusable) return

                // When the client gives no error text, a generic prompt string is shown instead.
                if (connectionState === WebServiceClient.ConnectionState.NOT_CONNECTED) {
                    val errorText = if (TextUtils.isEmpty(errorStr))
                        getString(R.string.error_connection_whs_failed_prompt_2)
                    else
                        errorStr

                    (activity as? MainBaseActivity)?.dismissProgress()
                    (activity as? MainBaseActivity)?.showErrorMessage(
                            String.format(
                                    getString(R.string.connecting_to_whs_failed_with_details),
                                    errorText
                            )
                    )
                } else {
                    // A missing version is accepted; only a reported version below the minimum is rejected
                    if (!(result?.get(0)?.get("version")?.let {
                                StatusClient.isVersionAtLeast(it, "2.1.1.0")
                            } ?: true)) {
                        (activity as? MainBaseActivity)?.dismissProgress()
                        (activity as? MainBaseActivity)?.showErrorMessage(
                                String.format(
                                        getString(R.string.connecting_to_whs_failed_with_details),
                                        getString(R.string.ask_upgrade_whs_text)
                                )
                        )
                        return
                    }

                    // Same rule as the version check: a missing product is accepted, and only a
                    // reported product outside the three listed names is rejected.
                    val product = result?.get(0)?.get("product")
                    if (product != null && !(product in listOf(
                                "My Movies for Windows",
                                "My Movies for Windows Home Server 2011",
                                "My Movies Home and Essentials Server Solution"
                        ))) {
                        (activity as? MainBaseActivity)?.dismissProgress()
                        (activity as? MainBaseActivity)?.showErrorMessage(
                                String.format(
                                        getString(R.string.connecting_to_whs_failed_with_details),
                                        getString(R.string.whs_invalid_product)
                                )
                        )
                        return
                    }

                    // Read before any write below, so currentWhsLocalHostName still holds the
                    // previous local host that scanRemoteBridges clears bridge players for.
                    val oldRemoteHost = AppSettings.getInstance().preferences.getString("whs_host", "") ?: ""
                    val currentWhsLocalHostName = AppSettings.getInstance().preferences.getString("whs_local_host", "") ?: ""

                    // Both addresses answered, so both names are stored and the bridge scan runs
                    // without asking.
                    if (connectionState === WebServiceClient.ConnectionState.CONNECTED) {
                        AppSettings.getInstance().preferences.edit()
                                .putString("whs_host", newWhsRemoteHostName)
                                .putString("whs_local_host", newWhsLocalHostName)
                                .commit()

                        scanRemoteBridges(this@WhsConnectionFragment, newWhsLocalHostName, currentWhsLocalHostName)
                    } else if (connectionState === WebServiceClient.ConnectionState.LOCAL_ONLY) {
                        // No remote name was typed, so both are saved without asking; the empty
                        // remote name is stored and clears any previous one.
                        if (TextUtils.isEmpty(newWhsRemoteHostName)) {
                            AppSettings.getInstance().preferences.edit()
                                    .putString("whs_local_host", newWhsLocalHostName)
                                    .putString("whs_host", newWhsRemoteHostName)
                                    .commit()

                            scanRemoteBridges(this@WhsConnectionFragment, newWhsLocalHostName, currentWhsLocalHostName)
                        } else {
                            (activity as? MainBaseActivity)?.dismissProgress()
                            // If no remote host is stored yet, Yes saves both typed names,
                            // including the remote one that did not answer. If a remote host is
                            // stored, Yes saves only the local name and keeps the stored remote
                            // host. No saves nothing and leaves the screen open.
                            if (TextUtils.isEmpty(oldRemoteHost)) {
                                AlertDialog.Builder(activity)
                                        .setMessage(R.string.internal_only_confirmation)
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes)
                                        ) { _, _ ->
                                            AppSettings.getInstance().preferences.edit()
                                                    .putString("whs_local_host", newWhsLocalHostName)
                                                    .putString("whs_host", newWhsRemoteHostName)
                                                    .commit()

                                            scanRemoteBridges(this@WhsConnectionFragment, newWhsLocalHostName, currentWhsLocalHostName)
                                        }
                                        .setNegativeButton(getString(R.string.no), null)
                                        .create()
                                        .show()
                            } else {
                                AlertDialog.Builder(activity)
                                        .setMessage(R.string.internal_only_leave_external_confirmation)
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes)
                                        ) { _, _ ->
                                            AppSettings.getInstance().preferences.edit()
                                                    .putString("whs_local_host", newWhsLocalHostName)
                                                    .commit()

                                            scanRemoteBridges(this@WhsConnectionFragment, newWhsLocalHostName, currentWhsLocalHostName)
                                        }
                                        .setNegativeButton(getString(R.string.no), null)
                                        .create()
                                        .show()
                            }
                        }
                    } else if (connectionState === WebServiceClient.ConnectionState.EXTERNAL_ONLY) {
                        (activity as? MainBaseActivity)?.dismissProgress()
                        // No local name was typed, so both names are saved and the screen closes
                        // without a bridge scan, since bridges are only looked for on the local
                        // host.
                        if (TextUtils.isEmpty(newWhsLocalHostName)) {
                            AppSettings.getInstance().preferences.edit()
                                    .putString("whs_host", newWhsRemoteHostName)
                                    .putString("whs_local_host", newWhsLocalHostName)
                                    .commit()

                            (activity as? MainBaseActivity)?.refreshDrawer()
                            (activity as? MainBaseActivity)?.popBackIfNotCollection(this@WhsConnectionFragment)
                        } else {
                            // If no local host is stored, Yes saves both names, including the
                            // local one that did not answer. Otherwise Yes saves only the remote
                            // name and keeps the stored local host. These paths close the screen
                            // without scanning for bridges, and No saves nothing.
                            if (TextUtils.isEmpty(currentWhsLocalHostName)) {
                                AlertDialog.Builder(activity)
                                        .setMessage(R.string.external_only_confirmation)
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes)
                                        ) { _, _ ->
                                            AppSettings.getInstance().preferences.edit()
                                                    .putString("whs_host", newWhsRemoteHostName)
                                                    .putString("whs_local_host", newWhsLocalHostName)
                                                    .commit()

                                            (activity as? MainBaseActivity)?.refreshDrawer()
                                            (activity as? MainBaseActivity)?.popBackIfNotCollection(this@WhsConnectionFragment)
                                        }
                                        .setNegativeButton(getString(R.string.no), null)
                                        .create()
                                        .show()
                            } else {
                                AlertDialog.Builder(activity)
                                        .setMessage(R.string.external_only_leave_internal_confirmation)
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes)
                                        ) { _, _ ->
                                            AppSettings.getInstance().preferences.edit()
                                                    .putString("whs_host", newWhsRemoteHostName)
                                                    .commit()

                                            (activity as? MainBaseActivity)?.refreshDrawer()
                                            (activity as? MainBaseActivity)?.popBackIfNotCollection(this@WhsConnectionFragment)
                                        }
                                        .setNegativeButton(getString(R.string.no), null)
                                        .create()
                                        .show()
                            }
                        }
                    } else {
                        (activity as? MainBaseActivity)?.dismissProgress()
                    }
                }
            }
        })
        // The outcome of this call is handled only in the listener above.
        client.ping(newWhsLocalHostName, newWhsRemoteHostName)
    }

    /**
     * Takes the fragment explicitly so the nested listener can reach its activity, context and
     * strings. Old players at currentWhsLocalHostName are removed before the scan and are not
     * restored. If the user declines or nothing is found, they stay removed, and new players are
     * added only for rows the scan returns.
     */
    private fun scanRemoteBridges(fragment: WhsConnectionFragment, newWhsLocalHostName: String, currentWhsLocalHostName: String) {
        (fragment.activity as? MainBaseActivity)?.showProgressMessage(
                fragment.context?.getString(R.string.scanning_remote_bridge_devices)
        )
        // Drop bridge players registered under the previous local server address
        ServerManager.getInstance().removeDuneBridgePlayersByIp(currentWhsLocalHostName + ":51414")
        val client = StatusClient(object : StatusClient.ResultListener {
            override fun onResults(result: ArrayList<HashMap<String, String>>?) {
                // Checks the enclosing fragment's isUnusable; scanRemoteBridges is only called
                // with this fragment, so this matches the check in onError.
                if (isUnusable) return

                (fragment.activity as? MainBaseActivity)?.dismissProgress()
                // A null or empty result leads to the "no devices found" dialog instead.
                if (result != null && result.size > 0) {
                    // The message depends on "key_remote_enable" in defaultPreferences. If it is
                    // already true, the plain add prompt is shown; otherwise the prompt also asks
                    // to enable it. Yes sets it to true in either case before adding players.
                    AlertDialog.Builder(fragment.activity)
                            .setTitle(R.string.add_bridge)
                            .setMessage(
                                    if (AppSettings.getInstance().defaultPreferences.getBoolean(
                                                    "key_remote_enable",
                                                    false
                                            )
                                    )
                                        R.string.add_bridge_whs
                                    else
                                        R.string.enable_remote_add_bridge_whs
                            )
                            .setCancelable(false)
                            .setPositiveButton(fragment.getString(R.string.yes)
                            ) { _, _ ->
                                AppSettings.getInstance().defaultPreferences.edit()
                                        .putBoolean("key_remote_enable", true)
                                        .commit()

                                // One player is created per returned row, each using the new local
                                // host plus ":51414" and the row's "Name" and "Type" values; for
                                // example, two rows give two players at the same host.
                                for (found in result) {
                                    val bridge = BridgeDevice()
                                    bridge.setHost(newWhsLocalHostName + ":51414")
                                    bridge.setName(found["Name"])
                                    bridge.setDeviceType(found["Type"])

                                    ServerManager.getInstance().addDuneBridgePlayer(bridge)
                                }
                            }
                            .setNegativeButton(fragment.getString(R.string.no), null)
                            .setOnDismissListener { _ ->
                                (fragment.activity as? MainBaseActivity)?.refreshDrawer()
                                (fragment.activity as? MainBaseActivity)?.popBackIfNotCollection(fragment)
                            }
                            .create()
                            .show()
                } else {
                    // Like the add dialog, this one refreshes the drawer and pops the screen from
                    // its dismiss listener, so the screen closes however the dialog goes away.
                    AlertDialog.Builder(fragment.activity)
                            .setTitle(R.string.add_bridge)
                            .setMessage(R.string.no_remote_bridge_devices_found)
                            .setCancelable(true)
                            .setPositiveButton(fragment.getString(R.string.ok), null)
                            .setOnDismissListener { _ ->
                                (fragment.activity as? MainBaseActivity)?.refreshDrawer()
                                (fragment.activity as? MainBaseActivity)?.popBackIfNotCollection(fragment)
                            }
                            .create()
                            .show()
                }
            }

            // A failed scan still ends the flow: the host names are already saved, so after the
            // error the drawer is refreshed and the screen popped.
            override fun onError(errorStr: String, command: String) {
                if (fragment.isUnusable) return

                (fragment.activity as? MainBaseActivity)?.dismissProgress()
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(
                        String.format(
                                fragment.getString(R.string.scanning_remote_bridge_devices_failed_with_details),
                                errorStr
                        )
                )
                (fragment.activity as? MainBaseActivity)?.refreshDrawer()
                (fragment.activity as? MainBaseActivity)?.popBackIfNotCollection(fragment)
            }
        })
        // The request names the new local host and port 51414 as strings, and the reply rows
        // arrive in onResults.
        val params = HashMap<String, String>()
        params["command"] = "listremotebridgedevices"
        params["ip"] = newWhsLocalHostName
        params["port"] = "51414"
        client.requestAsync(params)
    }
}
