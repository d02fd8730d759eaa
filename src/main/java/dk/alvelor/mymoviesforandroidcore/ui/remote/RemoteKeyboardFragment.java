package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.ServerManager;
import app.model.MediaSource;
import app.model.WmcPlayer;
import app.util.BaseFragment;
import app.util.FragmentRouter;
import app.util.FragmentRouter.Screen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The keyboard of a WMC player: each character typed is sent to the player of the remote in the
 * "remote" argument as a key, through that remote's connection and its "sendkey" request.
 */
public class RemoteKeyboardFragment extends BaseFragment implements RemoteControlConnection.RemoteControlListener {

	private RemoteControlFragment m_remote = null;

	private RemoteControlConnection m_controller = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remote_keyboard_fragment, container, false);
		m_remote = (RemoteControlFragment)getParentFragmentManager().getFragment(getArguments(), "remote");
		m_controller = m_remote.m_connection;

		// After a turn the remote restored in the back stack has no connection until it resumes:
		// the keyboard takes the player's kept controller, so the free edition's count and wait go
		// on, and hands it and the player to the remote.
		if (m_controller == null) {
			for (MediaSource player : ServerManager.getInstance().getAllServers()) {
				if (player instanceof WmcPlayer && ((WmcPlayer)player).getIp().equals(getArguments().getString("IP"))) {
					m_remote.m_target = player;
					m_remote.m_connection = m_controller = ServerManager.getInstance().getRemoteControl(player);
					break;
				}
			}
		}
		return view;
	}

	/**
	 * The watcher is added once the field's saved text is put back, so only typed text is sent.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		((EditText)getView().findViewById(R.id.keyboard_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the characters added past the replaced part are sent, one key each.
				for (int i = start + before; i < start + count; i++) {
					m_controller.sendCommand(String.valueOf(s.charAt(i)));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		m_controller.setListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		m_controller.setListener(null);
	}

	/**
	 * The free edition's key limit is reached: the remote shows its "Remote limit" wait.
	 */
	@Override
	public void onReady() {
		m_remote.startCountdown();
	}

	@Override
	public void onError(RemoteControlConnection source, String errorMessage) {
	}

	@Override
	public void onStateChanged(RemoteControlConnection source, RemoteControlConnection.ConnectionState previousState, RemoteControlConnection.ConnectionState newState, String message) {
	}

	@Override
	public void onListReceived(RemoteControlConnection source, ArrayList<HashMap<String, String>> listingResponse) {
	}

	@Override
	public void onDirectionChanged(BridgeRemoteController directionCode) {
	}

	@Override
	public FragmentRouter.Screen getScreen() {
		return Screen.REMOTE_MOUSE_AND_KEYBOARD;
	}

	@Override
	public int getTitleResId() {
		return R.string.keyboard;
	}
}
