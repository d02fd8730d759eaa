/*
 * Collects a player's name and IP, checks them locally, then sends one status command to that
 * address. Only a successful reply fills the result Bundle and leaves the screen. The three type
 * checkboxes act as one choice. Their change listener unchecks the others on screen, and a
 * shared-preference listener, registered only between onResume and onPause, writes false for the
 * other stored keys. In bridge mode the type group is hidden, the status command is wrapped for
 * the bridge, and the duplicate-IP check is skipped.
 */
package app.settings;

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

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;

import app.model.BridgeDevice;

import app.core.ServerManager;
import app.core.ServerManager.DunePlayerType;

import app.api.CommandSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

/**
 * Screen for adding a player by name, IP and one of three types. The player is added only after it
 * answers a "status" command, and the values are handed back through getExtraArgs(). For a player
 * behind the home server's remote bridge the IP is the home server's, the player is known there by
 * its name, and no type is chosen.
 */
public class AddDunePlayerFragment extends AddPlayerBaseFragment implements CommandSender.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One listener is shared by all three type checkboxes, so exactly one stays checked on screen.
     */
    private PlayerTypeListener playerTypeListener = new PlayerTypeListener();
    /**
     * Filled in setupPreferences in the order Full, Medium, Simple. getSelectedPlayerType passes
     * the list index of the checked box to DunePlayerType.fromId, so reordering these entries
     * changes which type is saved.
     */
    private ArrayList<Preference> playerTypePrefs = new ArrayList<Preference>();

    /**
     * Null until a status reply succeeds. getExtraArgs returns it, so a failed or abandoned
     * attempt hands back nothing.
     */
    private Bundle result = null;

    /**
     * Fixed per instance. It is read by getScreen, hostOf, requestStatus, validateAndAdd and
     * setupPreferences to switch between direct and bridge behaviour.
     */
    private final boolean bridge;

    /**
     * The no-argument form builds the screen for a player reached directly by its own IP.
     */
    public AddDunePlayerFragment() {
        this(false);
    }

    public AddDunePlayerFragment(boolean bridge) {
        this.bridge = bridge;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        // The two modes are routed as separate screens.
        return bridge ? FragmentRouter.Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS : FragmentRouter.Screen.ADD_DUNE_PLAYER_SETTINGS;
    }

    @Override
    public Bundle getExtraArgs() { return result; }
    
    @Override
    public int getTitleResId() {
        return R.string.add_player;
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        
        addPreferencesFromResource(R.xml.add_dune_player_settings);
        setupPreferences();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        
        ViewGroup preferenceRoot = view.findViewById(R.id.preferences_list_container);
        // The superclass builds the preference list, and it is nested inside this fragment's own
        // settings layout.
        View preferenceView = super.onCreateView(inflater, preferenceRoot, savedInstanceState);
        if (preferenceView != null) {
            preferenceRoot.addView(preferenceView);
        }
        
        return view;    
    }

    private class PlayerTypeListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Checking a type clears every other box, so the three behave like radio buttons.
            // Returning true accepts the new value.
            if ((Boolean)newValue) {
                for (int i = 0; i < playerTypePrefs.size(); i++) {
                    if (!playerTypePrefs.get(i).equals(preference)) {
                        ((CheckBoxPreference)playerTypePrefs.get(i)).setChecked(false);
                    }
                }
                return true;
            } else {
                // при сбросе выбора выдаем ошибку. элемент все-равно остается выбранным.
                return false;
            }
        }
    }

    private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            validateAndAdd();
            return true;
        }
    }

    private void setupPreferences() {

        // These keys must exist in the XML as CheckBoxPreferenceWithSummary, because
        // getSelectedPlayerType casts them to that class.
        playerTypePrefs.add(findPreference("DunePlayerTypeFull"));
        playerTypePrefs.add(findPreference("DunePlayerTypeMedium"));
        playerTypePrefs.add(findPreference("DunePlayerTypeSimple"));

        // Every box is cleared before one is checked, so stored values from an earlier visit
        // cannot leave two types checked.
        for (int i = 0; i< playerTypePrefs.size(); i++) {
            playerTypePrefs.get(i).setOnPreferenceChangeListener(playerTypeListener);
            ((CheckBoxPreference)playerTypePrefs.get(i)).setChecked(false);
        }
        // по умолчанию выбираем полную версию
        ((CheckBoxPreference)playerTypePrefs.get(0)).setChecked(true);

        findPreference("DunePlayerServerName").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String displayedText;
                // An empty name is accepted, but the summary then shows the required-field text.
                if (TextUtils.isEmpty((String)newValue)) {
                    displayedText = getActivity().getString(R.string.required);
                } else {
                    displayedText = (String)newValue;
                }
                preference.setSummary(displayedText);
                return true;
            }
        });

        InputFilter ipFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') return "";
                }
                return null;
            }
        };

        findPreference("DunePlayerServerIp").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String displayedText;
                if (TextUtils.isEmpty((String)newValue)) {
                    displayedText = getActivity().getString(R.string.required);
                } else {
                    // Returning false rejects an invalid IP, so the previous value and summary
                    // stay in place.
                    if (!isValidIp((String)newValue)) {
                        DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
                        return false;
                    }
                    displayedText = (String)newValue;
                }
                preference.setSummary(displayedText);
                return true;
            }
        });

        ((EditTextPreference)findPreference("DunePlayerServerName")).setText("");
        ((EditTextPreference)findPreference("DunePlayerServerIp")).setText("");
        // A bridge player needs no type, but the hidden checkboxes keep their checked state, so
        // onRequestFinished still stores one.
        findPreference("DunePlayerType").setVisible(!bridge);
    }

    @Override
    public void onRequestFailed(CommandSender.Request request, String error) {
        ((MainBaseActivity)getActivity()).dismissProgress();
        // A null error only closes the progress. The result stays null and the screen stays open
        // for another try.
        if (error != null) new ErrorDialog(getActivity(), error);
    }

    @Override
    public void onRequestFinished(CommandSender.Request request) {
        ((MainBaseActivity)getActivity()).dismissProgress();
        // The type is read from the checkboxes when the reply arrives, not when the request was
        // sent.
        DunePlayerType type = getSelectedPlayerType();
        Bundle result = new Bundle();
        result.putString("name", ((EditTextPreference)findPreference("DunePlayerServerName")).getText());
        result.putString("ip", hostOf(((EditTextPreference)findPreference("DunePlayerServerIp")).getText()));
        result.putString("type", type.getType());
        // Assigned before leaving the screen, so getExtraArgs already returns it at that point.
        this.result = result;
        ((MainBaseActivity)getActivity()).popBackIfNotCollection(this);
    }

    /**
     * The bridge is the home server's web service on port 51414.
     */
    private String hostOf(String ip) {
        // A direct player is addressed by its bare IP.
        return bridge ? ip + ":51414" : ip;
    }

    private void requestStatus(String ip, String name) {
        ((MainBaseActivity)getActivity()).showWaitMessage();
        // добавляемый плейер пока не входит в serverManager. поэтому обращаемся напрямую, а не через него.
        HashMap<String, String> query = new HashMap<String, String>(1);
        // A single {"cmd": "status"} request, wrapped for the bridge and addressed by the player's
        // name there. The answer comes back through onRequestFinished or onRequestFailed.
        if (bridge) {
            query.put("command", "sendremotebridgedevicecommand");
            query.put("commandstring", "cmd=status");
            query.put("device", name);
        } else {
            query.put("cmd", "status");
        }
        // A new sender is made for each attempt, with this fragment as listener. Its host is the
        // same address that onRequestFinished later stores.
        CommandSender sender = new CommandSender(this);
        sender.setHost(hostOf(ip));
        sender.enqueue(query);
    }

    private DunePlayerType getSelectedPlayerType() {
        // Returns the type for the index of the first checked box. If none is checked, it falls
        // back to index 0.
        for (int i = 0; i< playerTypePrefs.size(); i++) {
            if (((CheckBoxPreferenceWithSummary)playerTypePrefs.get(i)).isChecked()) {
                return DunePlayerType.fromId(i);
            }
        }
        // возвращаем полное управление в качестве умолчального
        return DunePlayerType.fromId(0);
    }

    /**
     * Compares the raw IP with each stored Dune player's IP as exact strings. An empty IP never
     * counts as a duplicate.
     */
    private boolean hasPlayerWithIp(String ip) {
        if (TextUtils.isEmpty(ip)) return false;

        List<BridgeDevice> players = ServerManager.getInstance().getDunePlayers();
        for (BridgeDevice player : players) {
            if (player.getIp().equals(ip)) return true;
        }
        return false;
    }

    private boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) return false;
        Pattern pattern = Patterns.IP_ADDRESS;
        return pattern.matcher(ip).matches();
    }
    
    private void validateAndAdd() {
        String deviceName = ((EditTextPreference) findPreference("DunePlayerServerName")).getText();
        String deviceIp = ((EditTextPreference) findPreference("DunePlayerServerIp")).getText();

        // Checks run in the order name, IP, duplicate. The first failure shows its message and
        // returns, and the status request is sent only when all three pass.
        if ("".equals(deviceName)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
            return;
        }

        if (!isValidIp(deviceIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
            return;
        }

        // Many players may stand behind one bridge, so only direct players are told apart by IP.
        if (!bridge && hasPlayerWithIp(deviceIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
            return;
        }
        requestStatus(deviceIp, deviceName);
    }
        
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps a single Done item each time the menu is prepared. Its click runs
        // validateAndAdd.
        menu.clear();
        MenuItem item = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add));
        item.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        item.setOnMenuItemClickListener(new MenuClickListener());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so stored-value changes are handled only while
        // the screen is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ArrayList<String> checkBoxKeys = DunePlayerType.getAllTypeKeys();
        // Acts only when a type key was just stored as true. It then writes false for every other
        // type key, so the stored values match the single choice on screen.
        if (checkBoxKeys.contains(key) && sharedPreferences.getBoolean(key, false)) {
            for (int i = 0; i < checkBoxKeys.size(); i++) {
                if (!checkBoxKeys.get(i).equals(key)){
                    ((CheckBoxPreferenceWithSummary)findPreference(checkBoxKeys.get(i))).setCheckedInPreferences(false);
                }
            }
        }
    }
}
