/*
 * Lets the user enter a new player server's name, IP address, type and optional wake-on-LAN
 * details, and confirms that the server answers a ping before the details are handed back.
 * onCreatePreferences loads the preference XML, and setupPreferences wires the validators, resets
 * every field and hides the MAC and timeout rows until wake-on-LAN is switched on. The Add menu
 * item runs validateAndConnect; that calls pingServer, which rejects a host already listed, and
 * sendPing then starts an asynchronous StatusClient request. onResults checks the reply's product
 * and version, fills resultBundle for getExtraArgs, and pops back. Keeping the type checkboxes
 * exclusive relies on a SharedPreferences listener that is registered only between onResume and
 * onPause.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.api.StatusClient;
import app.core.ServerManager;
import app.core.ServerManager.WmcPlayerType;
import app.settings.AddPlayerBaseFragment;
import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.xbmc.android.util.WakeOnLan;

public class AddWmcPlayerSettingsFragment extends AddPlayerBaseFragment implements
        StatusClient.ResultListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Timeout text written into the timeout field each time setupPreferences resets the form.
     */
    private final String DefaultTimeout = "120";
    /**
     * Held in a field because this row is removed from and re-added to the wake-on-LAN category,
     * and findPreference cannot reach it while it is detached.
     */
    private Preference macAddressPreference = null;
    private Preference timeoutPreference = null;

    /**
     * Stays null until a ping reply passes the product and version checks; getExtraArgs returns it
     * unchanged.
     */
    private Bundle resultBundle = null;

    public AddWmcPlayerSettingsFragment() {
    }

    /**
     * Returning true marks the Add item's click as handled.
     */
    private class MenuClickListener implements MenuItem.OnMenuItemClickListener {


        @Override
        public boolean onMenuItemClick(MenuItem item) {
            validateAndConnect();
            return true;
        }

    }

    /**
     * Checks run in a fixed order: name not empty, IP valid, MAC parseable (only when wake-on-LAN
     * is on in SharedPreferences), then a type selected. The first failure shows a message and
     * stops, and only a form that passes every check reaches pingServer.
     */
    private void validateAndConnect() {

        String displayName = ((EditTextPreference) findPreference("WmcPlayerServerName")).getText();
        String ip = ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText();
        boolean wakeOnLan = ((CheckBoxPreferenceWithSummary) findPreference(
                "WmcPlayerWakeOnLanEnabled")).isCheckedInPreferences();

        if (displayName.length() <= 0) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_server_name, R.string.ok);
            return;
        }

        if (!isValidIp(ip)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
            return;
        }

        if (wakeOnLan) {
            try {
                // The returned bytes are discarded; only whether parsing throws matters, and any
                // exception counts as an invalid MAC.
                WakeOnLan.getMacBytes(((EditTextPreference) findPreference(
                        "WmcPlayerWakeOnLanMacAddress")).getText());
            } catch (Exception e) {
                DialogHelper.showMessageDialog(
                        getActivity(),
                        R.string.not_valid_mac_address,
                        R.string.ok);
                return;
            }
        }

        WmcPlayerType type = selectedServerType();
        // When no type is checked the method returns without showing any message.
        if (type == WmcPlayerType.UNDEFINED) return;

        pingServer(ip, type);
    }

    /**
     * Must run after the XML is loaded, because every lookup below uses keys from it. It also
     * clears the name, IP and MAC, sets the timeout to DefaultTimeout, unchecks wake-on-LAN and
     * detaches the MAC and timeout rows, so the form always opens empty with those rows hidden.
     */
    private void setupPreferences() {
        ArrayList<String> typeKeys = WmcPlayerType.getAllTypeKeys();
        ((CheckBoxPreferenceWithSummary) findPreference(typeKeys.get(0))).setCheckedInPreferences(true);

        // From the second key on, each title gets its list index appended (at index 2, "Player"
        // becomes "Player 2") and its box is cleared, so the first type starts out as the only one
        // selected.
        for (int i = 1; i < typeKeys.size(); i++) {
            findPreference(typeKeys.get(
                    i)).setTitle(
                            findPreference(typeKeys.get(i)).getTitle() + " " + i);
            ((CheckBoxPreferenceWithSummary) findPreference(typeKeys.get(
                    i))).setCheckedInPreferences(false);
        }

        macAddressPreference = findPreference("WmcPlayerWakeOnLanMacAddress");
        timeoutPreference = findPreference("WmcPlayerWakeOnLanTimeout");
        ((CheckBoxPreferenceWithSummary) findPreference("WmcPlayerWakeOnLanEnabled")).setOnToggleListener(
                new CheckBoxPreferenceWithSummary.OnToggleListener() {
                    // Called from the wake-on-LAN row click; attaching or detaching the two rows
                    // is what shows or hides the MAC and timeout fields.
                    public void onToggle(boolean checked) {
                        if (checked) {
                            ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).addPreference(
                                    macAddressPreference);
                            ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).addPreference(
                                    timeoutPreference);

                        } else {
                            ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(
                                    macAddressPreference);
                            ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(
                                    timeoutPreference);
                        }
                    }
                });

        // The summary shows the entered name, or the "required" text when the name is empty;
        // returning true always lets the value be saved.
        findPreference("WmcPlayerServerName").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String text = (String) newValue;
                if (TextUtils.isEmpty(text)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(text);
                }
                return true;
            }
        });

        InputFilter ipFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && !(source.charAt(i) == '.')) {
                        return "";
                    }
                }
                return null;
            }
        };

        // An empty IP is saved and shows the "required" summary; a non-empty, invalid IP shows a
        // dialog, and returning false keeps the old value.
        findPreference("WmcPlayerServerIp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String text = (String) newValue;
                if (TextUtils.isEmpty(text)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    if (!isValidIp(text)) {
                        DialogHelper.showMessageDialog(
                                getActivity(),
                                R.string.not_valid_ip,
                                R.string.ok);
                        return false;
                    }
                    preference.setSummary(text);
                }
                return true;
            }
        });

        // Same pattern as the IP check, but validity here means WakeOnLan.getMacBytes parses the
        // text without throwing.
        findPreference("WmcPlayerWakeOnLanMacAddress").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String text = (String) newValue;
                if (TextUtils.isEmpty(text)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    try {
                        WakeOnLan.getMacBytes(text);
                    } catch (Exception e) {
                        DialogHelper.showMessageDialog(
                                getActivity(),
                                R.string.not_valid_mac_address,
                                R.string.ok);
                        return false;
                    }
                    preference.setSummary(text);
                }
                return true;
            }
        });

        // Checks only the inserted chunk: if any character is not a digit, returning "" drops the
        // whole chunk, while null keeps the input as typed. Pasting "12a" inserts nothing; typing
        // "5" is kept.
        final InputFilter timeoutFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        ((EditTextPreference) timeoutPreference).setOnBindEditTextListener(
                new EditTextPreference.OnBindEditTextListener() {
                    // Set on the dialog's edit box each time it is bound, so the filter applies
                    // every time the timeout is edited.
                    @Override
                    public void onBindEditText(EditText editText) {
                        editText.setFilters(new InputFilter[] { timeoutFilter });
                    }
                });

        // Empty or non-digit text is refused silently, which leaves the previous timeout in place.
        findPreference("WmcPlayerWakeOnLanTimeout").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String text = (String) newValue;
                if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
                    return false;
                } else {
                    preference.setSummary(text);
                }
                return true;
            }
        });

        ((EditTextPreference) findPreference("WmcPlayerServerName")).setText("");
        ((EditTextPreference) findPreference("WmcPlayerServerIp")).setText("");
        ((CheckBoxPreferenceWithSummary) findPreference(
                "WmcPlayerWakeOnLanEnabled")).setCheckedInPreferences(false);
        ((EditTextPreference) macAddressPreference).setText("");
        ((EditTextPreference) timeoutPreference).setText(DefaultTimeout);

        ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(macAddressPreference);
        ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(timeoutPreference);

    }

    /**
     * Asks ServerManager whether this IP and the type's port are not yet listed, and only if so
     * builds the ping command map.
     */
    private void pingServer(String ip, WmcPlayerType type) {

        boolean isUnique = ServerManager.getInstance().isNewServer(ip, type.getPort(), true, false);

        if (!isUnique) {
            // host (ip) already listed in servers
            DialogHelper.showMessageDialog(
                    getActivity(),
                    R.string.server_not_unique,
                    R.string.ok);
            return;
        }

        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("command", "ping");
        // HOST_PC is pinged on the fixed port 51414 rather than its own port, yet onResults stores
        // type.getPort() for every type.
        sendPing(ip, (type == WmcPlayerType.HOST_PC) ? 51414 : type.getPort(), requestData);
    }

    /**
     * Reads the stored booleans, not the widgets, and returns the type of the first key set to
     * true, or UNDEFINED when none is.
     */
    private WmcPlayerType selectedServerType() {
        ArrayList<String> keys = WmcPlayerType.getAllTypeKeys();
        for (int i = 0; i < keys.size(); i++) {
            if (((CheckBoxPreferenceWithSummary) findPreference(keys.get(i))).isCheckedInPreferences()) {
                return WmcPlayerType.fromTypeKey(keys.get(i));
            }
        }
        return WmcPlayerType.UNDEFINED;
    }

    /**
     * The port goes into the request as decimal text; the reply arrives later through onResults or
     * onError, both of which dismiss the wait message shown here.
     */
    private void sendPing(String ip, int port, HashMap<String, String> request) {
        request.put("ip", ip);
        request.put("port", String.valueOf(port));
        StatusClient client = new StatusClient(this);
        client.requestAsync(request);
        ((MainBaseActivity) getActivity()).showWaitMessage();
    }

    private boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * setHasOptionsMenu is what makes onPrepareOptionsMenu supply the Add item.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.add_wmc_player_settings);
        setupPreferences();
    }

    @Override
    public void onResults(ArrayList<HashMap<String, String>> results) {
        ((MainBaseActivity) getActivity()).dismissProgress();
        if (results != null && results.get(0).get("ping") != null) {
            String softwareId = results.get(0).get("product");
            if (!"My Movies for Windows".equals(softwareId) && !"My Movies for Windows Media Center".equals(
                    softwareId)) {
                DialogHelper.showMessageDialog(
                        getActivity(),
                        R.string.require_wmc,
                        R.string.ok);
                return;
            }
            String softwareVersion = results.get(0).get("version");
            if (!StatusClient.isVersionAtLeast(softwareVersion, "4.0.5.107")) {
                DialogHelper.showMessageDialog(getActivity(),
                        R.string.require_wmc_update,
                        R.string.ok);
                return;
            }

            final WmcPlayerType type = this.selectedServerType();
            // Read from the base checked state, which CheckBoxPreferenceWithSummary keeps in step
            // with the stored value.
            boolean wakeOnLan = (
                    (CheckBoxPreference) findPreference(
                            "WmcPlayerWakeOnLanEnabled")).isChecked();

            // Bundle keys are "name", "ip", "port", "mac address" and "wake after wol"; when
            // wake-on-LAN is off, the last two hold a single space.
            resultBundle = new Bundle();
            resultBundle.putString("name", ((EditTextPreference) findPreference("WmcPlayerServerName")).getText());
            resultBundle.putString("ip", ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText());
            resultBundle.putInt("port", type.getPort());
            resultBundle.putString("mac address",
                    (wakeOnLan) ? (((EditTextPreference) macAddressPreference)).getText().toString() : " ");
            resultBundle.putString("wake after wol",
                    (wakeOnLan) ? ((EditTextPreference) timeoutPreference).getText().toString() : " ");

            ((MainBaseActivity) getActivity()).popBackIfNotCollection(this);
        }
    }

    @Override
    public void onError(String basicErrorCode, String extendedErrorCode) {
        ((MainBaseActivity) getActivity()).dismissProgress();
        // Builds the dialog from the basic error code only.
        new ErrorDialog(getActivity(), basicErrorCode);
    }

    /**
     * Places the list view built by the base class inside the settings layout's container; if the
     * base returns null, the layout is returned without a list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.settings, container, false);
        final ViewGroup listContainer =
                (ViewGroup) root.findViewById(R.id.preferences_list_container);
        final View preferences = super.onCreateView(inflater, listContainer, savedInstanceState);
        if (preferences != null) {
            listContainer.addView(preferences);
        }
        return root;
    }

    /**
     * Pairs with onResume, so type exclusivity is enforced only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
    }

    /**
     * Clearing first leaves the Add action as the only item, always shown in the action bar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, R.id.action_bar_btn_done, 0,
                getActivity().getString(R.string.menu_Add)).setIcon(
                        ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new MenuClickListener()).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * When a type key turns true, every other type key is set false, so at most one type stays
     * selected. Those false writes fire this listener again but fail the getBoolean check, so the
     * updates do not loop.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        ArrayList<String> list = WmcPlayerType.getAllTypeKeys();
        if (list.contains(key) && prefs.getBoolean(key, false)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).equals(key)) {
                    ((CheckBoxPreferenceWithSummary) findPreference(list.get(i))).setCheckedInPreferences(false);
                }
            }

        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.ADD_WMC_PLAYER_SETTINGS;
    }

    /**
     * Null until a successful ping has filled the bundle.
     */
    @Override
    public Bundle getExtraArgs() {
        return resultBundle;
    }

    @Override
    public int getTitleResId() {
        return R.string.add_server;
    }

}
