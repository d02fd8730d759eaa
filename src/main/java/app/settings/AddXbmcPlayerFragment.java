/*
 * Collects a name, IP and port, validates them and pings the address through ControlManager. A
 * "pong" reply stores the name, ip:port and any credentials in a Bundle and leaves the screen. An
 * HTTP 401 error opens a credentials dialog whose OK retries the same address with the entered
 * username and password, while other errors show a connection message. Building the preferences
 * also proposes a free default name and creates the ControlManager that connectServer later relies
 * on.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.model.BridgeDevice;

import app.core.ServerManager;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

/**
 * Screen for adding a player through ControlManager. The candidate is briefly installed as
 * ServerManager.sharedPlayer so it can be pinged, and the earlier shared player is put back on any
 * reply and on error.
 */
public class AddXbmcPlayerFragment extends AddPlayerBaseFragment implements INotifiableController {

    /**
     * Preset into the port field. validateAndAdd appends the port to the IP as ip:port.
     */
    private final String defaultPort = "8080";

    private Bundle result = null;

    /**
     * Both start empty and are set only from the credentials dialog. They go into each candidate
     * device and into the result.
     */
    private String username = "", password = "";
    /**
     * Set in validateAndAdd. After validation serverIp holds ip:port, and the credentials retry
     * reuses it as it is.
     */
    private String serverName = "", serverIp = "";

    /**
     * Saved in connectServer and restored in onError and after any reply to the ping.
     */
    private BridgeDevice previousServer = null;
    /**
     * Null until suggestServerName runs from onCreatePreferences. connectServer calls ping on it,
     * so that step must come first.
     */
    private ControlManager controlManager = null;

