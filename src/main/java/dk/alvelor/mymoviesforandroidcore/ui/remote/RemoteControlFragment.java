package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.preference.PreferenceManager;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlConnection.ConnectionState;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlDirectionButton.Direction;

import app.model.MediaSource;
import app.model.MediaSource.SourceType;
import app.model.BridgeDevice;
import app.model.WmcPlayer;

import app.core.DateFormatter;
import app.core.ServerManager;
import app.core.ServerManager.DunePlayerType;

import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.FragmentRouter.Screen;
import app.util.PopupMenuView;
import app.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControlFragment extends BaseFragment implements OnTouchListener, RemoteControlConnection.RemoteControlListener {
	/**
	 * Distance in dp, scaled by m_density before use. At density 1.5 a swipe must cover more than
	 * 75 px.
	 */
	private final float TOUCH_THRESHOLD_PIXEL_VALUE = 50.0F;

	/**
	 * Constants for the key repeat implementation.
	 */
	private final short REMOTE_KEY_PRESS_REPEAT_DELAY = 500;

	private final short REMOTE_KEY_PRESS_REPEAT_INITIAL_DELAY = 300;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 * Runnables posted from the Timer threads below run there.
	 */
	private Handler m_uiHandler = new Handler();

	/**
	 * Progress dialog shown while connecting to WMC.
	 */
	private ProgressDialog m_connectingDialog = null;

	/**
	 * Overflow menu.
	 */
	private PopupMenuView m_overflowMenu = null;

	/**
	 * Empty view.
	 */
	private TextView m_emptyView = null;

	/**
	 * <code>LinearLayout</code> in the drop down list.
	 */
	private LinearLayout m_connectionStatusItem = null;

	/**
	 * Connection status text view.
	 */
	private TextView m_connectionStatusText = null;

	/**
	 * Menu item to show keyboard.
	 */
	private LinearLayout m_keyboardItem = null;

	/**
	 * Keyboard text view.
	 */
	private TextView m_keyboardText = null;

	/**
	 * <code>RelativeLayouts</code>s to hold remote control buttons.
	 */
	private RelativeLayout m_containerLayout = null;

	/**
	 * Currently selected target.
	 */
	MediaSource m_target = null;

	/**
	 * Manages the connection to the remote controlled device.
	 */
	RemoteControlConnection m_connection = null;

	/**
	 * <code>ViewFlipper</code> (collection of <code>View</code>s) containing the remote buttons.
	 */
	private ViewFlipper m_pageFlipper = null;

	/**
	 * <code>ImageViews</code> that hold the small dots (representing pages) at the bottom of the
	 * screen. These views provide information about which "page" is possible to page to when on
	 * another page.
	 */
	private ImageView m_pageMark1 = null;
	private ImageView m_pageMark2 = null;
	private ImageView m_pageMark3 = null;

	/**
	 * The view implementing the directional button in the D-pad.
	 */
	private RelativeLayout m_directionsButton = null;

	/**
	 * The four directional buttons making up the D-pad.
	 */
	private RemoteControlDirectionButton m_upButton = null;
	private RemoteControlDirectionButton m_rightButton = null;
	private RemoteControlDirectionButton m_downButton = null;
	private RemoteControlDirectionButton m_leftButton = null;

	/**
	 * Keeps track of if the custom buttons page has been loaded and inflated.
	 */
	private boolean m_customPageLoaded = false;

	/**
	 * If <code>true</code> the remote layout that is loaded is a layout from the compact group.
	 */
	private boolean m_isCompactLayout = false;

	/**
	 * Density of the screen, e.g. 1.5.
	 */
	private float m_density = 1.0f;

	/**
	 * Position (x coordinate) where the touch started (pressing the screen).
	 */
	private float m_touchStartX = 0.0f;

	/**
	 * Timer used to handle the key press delays.
	 */
	private Timer m_keyDelayTimer = null;

	/**
	 * Timer used to handle the key press repeat.
	 */
	private Timer m_keyRepeatTimer = null;

	/**
	 * Name of the currently pending key press.
	 */
	private String m_pendingKey = "";

	/**
	 * If <code>false</code> input on buttons/directions are disabled. Used together with
	 * <code>m_countdownTimer</code> to temporary lock user input.
	 */
	private boolean m_inputEnabled = true;

	/**
	 * The number of seconds left of the input lock countdown.
	 */
	private int m_countdownSeconds = 0;

	/**
	 * Timer used for countdown.
	 */
	private Timer m_countdownTimer = null;

	/**
	 * Dialog shown while user input is locked.
	 */
	private ProgressDialog m_limitDialog = null;

	/**
	 * List of HashMaps defining the full set of custom buttons.
	 */
	private ArrayList<HashMap<String, String>> m_customButtons = new ArrayList<HashMap<String, String>>();

	private boolean m_hasPlayerToSelect = false;
	private SourceType m_playerToSelectType = SourceType.UNDEFINED;
	private String m_playerToSelectName = "";
	private String m_playerToSelectIp = "";
	private int m_playerToSelectPort = 0;

	/**
	 * Progress dialog shown while suspending.
	 */
	private ProgressDialog m_suspendDialog = null;

	/**
	 * Timer used to check the status during suspend.
	 */
	private Timer m_suspendTimer = null;

	/**
	 * The number of seconds to wait for the target to suspend.
	 */
	private int m_suspendCountdown = 0;

	/**
	 * Inflates the remote layout and sets up the overflow menu.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		
		// inflate the empty layout
		view = inflater.inflate(R.layout.remote, container, false);

		m_containerLayout = (RelativeLayout)view.findViewById(R.id.remote_layout_container);
		m_emptyView = (TextView)view.findViewById(android.R.id.empty);

        setupOverflowMenu();

        return view;
	}

        @Override
        public void onPause() {
                super.onPause();

                // Detaching the listener stops state callbacks from reaching this fragment while
                // it is paused. onResume attaches it again.
                if (m_connection != null) {
                         m_connection.wakeServer();
                         m_connection.setListener(null);
                }
        }

    /**
     * Listener implementation for the overflow menu item.
     *
     */
    private class OverflowItemListener implements OnMenuItemClickListener {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                    // The keyboard item is refreshed just before the popup shows, so it matches
                    // the current connection state.
                    updateKeyboardItem();
                    m_overflowMenu.showAtTopEnd();
                    return true;
            }
    }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
                if (getActivity() == null) {
                        return;
                }

                // The menu is rebuilt on every prepare, so clearing it first keeps the overflow
                // item from being added twice.
                menu.clear();
                menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, getString(R.string.menu))
                            .setIcon(
                                            ThemeUtils.getThemeDrawable(getActivity(),
                                                            R.attr.ic_overflow_menu_drawable))
                                            .setOnMenuItemClickListener(new OverflowItemListener()).setShowAsAction(
                                                            MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

    /**
     * Sets up the "Overflow" menu component(s).
     */
    private void setupOverflowMenu() {
            OnClickListener dropDownMenuListener;
            m_overflowMenu = new PopupMenuView(getActivity());
    		View layout = m_overflowMenu.inflateContent(R.layout.drop_down_menu_remote_overflow, null);

            // Without the popup content, none of the menu items or their listeners are set up.
            if (layout == null) {
                    return;
            }

            m_connectionStatusItem = (LinearLayout)layout
                            .findViewById(R.id.menu_item_connection_status);
            m_connectionStatusText = (TextView)layout
                            .findViewById(R.id.menu_item_connection_status_text);

            m_keyboardItem = (LinearLayout)layout.findViewById(R.id.menu_item_show_keyboard);
            m_keyboardText = (TextView)layout.findViewById(R.id.menu_item_show_keyboard_text);

            dropDownMenuListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            switch (v.getId()) {
                            case R.id.menu_item_connection_status:
                                    showTargetChooser();
                                    break;

                            case R.id.menu_item_show_keyboard:
                                    openMouseKeyboard();
                                    break;
                            }

                            // The popup closes after either item is chosen.
                            m_overflowMenu.dismiss();
                    }
            };

            m_connectionStatusItem.setOnClickListener(dropDownMenuListener);
            m_keyboardItem.setOnClickListener(dropDownMenuListener);

            // The width follows the orientation at the time the menu is set up.
            int wantedWidth = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
            		MyMoviesApp.screenShortSide : MyMoviesApp.screenLongSide;

            // subtract the menu padding on both sides from the width
            wantedWidth -= (int)getResources().getDimension(R.dimen.overflow_menu_padding) * 2;

    		// The popup spans the screen minus the menu padding on both sides, for example 1080 -
    		// 2 * 16 = 1048 px.
    		m_overflowMenu.setPopupWidth(wantedWidth);
    }

	/**
	 * Selects and connects to a target if the remote is enabled in preferences; otherwise returns
	 * to the collection view.
	 */
	private void refreshTarget() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The remote stays off unless the preference was set. When it is off, the user is sent
		// back to the collection view.
		if (prefs.getBoolean("key_remote_enable", false)) {
			// m_hasPlayerToSelect is cleared after the first lookup, so only the first resume looks
			// up and connects to the player passed in the arguments. If it is not found, m_target
			// stays null and the general selection below runs.
			if (m_hasPlayerToSelect) {
				m_hasPlayerToSelect = false;
				m_containerLayout.removeAllViews();

				m_target = findTarget(
					m_playerToSelectType,
					m_playerToSelectName,
					m_playerToSelectIp,
					m_playerToSelectPort
				);

				if (m_target != null) {
					connectTo(m_target);
				}
			}

			// A new view (back from another screen) starts with an empty container.
			if (m_target != null && m_containerLayout.getChildCount() == 0) {
				connectTo(m_target);
			}

			if (m_target == null) {
				m_containerLayout.removeAllViews();
				final List<MediaSource> targets = ServerManager.getInstance().getAllServers();
				
				// A single known target is connected without asking. With several, the user
				// chooses. With none, the empty view is shown.
				if (targets.size() > 1) {
					m_emptyView.setVisibility(View.GONE);
					showTargetChooser();
				} else if (targets.size() == 1) {
					m_emptyView.setVisibility(View.GONE);
					m_target = targets.get(0);
					connectTo(m_target);
				} else {
					m_emptyView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			((MainBaseActivity)getActivity()).showFragment(FragmentRouter.Screen.COLLECTION_VIEW);
		}
	}

	/**
	 * Searches the known player lists for a target matching the specified arguments.
	 */
	private MediaSource findTarget(SourceType type, String name, String ip, int port) {
		MediaSource result = null;

		if (type == SourceType.WMC) {
			// Manual entries are searched before discovered ones, so a manual entry wins when both
			// match. WMC matches on ip and port, the other types on ip and name.
			for (WmcPlayer device : ServerManager.getInstance().getManualWmcServers()) {
				if (device.getIp().equals(ip) && device.getPort() == port) {
					return device;
				}
			}

			for (WmcPlayer device : ServerManager.getInstance().getDiscoveredWmcServers()) {
				if (device.getIp().equals(ip) && device.getPort() == port) {
					return device;
				}
			}
		} else if (type == SourceType.DUNE) {
			for (BridgeDevice device : ServerManager.getInstance().getDunePlayers()) {
				if (device.getIp().equals(ip) && device.getName().equals(name)) {
					return device;
				}
			}

			for (BridgeDevice device : ServerManager.getInstance().loadDuneBridgePlayers()) {
				if (device.getIp().equals(ip) && device.getName().equals(name)) {
					return device;
				}
			}
		} else if (type == SourceType.XBMC) {
			for (BridgeDevice device : ServerManager.getInstance().getXbmcPlayers()) {
				if (device.getIp().equals(ip) && device.getName().equals(name)) {
					return device;
				}
			}

			for (BridgeDevice device : ServerManager.getInstance().getDiscoveredXbmcPlayers()) {
				if (device.getIp().equals(ip) && device.getName().equals(name)) {
					return device;
				}
			}
		}

		return result;
	}

	/**
	 * Updates the view to match the current state of the specified <code>MyMoviesController</code>.
	 *
	 * @param myMoviesController <code>MyMoviesController</code> to show status for.
	 */
	private void updateWmcStatus(MyMoviesRemoteController myMoviesController,
			RemoteControlConnection.ConnectionState oldState, RemoteControlConnection.ConnectionState newState) {
		if (isUnusable()) {
			return;
		}

		try {
			// update layout
			WmcPlayer connection = (WmcPlayer)myMoviesController.getConnection();

			// Every state change closes the connecting dialog, and only WAITING_TO_ENABLED opens
			// it again. The dialog is therefore visible only in that state.
			if (m_connectingDialog != null) {
				m_connectingDialog.cancel();
				m_connectingDialog = null;
			}

			switch (newState) {
			case CONNECTED_AND_ENABLED:

				setButtonsEnabled(m_containerLayout, true);
				setDirectionsEnabled(true);
				break;

			case CONNECTED_BUT_DISABLED:

				ConnectionState waiting = ConnectionState.WAITING_TO_ENABLED;
				m_connectionStatusText.setText(getString(R.string.connected_to) + " " +
						connection.getName());

				// enable the power on/off & home buttons
				List<String> validKeys = new ArrayList<String>();
				// In this state only the buttons tagged "Home" and "Power" stay enabled.
				validKeys.add("Home");
				validKeys.add("Power");

				setButtonsEnabledByTag(m_containerLayout, validKeys);
				setDirectionsEnabled(false);
				break;

			case TRYING_TO_CONNECT:

				m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
						" " + connection.getName());

				setButtonsEnabled(m_containerLayout, false);
				setDirectionsEnabled(false);
				break;

			case DISCONNECTED_BUT_TRYING_TO_CONNECT:

				m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
						" " + connection.getName());

				setButtonsEnabled(m_containerLayout, false);
				setDirectionsEnabled(false);
				break;

			case WAITING_TO_ENABLED:

				if (m_connectingDialog == null) {
					m_connectingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.waiting_wmc_start), true, false);
					m_connectingDialog.setCanceledOnTouchOutside(false);
				}

				break;
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Updates the view to match the current state of the specified <code>DuneController</code>.
	 *
	 * @param bridgeController <code>DuneController</code> to show status for.
	 */
	private void updateDuneStatus(BridgeRemoteController bridgeController,
			RemoteControlConnection.ConnectionState oldState, RemoteControlConnection.ConnectionState newState) {
		BridgeDevice connection = (BridgeDevice)bridgeController.getConnection();

		// Without a device nothing is updated, not even the connecting dialog.
		if (connection == null) {
			return;
		}

		if (m_connectingDialog != null) {
			m_connectingDialog.cancel();
			m_connectingDialog = null;
		}

		// Whatever this switch enables is overridden after it when no network is available, which
		// disables every button and the D-pad.
		switch (newState) {
		case CONNECTED_AND_ENABLED:
			m_connectionStatusText.setText(getString(R.string.connected_to) + " " +
					connection.getName());
			m_connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));
			setButtonsEnabled(m_containerLayout, true);
			setDirectionsEnabled(true);
			break;

		case CONNECTED_BUT_DISABLED:

			m_connectionStatusText.setText(getString(R.string.connected_to) + " " +
					connection.getName());
			m_connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));

			// enable the power on/off button
			List<String> validKeys = new ArrayList<String>();
			// Only the button tagged with this code stays enabled. onDirectionChanged sends the
			// same code before suspending the player.
			validKeys.add("BC43BF00");

			setButtonsEnabledByTag(m_containerLayout, validKeys);
			setDirectionsEnabled(false);
			break;

		case TRYING_TO_CONNECT:

			m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
					" " + connection.getName());
			m_connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

			// enable the power on/off button
			validKeys = new ArrayList<String>();
			validKeys.add("BC43BF00");
			setButtonsEnabledByTag(m_containerLayout, validKeys);
			setDirectionsEnabled(false);
			break;

		case DISCONNECTED_BUT_TRYING_TO_CONNECT:

			m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
					" " + connection.getName());
			m_connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

			// enable the power on/off button
			validKeys = new ArrayList<String>();
			validKeys.add("BC43BF00");
			setButtonsEnabledByTag(m_containerLayout, validKeys);
			setDirectionsEnabled(false);
			break;

		case SERVER_SLEEPS:

			m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
					" " + connection.getName());
			m_connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

			// enable the power on/off button
			validKeys = new ArrayList<String>();
			validKeys.add("BC43BF00");
			setButtonsEnabledByTag(m_containerLayout, validKeys);
			setDirectionsEnabled(false);
			break;

		}

		// if no network connection is available disable all buttons
		if (!DateFormatter.isOnline(getActivity())) {
			// disable all buttons and directions
			setButtonsEnabledByTag(m_containerLayout, null);
			setDirectionsEnabled(false);
		}
	}

	/**
	 * Updates the view to match the current state of the specified <code>XBMCRemoteController</code>.
	 *
	 * @param xbmcController <code>XBMCController</code> to show status for.
	 */
	private void updateXbmcStatus(XbmcRemoteController xbmcController,
			RemoteControlConnection.ConnectionState oldState, RemoteControlConnection.ConnectionState newState) {
		BridgeDevice connection = (BridgeDevice)xbmcController.getConnection();

		if (m_connectingDialog != null) {
			m_connectingDialog.cancel();
			m_connectingDialog = null;
		}

		switch (newState) {
		case CONNECTED_AND_ENABLED:
			m_connectionStatusText.setText(getString(R.string.connected_to) + " " +
					connection.getName());
			setButtonsEnabled(m_containerLayout, true);
			setDirectionsEnabled(true);
			break;

		case TRYING_TO_CONNECT:
		case DISCONNECTED_BUT_TRYING_TO_CONNECT:
			m_connectionStatusText.setText(getString(R.string.not_connected_controlling) +
					" " + connection.getName());
			setButtonsEnabled(m_containerLayout, false);
			setDirectionsEnabled(false);
			break;
		}
	}

	/**
	 * Enables or disables all remote buttons of the view.
	 *
	 * @param enabled Set to <code>true</code> if you wish to enable the components; otherwise
	 * <code>false</code>.
	 */
	private void setButtonsEnabled(ViewGroup container, boolean enabled) {
		if (container == null) {
			return;
		}

		View tempView;

		for (int i = 0, count = container.getChildCount(); i < count; i++) {
			tempView = container.getChildAt(i);

			if (tempView instanceof RemoteControlButton) {
				// enabled/disable the button
				((RemoteControlButton)tempView).setEnabled(enabled);
			} else if (tempView instanceof ViewGroup){
				// recursively call this method for sub ViewGroups
				setButtonsEnabled((ViewGroup)tempView, enabled);
			}
		}
	}

	/**
	 * Disables the buttons that doesn't have one of the specified tags.
	 *
	 * @param container View container with the buttons to enable/disable.
	 * @param tags List of tags of the buttons to enable. All other buttons will be disabled.
	 */
	private void setButtonsEnabledByTag(ViewGroup container, List<String> tags) {
		if (container == null) {
			return;
		}

		View tempView;

		for (int i = 0, count = container.getChildCount(); i < count; i++) {
			tempView = container.getChildAt(i);

			if (tempView instanceof RemoteControlButton) {
				RemoteControlButton button = (RemoteControlButton)tempView;

				// A null list disables every button. A button whose tag is not in the list,
				// including an untagged one, is disabled.
				if (tags != null) {
					if (tags.contains((String)button.getTag())) {
						button.setEnabled(true);
					} else {
						button.setEnabled(false);
					}
				} else {
					button.setEnabled(false);
				}
			} else if (tempView instanceof ViewGroup){
				// recursively call this method for sub ViewGroups
				setButtonsEnabledByTag((ViewGroup)tempView, tags);
			}
		}
	}

	/**
	 * Finds all compatible views of the specified <code>ViewGroup</code> and sets this fragment as
	 * their <code>OnTouchListener</code>.
	 *
	 * @param container <code>ViewGroup</code>.
	 */
	private void setTouchListeners(ViewGroup container) {
		if (container == null) {
			return;
		}

		View tempView;

		for (int i = 0, count = container.getChildCount(); i < count; i++) {
			tempView = container.getChildAt(i);

			// Matching buttons are checked before the ViewGroup branch, so they get the listener
			// instead of being descended into.
			if (tempView instanceof RemoteControlButton) {
				tempView.setOnTouchListener(this);
			} else if (tempView instanceof Button) {
				tempView.setOnTouchListener(this);
			} else if (tempView instanceof ViewGroup){
				// recursively call this method for sub ViewGroups
				setTouchListeners((ViewGroup)tempView);
			}
		}
	}

	/**
	 * Used to enable or disable the D-pad.
	 *
	 * @param isEnabled If <code>true</code> the D-pad is enabled; otherwise disabled.
	 */
	private void setDirectionsEnabled(boolean isEnabled) {
		if (m_directionsButton != null) {
			m_directionsButton.setEnabled(isEnabled);
		}

		// The arrow fields stay null until one of the direction pad setups has run, hence the
		// checks.
		if (m_upButton != null) {
			m_upButton.setVisibility((isEnabled == true) ? View.GONE : View.VISIBLE);
		}

		if (m_rightButton != null) {
			m_rightButton.setVisibility((isEnabled == true) ? View.GONE : View.VISIBLE);
		}

		if (m_downButton != null) {
			m_downButton.setVisibility((isEnabled == true) ? View.GONE : View.VISIBLE);
		}

		if (m_leftButton != null) {
			m_leftButton.setVisibility((isEnabled == false) ? View.VISIBLE : View.GONE);
		}
    }

	/**
	 * Enables the "Keyboard" drop down menu item only when connected to an enabled WMC target.
	 */
	private void updateKeyboardItem() {
		if ((m_target == null) || (m_connection == null)) {
			return;
		}

		// The keyboard item is only active for a WMC target that is connected and enabled, which
		// is the only case openMouseKeyboard acts on.
		if ((m_target.getType() == SourceType.WMC)
				&& (m_connection.getState() == ConnectionState.CONNECTED_AND_ENABLED)) {
			m_keyboardText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
			m_keyboardItem.setEnabled(true);
		} else {
			m_keyboardText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_5Color));
			m_keyboardItem.setEnabled(false);
		}
	}

	/**
	 * Sets up the main buttons and direction button listeners of the specified layout.
	 */
	private void setupRemoteLayout(MediaSource target, View rootView) {
		m_pageFlipper = (ViewFlipper)rootView.findViewById(R.id.flipper);
		m_pageMark1 = (ImageView)rootView.findViewById(R.id.page_mark1);
		m_pageMark2 = (ImageView)rootView.findViewById(R.id.page_mark2);

		// set touch listener for all buttons and customization areas
		setTouchListeners(m_containerLayout);

		if (target.getType() == SourceType.WMC) {
			setupWmcDirectionPad(rootView);
		} else if (target.getType() == SourceType.DUNE) {
			setupDuneDirectionPad(rootView);
		} else if (target.getType() == SourceType.XBMC) {
			setupXbmcDirectionPad(rootView);
		}
	}

	/**
	 * Sets up the "D-Pad" buttons for WMC.
	 *
	 * @param view <code>View</code> to find the "D-Pad" buttons in.
	 */
	private void setupWmcDirectionPad(View view) {
		m_directionsButton = (RelativeLayout)view.findViewById(R.id.remote_directions_button);
		m_directionsButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Direction direction = getDirection(v, event.getX(), event.getY());
				String command = null;
				RelativeLayout button = null;

				switch (direction) {
				// when the touch location is determined toggle visibility for image and get the command associated
				case UP:
					button = m_upButton;
					command = "Up";
					break;

				case RIGHT:
					button = m_rightButton;
					command = "Right";
					break;

				case DOWN:
					button = m_downButton;
					command = "Down";
					break;

				case LEFT:
					button = m_leftButton;
					command = "Left";
					break;

				default:
					return true;
				}

				// move events
				switch (event.getAction()) {
				// if the first or current move event we use the direction specifies to show the focused button images.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					button.setVisibility(View.VISIBLE);

					// make sure other buttons are invisible.
					if ( !m_upButton.equals(button))
						m_upButton.setVisibility(View.GONE);

					if ( !m_rightButton.equals(button))
						m_rightButton.setVisibility(View.GONE);

					if ( !m_downButton.equals(button))
						m_downButton.setVisibility(View.GONE);

					if ( !m_leftButton.equals(button))
						m_leftButton.setVisibility(View.GONE);

					break;

				// if up event we hide all images.
				case MotionEvent.ACTION_UP:
					m_upButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_downButton.setVisibility(View.GONE);
					m_leftButton.setVisibility(View.GONE);
					break;
				}

				// The key is fixed at ACTION_DOWN. Sliding onto another arrow only moves the
				// highlight and keeps sending the key first pressed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// first touch down event, start timer for initial delay
					// until repeat.
					m_pendingKey = command;
					m_keyDelayTimer = new Timer();
					m_keyDelayTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_INITIAL_DELAY);

					if (m_keyRepeatTimer == null) {
						m_keyRepeatTimer = new Timer();
						m_keyRepeatTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_DELAY, 150);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// do nothing
				} else {
					// stop the repeat timer in any other case.
					stopKeyRepeat();
				}

				return true;
			}
		});

		m_upButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_up);
		m_rightButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_right);
		m_downButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_down);
		m_leftButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_left);
	}

	/**
	 * Same touch handling as the WMC pad, with the player's command codes. Unlike the other pads,
	 * this one accepts a layout that has no pad.
	 */
	private void setupDuneDirectionPad(View view) {
		m_directionsButton = (RelativeLayout) view.findViewById(R.id.remote_directions_button);

		if (m_directionsButton == null) {
			return;
		}

		m_directionsButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Direction direction = getDirection(v, event.getX(), event.getY());
				String command = null;
				RelativeLayout button = null;

				switch (direction) {
				// when the touch location is determined toggle visibility for image and get the command associated
				case UP:
					button = m_upButton;
					command = "EA15BF00";
					break;

				case RIGHT:
					button = m_rightButton;
					command = "E718BF00";
					break;

				case DOWN:
					button = m_downButton;
					command = "E916BF00";
					break;

				case LEFT:
					button = m_leftButton;
					command = "E817BF00";
					break;

				default:
					return true;
				}

				// move events
				switch (event.getAction()) {
				// if the first or current move event we use the direction specifies to show the focused button images.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					button.setVisibility(View.VISIBLE);

					// make sure other buttons are invisible.
					if ( !m_upButton.equals(button))
						m_upButton.setVisibility(View.GONE);

					if ( !m_rightButton.equals(button))
						m_rightButton.setVisibility(View.GONE);

					if ( !m_downButton.equals(button))
						m_downButton.setVisibility(View.GONE);

					if ( !m_leftButton.equals(button))
						m_leftButton.setVisibility(View.GONE);

					break;

				// if up event we hide all images.
				case MotionEvent.ACTION_UP:
					m_upButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_downButton.setVisibility(View.GONE);
					m_leftButton.setVisibility(View.GONE);
					break;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// first touch down event, start timer for initial delay
					// until repeat.
					m_pendingKey = command;
					m_keyDelayTimer = new Timer();
					m_keyDelayTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_INITIAL_DELAY);

					if (m_keyRepeatTimer == null) {
						m_keyRepeatTimer = new Timer();
						m_keyRepeatTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_DELAY, 150);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// do nothing
				} else {
					// stop the repeat timer in any other case.
					stopKeyRepeat();
				}

				return true;
			}
		});

		m_upButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_up);
		m_rightButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_right);
		m_downButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_down);
		m_leftButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_left);
	}

	/**
	 * Same touch handling as the WMC pad, with lowercase command names.
	 */
	private void setupXbmcDirectionPad(View view) {
		m_directionsButton = (RelativeLayout) view.findViewById(R.id.remote_directions_button);
		m_directionsButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Direction direction = getDirection(v, event.getX(), event.getY());
				String command = null;
				RelativeLayout button = null;

				switch (direction) {
				// when the touch location is determined toggle visibility for image and get the command associated
				case UP:
					button = m_upButton;
					command = "up";
					break;

				case RIGHT:
					button = m_rightButton;
					command = "right";
					break;

				case DOWN:
					button = m_downButton;
					command = "down";
					break;

				case LEFT:
					button = m_leftButton;
					command = "left";
					break;

				default:
					return true;
				}

				// move events
				switch (event.getAction()) {
				// if the first or current move event we use the direction specifies to show the focused button images.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					button.setVisibility(View.VISIBLE);

					// make sure other buttons are invisible.
					if ( !m_upButton.equals(button))
						m_upButton.setVisibility(View.GONE);

					if ( !m_rightButton.equals(button))
						m_rightButton.setVisibility(View.GONE);

					if ( !m_downButton.equals(button))
						m_downButton.setVisibility(View.GONE);

					if ( !m_leftButton.equals(button))
						m_leftButton.setVisibility(View.GONE);

					break;

				// if up event we hide all images.
				case MotionEvent.ACTION_UP:
					m_upButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_downButton.setVisibility(View.GONE);
					m_leftButton.setVisibility(View.GONE);
					break;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// first touch down event, start timer for initial delay
					// until repeat.
					m_pendingKey = command;
					m_keyDelayTimer = new Timer();
					m_keyDelayTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_INITIAL_DELAY);

					if (m_keyRepeatTimer == null) {
						m_keyRepeatTimer = new Timer();
						m_keyRepeatTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_DELAY, 150);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// do nothing
				} else {
					// stop the repeat timer in any other case.
					stopKeyRepeat();
				}

				return true;
			}
		});

		m_upButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_up);
		m_rightButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_right);
		m_downButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_down);
		m_leftButton = (RemoteControlDirectionButton) view.findViewById(R.id.remote_direction_button_left);
	}

	/**
	 * The sign of the result tells on which side of the line from a to b the point p lies.
	 */
	private float edgeFunction(Point p, Point a, Point b) {
		// In a 200x200 view, take p=(100,20), a=(0,0) and b=(200,0): (100-200)*(0-0) -
		// (0-200)*(20-0) = 4000. Only the sign matters, and 0 means the point lies on the line.
		return ((p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y));
	}

	/**
	 * Used to determine the direction up, right, down or left from the user's location on screen.
	 *
	 * @param v The view being pressed.
	 * @param x The x coordinate inside the view.
	 * @param y The y coordinate inside the view.
	 *
	 * @return The direction UP, RIGHT, DOWN, LEFT, or UNDEFINED if none matches.
	 */
	private Direction getDirection(View v, float x, float y) {
		// arrow coordinates UP
		Point p = new Point((int)x, (int)y);
		// The view is split into four triangles that share the view's centre. A point belongs to
		// the triangle whose three edge tests all give the same sign. Because the triangles cover
		// the whole rectangle, UNDEFINED only comes back for coordinates outside the view, for
		// example a move dragged past its edge.
		Point v1 = new Point(0, 0);
		Point v2 = new Point(v.getWidth(), 0);
		Point v3 = new Point(v.getWidth() / 2, v.getHeight() / 2);

		// check which side of line up
		boolean b1 = edgeFunction(p, v1, v2) < 0.0f;
		boolean b2 = edgeFunction(p, v2, v3) < 0.0f;
		boolean b3 = edgeFunction(p, v3, v1) < 0.0f;
				
		// A result of 0 counts as "not below zero", so points on a shared diagonal go to the first
		// triangle tested. In a 200x200 view the exact centre (100,100) gives 0, 0 and 0 for UP
		// and resolves to UP.
		if ((b1 == b2) && (b2 == b3)) {
			return Direction.UP;
		}
		
		// arrow coordinates RIGHT
		p = new Point((int)x, (int)y);
		v1 = new Point(v.getWidth(), 0);
		v2 = new Point(v.getWidth(), v.getHeight());
		v3 = new Point(v.getWidth() / 2, v.getHeight() / 2);
		
		// check which side of line right
		b1 = edgeFunction(p, v1, v2) < 0.0f;
		b2 = edgeFunction(p, v2, v3) < 0.0f;
		b3 = edgeFunction(p, v3, v1) < 0.0f;

		if ((b1 == b2) && (b2 == b3)) {
			return Direction.RIGHT;
		}
		
		// arrow coordinates DOWN
		p = new Point((int)x, (int)y);
		v1 = new Point(v.getWidth(), v.getHeight());
		v2 = new Point(0, v.getHeight());
		v3 = new Point(v.getWidth() / 2, v.getHeight() / 2);
		
		// check which side of line down
		b1 = edgeFunction(p, v1, v2) < 0.0f;
		b2 = edgeFunction(p, v2, v3) < 0.0f;
		b3 = edgeFunction(p, v3, v1) < 0.0f;

		if ((b1 == b2) && (b2 == b3)) {
			return Direction.DOWN;
		}
		
		// arrow coordinates LEFT
		p = new Point((int)x, (int)y);
		v1 = new Point(0, 0);
		v2 = new Point(0, v.getHeight());
		v3 = new Point(v.getWidth() / 2, v.getHeight() / 2);
		
		// check which side of line left
		b1 = edgeFunction(p, v1, v2) < 0.0f;
		b2 = edgeFunction(p, v2, v3) < 0.0f;
		b3 = edgeFunction(p, v3, v1) < 0.0f;

		if ((b1 == b2) && (b2 == b3)) {
			return Direction.LEFT;
		}

		return Direction.UNDEFINED;
	}

	/**
	 * Used to show a list of possible targets to connect to.
	 */
	private void showTargetChooser() {
		// The dialog indexes into this list, so names and targets keep the same order.
		final List<MediaSource> targets = ServerManager.getInstance().getAllServers();

		if (targets.size() > 0) {
			CharSequence[] targetNames = new CharSequence[targets.size()];

			for (int i = 0, count = targetNames.length; i < count; i++) {
				targetNames[i] = targets.get(i).getName();
			}

			Builder builder = new Builder(getActivity());

			builder.setTitle(R.string.select_target)
			.setSingleChoiceItems(targetNames, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A selected target is connected right away. The list has no preselection
						// (-1).
						if ((which >= 0) && (which < targets.size())) {
							m_target = targets.get(which);
							connectTo(m_target);
						}

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		} else {
			Builder builder = new Builder(getActivity());

			builder
			.setTitle(R.string.select_target)
			.setMessage(R.string.no_hosts_or_players_found)
			.setPositiveButton(R.string.add_manually, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					((MainBaseActivity) getActivity()).showFragment(FragmentRouter.Screen.REMOTE_SETTINGS);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	}

	/**
	 * Connects to the specified target and creates the appropriate layout.
	 *
	 * @param target <code>MediaSource</code> defining the device to connect to.
	 */
	private void connectTo(MediaSource target) {
		// The layout is inflated first, so the buttons exist when state callbacks from the new
		// connection enable or disable them.
		inflateRemoteLayout(target);
		createConnection(target);
	}
	
	/**
	 * Inflates the appropriate layout for the given <code>MediaSource</code> type.
	 *
	 * @param target Target to select layout for.
	 */
	private void inflateRemoteLayout(MediaSource target) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = null;

		m_containerLayout.removeAllViews();
		// The flag is reset for every target. Only a simple Dune layout and the XBMC layout set it
		// again.
		m_isCompactLayout = false;

		if (target.getType() == SourceType.WMC) {
			// inflate the wmc layout
			view = inflater.inflate(R.layout.remote_wmc, m_containerLayout, true);
		} else if (target.getType() == SourceType.DUNE) {
			BridgeDevice duneInfo = (BridgeDevice)target;
			if (DunePlayerType.fromType(duneInfo.getDeviceType()) == DunePlayerType.SIMPLE) {
				// inflate the dune compact layout
				view = inflater.inflate(R.layout.remote_dune_simple, m_containerLayout, true);
				m_isCompactLayout = true;
			} else if (DunePlayerType.fromType(duneInfo.getDeviceType()) == DunePlayerType.MEDIUM) {
				// inflate the dune medium layout
				view = inflater.inflate(R.layout.remote_dune_medium, m_containerLayout, true);
			} else {
				// inflate the dune full layout
				view = inflater.inflate(R.layout.remote_dune_full, m_containerLayout, true);
			}
		} else if (target.getType() == SourceType.XBMC) {
			view = inflater.inflate(R.layout.remote_xbmc, m_containerLayout, true);
			m_isCompactLayout = true;
		}

		// An unknown target type inflates nothing and skips the listener and D-pad setup.
		if (view == null) {
			return;
		}

		// Inflating with attachToRoot returns the container, so the setup searches the whole
		// remote layout.
		setupRemoteLayout(target, view);
	}

	/**
	 * Replaces the current connection with a new one to the specified target and attaches this
	 * fragment as its listener.
	 *
	 * @param target Server or player to connect to.
	 */
	private void createConnection(MediaSource target) {
		if (m_connection != null) {
			// The old connection's listener is cleared first, so it can no longer call back into
			// this fragment.
			m_connection.clearListener();
			m_connection = null;
		}

		// The new connection is left disconnected here. connect is called once the input lock that
		// follows onReady has ended.
		m_connection = ServerManager.getInstance().getRemoteControl(target);
        m_connection.setListener(this);
        m_connection.disconnect();
	}
	
	/**
	 * Stops the key repeat timer.
	 *
	 */
	private void stopKeyRepeat() {
		if (m_keyRepeatTimer != null) {
			m_keyRepeatTimer.cancel();
			m_keyRepeatTimer = null;
		}
	}

	/**
	 * Stop the key delay timer.
	 */
	private void stopKeyDelay() {
		if (m_keyDelayTimer != null) {
			m_keyDelayTimer.cancel();
			m_keyDelayTimer = null;
		}
	}

	/**
	 * {@link TimerTask} that handles long press on key down events.
	 */
	private class KeyPressTask extends TimerTask {
		@Override
		public void run() {
			// This runs on the Timer thread. Posting to the UI handler keeps m_pendingKey and
			// m_connection access on the main thread.
			m_uiHandler.post(m_keyPressRunnable);
		}
	}

	private Runnable m_keyPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Clearing the start position ends swipe detection for the current gesture. Once a key
			// has been sent, the following ACTION_UP cannot flip the page, and later moves can no
			// longer cancel the timers.
			m_touchStartX = 0.0f;

			if (m_connection != null) {
				m_connection.sendCommand(m_pendingKey);
			}
		};
	};

	/**
	 * Hides the suspending progress dialog.
	 */
	private Runnable suspendRunnable = new Runnable() {

		@Override
		public void run() {
			// The field is cleared so that a later suspend creates a fresh dialog.
			if (m_suspendDialog != null) {
				m_suspendDialog.hide();
				m_suspendDialog = null;
			}
		}
	};

	/**
	 * Takes a MotionEvent for the page area and handles swipe detection and page flipping. It
	 * returns true only to swallow a press while input is locked.
	 */
	public boolean onPageTouch(MotionEvent event) {
		switch (event.getAction()) {
		// A horizontal move beyond the threshold is treated as a swipe. Both timers are stopped so
		// neither a single press nor a repeat gets sent.
		case MotionEvent.ACTION_MOVE:
			// check if it is a possible swipe event.
			if ((m_touchStartX != 0.0f) && (Math.abs(m_touchStartX - event.getX()) > (m_density * TOUCH_THRESHOLD_PIXEL_VALUE))) {
				stopKeyRepeat();
				stopKeyDelay();
			}
			break;

		case MotionEvent.ACTION_DOWN:
			m_touchStartX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			// check for swipes
			if (m_pageFlipper == null) {
				return false;
			}

			// A start position of 0 means no swipe is in progress. It is reset after a key fires,
			// and a touch that starts at exactly x=0 never counts as a swipe.
			if (m_touchStartX != 0.0f) {
				float touchEndX = event.getX();
				boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);

				// Page 0 to page 1 is allowed on phones with a full layout, or anywhere once the
				// custom buttons page is loaded. Page 1 to page 2 additionally needs a phone, a
				// full layout and the custom page. updatePageMarks is 1-based, so child index 0
				// maps to mark 1.
				if (((m_touchStartX - touchEndX) > (m_density * TOUCH_THRESHOLD_PIXEL_VALUE))
						&& ((m_pageFlipper.getDisplayedChild() == 0) &&
								(((isTablet == false) && (m_isCompactLayout == false)) || (m_customPageLoaded == true)))) {
					// swipe left
					stopKeyRepeat();
					m_pageFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
					m_pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
					m_pageFlipper.showNext();
					updatePageMarks(2);
				} else if (((m_touchStartX - touchEndX) < (m_density * (-TOUCH_THRESHOLD_PIXEL_VALUE)))
						&& (m_pageFlipper.getDisplayedChild() == 1)) {
					// swipe right
					stopKeyRepeat();
					m_pageFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
					m_pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
					m_pageFlipper.showPrevious();
					updatePageMarks(1);
				} else if (((m_touchStartX - touchEndX) > (m_density * TOUCH_THRESHOLD_PIXEL_VALUE))
						&& (m_pageFlipper.getDisplayedChild() == 1) && (m_customPageLoaded == true)
						&& (isTablet == false) && (m_isCompactLayout == false)) {
					// swipe left
					stopKeyRepeat();
					m_pageFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
					m_pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
					m_pageFlipper.showNext();
					updatePageMarks(3);
				} else if (((m_touchStartX - touchEndX) < (m_density * (-TOUCH_THRESHOLD_PIXEL_VALUE)))
						&& (m_pageFlipper.getDisplayedChild() == 2)) {
					// swipe right
					stopKeyRepeat();
					m_pageFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
					m_pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
					m_pageFlipper.showPrevious();
					updatePageMarks(2);
				}
			}
			break;
		}
	
		// swallow touch down events while user input is locked
		if (m_inputEnabled == false) {
			// While the input lock runs, ACTION_DOWN is reported as consumed. Returning false
			// otherwise leaves the event to the touched view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Updates the page mark dots at the bottom of the screen when flipping between the screens.
	 *
	 * @param pageIndex The index of the page to show mark for (1-3).
	 */
	private void updatePageMarks(int pageIndex) {
		switch (pageIndex) {
		case 1:
			m_pageMark1.setImageResource(R.drawable.screen_shown);
			m_pageMark2.setImageResource(R.drawable.screen_hidden);

			if (m_pageMark3 != null) {
				m_pageMark3.setImageResource(R.drawable.screen_hidden);
			}

			break;

		case 2:
			m_pageMark1.setImageResource(R.drawable.screen_hidden);
			m_pageMark2.setImageResource(R.drawable.screen_shown);

			if (m_pageMark3 != null) {
				m_pageMark3.setImageResource(R.drawable.screen_hidden);
			}

			break;

		case 3:
			m_pageMark1.setImageResource(R.drawable.screen_hidden);
			m_pageMark2.setImageResource(R.drawable.screen_hidden);

			if (m_pageMark3 != null) {
				m_pageMark3.setImageResource(R.drawable.screen_shown);
			}

			break;
		}
	}

    @Override
    public void onStateChanged(RemoteControlConnection connection,
    		ConnectionState oldState, ConnectionState newState, String message) {
    	if (isUnusable()) {
    		return;
    	}

    	if (connection instanceof MyMoviesRemoteController) {
    		updateWmcStatus((MyMoviesRemoteController)connection, oldState, newState);
    	} else if (connection instanceof BridgeRemoteController) {
    		updateDuneStatus((BridgeRemoteController)connection, oldState, newState);
    	} else if (connection instanceof XbmcRemoteController) {
    		updateXbmcStatus((XbmcRemoteController)connection, oldState, newState);
    	}
    }

	@Override
	public void onListReceived(RemoteControlConnection connection, ArrayList<HashMap<String, String>> list) {
		if (isUnusable()) {
			return;
		}

		this.m_customButtons = list;

		LinearLayout btnListLayout = new LinearLayout(getActivity());
		btnListLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btnListLayout.setOrientation(LinearLayout.VERTICAL);
		btnListLayout.setPadding(0, (int)getResources().getDimension(R.dimen.lists_divider_padding), 0, 0);

		String currentGroup = "";
		LinearLayout newRow = null;
		TextView groupLabel = null;
		int buttonsInRow = 0;
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		int width = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
				MyMoviesApp.screenShortSide : MyMoviesApp.screenLongSide;

        // 70 dp and 10 dp are converted to pixels with integer maths. At densityDpi 320 that gives
        // 140 px per button and 20 px per margin, so each slot is 180 px wide.
        int buttonWidthDp = 70 * MyMoviesApp.densityDpi / 160;
        int buttonMarginDp = 10 * MyMoviesApp.densityDpi / 160;
        // With a 1000 px width and 180 px slots, 5 buttons fit (900 px), and the leftover 100 px
        // is split into 50 px of padding on each side. When not even one slot fits, this is 0 and
        // every button gets a row of its own.
        int maxButtonsInRow = width / (buttonWidthDp + buttonMarginDp * 2);
        int rowPadding = (width - (maxButtonsInRow * (buttonWidthDp + buttonMarginDp * 2))) / 2;

		// Buttons are grouped by consecutive equal "Group" values. A new label is added each time
		// the value changes, so a group that appears in two separate runs gets two labels.
		for (HashMap<String, String> map: list) {
			if (!currentGroup.equals(map.get("Group"))) {
				if (newRow != null) {
					// Before the next label, the previous group's last row gets a bottom margin
					// and is attached. Rows closed below for overflow are attached without one.
					newRow.setPadding(rowPadding, buttonMarginDp, rowPadding, buttonMarginDp);
					btnListLayout.addView(newRow);
				}

				groupLabel = new TextView(getActivity());
				LinearLayout.LayoutParams groupLabelParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
				groupLabelParams.bottomMargin = (int)getResources().getDimension(R.dimen.lists_divider_padding);
				groupLabel.setLayoutParams(groupLabelParams);
				groupLabel.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.toolbarColor));
				groupLabel.setPadding(0, (int)getResources().getDimension(R.dimen.lists_divider_padding),
						0, (int)getResources().getDimension(R.dimen.lists_divider_padding));
				groupLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				groupLabel.setText(map.get("Group"));

				btnListLayout.addView(groupLabel);

				currentGroup = map.get("Group");
				newRow = new LinearLayout(getActivity());
				newRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				newRow.setPadding(rowPadding, buttonMarginDp, rowPadding, 0);
				newRow.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonsInRow = 0;
			}

			buttonsInRow++;

			// When the row is full, it is attached and the current button starts a new row, so its
			// count restarts at 1.
			if (buttonsInRow > maxButtonsInRow) {
				btnListLayout.addView(newRow);
				newRow = new LinearLayout(getActivity());
				newRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				newRow.setPadding(rowPadding, buttonMarginDp, rowPadding, 0);
				newRow.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonsInRow = 1;
			}

			// Inflating with a root attaches the button to newRow and returns newRow itself. The
			// lookups below therefore search the whole row.
			View convertView = inflater.inflate(R.layout.remote_custom_button, newRow);

			Button b = (Button) convertView.findViewById(R.id.remote_custom_button);
			// Clearing the ids makes the next findViewById on this row reach the newly inflated
			// button instead of the first one added.
			b.setId(-1); // we don't need an id since we use the custom tags

			TextView label = (TextView) convertView.findViewById(R.id.remote_custom_label);
			label.setId(-1); // we don't need an id since we use the custom tags

			// onTouch sends the tag as the command, so each custom button sends "customButton"
			// followed by its Name entry.
			b.setTag("customButton" + map.get("Name"));
			label.setText(map.get("Label"));
			label.setTextColor(Color.WHITE);
			convertView.setPadding(buttonMarginDp, 0, buttonMarginDp, 0);
		}

		if (newRow != null) {
			btnListLayout.addView(newRow);
		}

		LinearLayout mainLayout = (LinearLayout)getActivity().findViewById(
				R.id.custom_buttons_screen_main_layout);
		mainLayout.removeAllViews();
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.addView(btnListLayout);
		mainLayout.addView(scrollView);

		// This flag is what allows swiping to the custom page in onPageTouch.
		m_customPageLoaded = true;

		// on phones with a full layout the custom buttons get a third page mark
		if ((getActivity().getResources().getBoolean(R.bool.isTablet) == true)
				|| (m_isCompactLayout == true)) {
			m_pageMark1.setVisibility(View.VISIBLE);
			m_pageMark2.setVisibility(View.VISIBLE);
		} else {
			// m_pageMark3 stays null until this branch runs, and updatePageMarks checks for that.
			m_pageMark3 = (ImageView)getActivity().findViewById(R.id.page_mark3);
			m_pageMark3.setVisibility(View.VISIBLE);
		}

		// The custom buttons are created here, after the main layout was set up, so they need
		// their own touch listeners to send keys.
		setTouchListeners((ViewGroup)getActivity().findViewById(R.id.custom_buttons_screen));
	}

	/**
	 * Opens the mouse and keyboard fragment. This method make sure to provide the correct target
	 * parameters.
	 */
	private void openMouseKeyboard() {
		// The IP goes to the mouse and keyboard screen under the "IP" key, and this remote under
		// "remote": the keyboard sends through its connection and shows its limit wait.
		if ((m_target != null) && (m_target instanceof WmcPlayer)) {
			WmcPlayer wmcServer = (WmcPlayer)m_target;
			Bundle bundle = new Bundle();
			bundle.putString("IP", wmcServer.getIp());
			getParentFragmentManager().putFragment(bundle, "remote", this);
			
			((MainBaseActivity)getActivity()).showFragmentWithArgs(Screen.REMOTE_MOUSE_AND_KEYBOARD, bundle);
		}
	}

	/**
	 * Shows the suspending dialog and waits for the player to leave the connected state. The
	 * dialog is hidden when it does or when polling times out.
	 */
	private void suspendTarget(final BridgeRemoteController controller) {
		m_suspendDialog = ProgressDialog.show(getActivity(), "", getString(R.string.suspending), true, false);
		m_suspendDialog.show();

		startSuspendPolling(controller);
	}

	/**
	 * Counts down one second of the input lock.
	 */
	private Runnable countdownTickRunnable = new Runnable() {
		@Override
		public void run() {
			m_countdownSeconds--;

			if (m_countdownSeconds < 0) {
				endCountdown();
			}
		}
	};

	void startCountdown() {
		// An active countdown is not restarted, so repeated onReady calls never stack timers or
		// dialogs.
		if (m_countdownTimer != null) {
			return;
		}
		
		// Ticks come at 0 s and then every second, and the lock ends when the count drops below
		// zero. Starting at 10, that is the eleventh tick, about 10 s after the start.
		m_countdownSeconds = 10;
		m_inputEnabled = false;

		if (m_limitDialog == null) {
			m_limitDialog = ProgressDialog.show(getActivity(), "", getString(R.string.remote_limit), true, false);
			m_limitDialog.setCanceledOnTouchOutside(false);
		}
		
		m_countdownTimer = new Timer();
		m_countdownTimer.schedule(new CountdownTask(), 0, 1000);
	}

	private void startSuspendPolling(final BridgeRemoteController controller) {
		// A poll already in progress is not replaced.
		if (m_suspendTimer != null) {
			return;
		}

		// after five seconds check every second whether the target is still connected,
		// give up after 25 checks.
		m_suspendTimer = new Timer();
		// The first check runs after 5 s and then one runs every second. A target that stays
		// connected is given up on at the check where the count is 0, about 30 s after the start.
		// Any other state ends polling at once.
		m_suspendCountdown = 25;
		m_suspendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread. Only suspendRunnable, posted to the UI handler,
				// touches the dialog.
				if (controller.state == ConnectionState.CONNECTED_AND_ENABLED) {
					// check if we should timeout
					if (m_suspendCountdown <= 0) {
						if (m_suspendTimer != null) {
							m_suspendTimer.cancel();
							m_suspendTimer = null;
						}

						m_suspendCountdown = 0;

						m_uiHandler.post(suspendRunnable);
					} else {
						m_suspendCountdown--;
					}

					// return if the target is still connected
					return;
				}

				if (m_suspendTimer != null) {
					m_suspendTimer.cancel();
					m_suspendTimer = null;
				}

				m_suspendCountdown = 0;

				m_uiHandler.post(suspendRunnable);
			}
		}, 5000, 1000);
	}

	/**
	 * {@link TimerTask} that ticks the input lock countdown.
	 */
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			m_uiHandler.post(countdownTickRunnable);
		}
	}

	/**
	 * Called when countdown is end.
	 */
	private void endCountdown() {
		if (m_countdownTimer != null) {
			m_countdownTimer.cancel();
			m_countdownTimer = null;
		}

		if (m_limitDialog != null) {
			m_limitDialog.dismiss();
			m_limitDialog = null;			
		}

		m_inputEnabled = true;

		// The connection is only opened once the input lock has ended.
		m_connection.connect();
	}

	@Override
	public void onResume() {
		// refreshTarget may replace m_connection, so the reconnect and listener below apply to the
		// connection chosen now.
		super.onResume();

		// check for changes to the server in settings
		refreshTarget();

		// resume the connection and listen to it again
		if (m_connection != null) {
			m_connection.reconnect();
			m_connection.setListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The density is taken once, at creation. It scales the swipe threshold.
		m_density = getActivity().getResources().getDisplayMetrics().density;

		if (getArguments() != null) {
			m_hasPlayerToSelect = getArguments().getBoolean("has_player_to_select");
			// The type is stored as an ordinal, so it has to match the SourceType declaration
			// order. A missing value reads as 0, the first constant.
			m_playerToSelectType = SourceType.values()[getArguments().getInt("player_to_select_type")];
			m_playerToSelectName = getArguments().getString("player_to_select_name");
			m_playerToSelectIp = getArguments().getString("player_to_select_ip");
			m_playerToSelectPort = getArguments().getInt("player_to_select_port");
		} else {
			m_hasPlayerToSelect = false;
		}
	}

	/**
	 * Starts sending the touched button's command and repeats it while the button is pressed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		// first touch down event, start timer for initial delay until repeat.
		case MotionEvent.ACTION_DOWN:
			// Only views with a String tag send anything. The tag itself is the command, and
			// untagged views are left alone.
			String command = (String)view.getTag();
			
			if (command == null) {
				return false;
			}
			
			m_pendingKey = command;
			// A short tap sends its key exactly once, through this one-shot task about 300 ms
			// after the press. Releasing only stops the repeat timer, so this task still fires
			// after a quick tap. A swipe cancels it through stopKeyDelay in onPageTouch, so a
			// swipe sends nothing.
			m_keyDelayTimer = new Timer();
			m_keyDelayTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_INITIAL_DELAY);
			
			// The repeat timer first fires at 500 ms, then every 150 ms. A button held for 1 s
			// sends its key at about 300, 500, 650, 800 and 950 ms. The null check keeps a second
			// press from stacking a second repeat timer.
			if (m_keyRepeatTimer == null) {
				m_keyRepeatTimer = new Timer();
				m_keyRepeatTimer.schedule(new KeyPressTask(), REMOTE_KEY_PRESS_REPEAT_DELAY, 150);
			}

			break;
		
		case MotionEvent.ACTION_MOVE:
			// do nothing
			break;

		// stop the repeat timer in any other case.
		default:
			stopKeyRepeat();
		}

		// Returning false lets the touched view still handle the event itself.
		return false;
	}

	@Override
	public void onError(RemoteControlConnection connection, String errorMessage) {
    	if (isUnusable()) {
    		return;
    	}

    	// For a WMC controller the error is shown in a dialog, and its device field is cleared
    	// when that dialog is dismissed.
    	if (connection instanceof MyMoviesRemoteController) {
    		new ErrorDialog(getActivity(), errorMessage, new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                    	((MyMoviesRemoteController)connection).device = "";
                    }
            });
    	} else {
    		// show the error message.
    		((MainBaseActivity) getActivity()).showErrorMessage(errorMessage);
    	}
	}

	@Override
	public void onReady() {
    	if (isUnusable()) {
    		return;
    	}

		startCountdown();
	}

	@Override
	public FragmentRouter.Screen getScreen() {
		return Screen.REMOTE;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.tab_remote;
	}

	@Override
	public void onDirectionChanged(BridgeRemoteController controller) {
		if (isUnusable()) {
			return;
		}

		final BridgeRemoteController connection = controller;

		// The dialog cannot be cancelled. Only "yes" sends the code and starts the suspend wait.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.remote_control).setMessage(R.string.power_dune).setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		             connection.sendCommand2("BC43BF00");
		             suspendTarget(connection);
		           }
		    }).setNegativeButton(R.string.no, null).create().show();
		}
}