    /**
     * Bound to the looper of the thread that creates the fragment. runOnUI posts work to it.
     */
    private Handler handler = new Handler();

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.ADD_XBMC_PLAYER_SETTINGS;
    }

    @Override
    public Bundle getExtraArgs() {
        return result;
    }

    @Override
    public int getTitleResId() {
        return R.string.add_player;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        
        addPreferencesFromResource(R.xml.add_xbmc_player_settings);
        setupPreferences();
        suggestServerName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        
        ViewGroup preferenceRoot = view.findViewById(R.id.preferences_list_container);
        View preferenceView = super.onCreateView(inflater, preferenceRoot, savedInstanceState);
        if (preferenceView != null) {
            preferenceRoot.addView(preferenceView);
        }
        
        return view;    
    }

    @Override
    public void onError(final Exception e) {
        // A 401 whose message is exactly "401" asks for credentials instead of failing. Any other
        // exception shows the generic connection error.
        if (e instanceof HttpException && "401".equals(e.getMessage())) {
            showCredentialsDialog();
        } else {
            new ErrorDialog(getActivity(), getString(R.string.error_connection_xbmc_failed_prompt));
        }
        // The earlier player is restored before the dialog's OK can run. A retry through
        // connectServer therefore saves the right previous player again.
        ServerManager.sharedPlayer = previousServer;
        ClientFactory.resetClient(previousServer);
        ((MainBaseActivity)getActivity()).dismissProgress();
    }

    @Override
    public void onMessage(final String message) {
    }

    @Override
    public void runOnUI(Runnable runnable) {
        handler.post(runnable);
    }

    private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            validateAndAdd();
            return true;
        }
    }

    /**
     * run reads the reply from DataResponse's value field. Any reply other than "pong" only closes
     * the progress and leaves the screen open.
     */
    private DataResponse<String> pingCallback = new DataResponse<String>() {
        @Override
        public void run() {
            // Only "pong" counts as success. The earlier player is restored on any reply, as in
            // onError, and the result also carries the credentials.
            MainBaseActivity activity = (MainBaseActivity) getActivity();
            ServerManager.sharedPlayer = previousServer;
            ClientFactory.resetClient(previousServer);
            if ("pong".equals(value)) {
                result = new Bundle();
                result.putString("name", serverName);
                result.putString("ip", serverIp);
                result.putString("username", username);
                result.putString("password", password);
                activity.popBackIfNotCollection(AddXbmcPlayerFragment.this);
            }
            activity.dismissProgress();
        }
    };

    private void showCredentialsDialog() {
        // The fields are prefilled with the last entered credentials. OK stores them and
        // reconnects to the same serverIp and serverName, while dismissing the dialog ends the
        // attempt.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.xbmc_credentials, null);
        final EditText usernameField = view.findViewById(R.id.username);
        final EditText passwordField = view.findViewById(R.id.password);
        usernameField.setText(username);
        passwordField.setText(password);
        dialog.setTitle(R.string.xbmc);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                connectServer(serverIp, serverName);
            }
        });
        dialog.create().show();
    }

    private void setupPreferences() {

        // An empty name is accepted, but the summary then shows the required-field text.
        findPreference("XbmcPlayerServerName").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String displayedText;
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

        findPreference("XbmcPlayerServerIp").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String displayedText;
                if (TextUtils.isEmpty((String)newValue)) {
                    displayedText = getActivity().getString(R.string.required);
                } else {
                    // Returning false rejects an invalid IP, so the previous value and summary
                    // stay.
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

        InputFilter portFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) return "";
                }
                return null;
            }
        };

        // The port listener only updates the summary. Digits and emptiness are checked later in
        // validateAndAdd.
        findPreference("XbmcPlayerServerPort").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String displayedText;
                if (TextUtils.isEmpty((String)newValue)) {
                    displayedText = getActivity().getString(R.string.required);
                } else {
                    displayedText = (String)newValue;
                }
                preference.setSummary(displayedText);
                return true;
            }
        });

        ((EditTextPreference)findPreference("XbmcPlayerServerName")).setText("");
        ((EditTextPreference)findPreference("XbmcPlayerServerIp")).setText("");
        ((EditTextPreference)findPreference("XbmcPlayerServerPort")).setText(defaultPort);
    }

    private void connectServer(String ip, String name) {
        ((MainBaseActivity)getActivity()).showWaitMessage();

        // The candidate carries the current credentials, so a retry after a 401 sends the newly
        // entered ones.
        BridgeDevice server = new BridgeDevice();

        server.setIp(ip);
        server.setName(name);
        server.setUsername(username);
        server.setPassword(password);

        // The current shared player must be saved before it is replaced, because onError and
        // pingCallback put it back.
        previousServer = ServerManager.sharedPlayer;

        ServerManager.sharedPlayer = server;
        // The client is reset to the candidate so the ping goes to its address.
        ClientFactory.resetClient(server);

        // The ping is asynchronous: the outcome arrives in pingCallback or onError.
        controlManager.ping(pingCallback, getActivity());

    }

    private void suggestServerName() {
        controlManager = ManagerFactory.getControlManager(this);
        String name = getString(R.string.media_center);
        List<BridgeDevice> players = ServerManager.getInstance().getXbmcPlayers();

        // Tries numbered names from 1 upward and takes the first one no XBMC player already uses.
        // For example, with "<name> 1" and "<name> 2" taken it picks "<name> 3". The loop ends
        // because the player list is finite.
        for (int i = 1; ; i++) {
            boolean duplicate = false;
            String possibleName = name + " " + i;
            for (BridgeDevice player : players) {
                if (player.getName().equals(possibleName)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            ((EditTextPreference)findPreference("XbmcPlayerServerName")).setText(possibleName);
            ((EditTextPreference)findPreference("XbmcPlayerServerName")).setSummary(possibleName);
            break;
        }

    }

    private boolean hasServerWithAddress(String address) {
        if (TextUtils.isEmpty(address)) return false;

        List<BridgeDevice> players = ServerManager.getInstance().getXbmcPlayers();
        for (BridgeDevice player : players) {
            if (player.getIp().equals(address)) return true;
        }
        return false;
    }

    private boolean isValidIp(String ip) {
        // Only a bare IPv4 address passes, because the port is kept in its own field.
        if (TextUtils.isEmpty(ip)) return false;
        Pattern pattern = Patterns.IP_ADDRESS;
        return pattern.matcher(ip).matches();
    }

    private void validateAndAdd() {
        // Both fields are re-read on each attempt, so the port appended below never stacks up
        // across retries.
        serverName = ((EditTextPreference)findPreference("XbmcPlayerServerName")).getText();
        serverIp = ((EditTextPreference)findPreference("XbmcPlayerServerIp")).getText();
        String port = ((EditTextPreference)findPreference("XbmcPlayerServerPort")).getText();

        if (TextUtils.isEmpty(serverName)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
            return;
        }

        if (!isValidIp(serverIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
            return;
        }

        // Runs before the empty-port check. An empty port makes the key "ip:", which matches no
        // stored address, and the port check then rejects it.
        if (hasServerWithAddress(port != null ? serverIp + ":" + port : serverIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
            return;
        }

        if (port != null) {
            if (TextUtils.isEmpty(port)) {
                DialogHelper.showMessageDialog(getActivity(), R.string.empty_port, R.string.ok);
                return;
            }
            serverIp = serverIp + ":" + port;
        }

        connectServer(serverIp, serverName);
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
}
