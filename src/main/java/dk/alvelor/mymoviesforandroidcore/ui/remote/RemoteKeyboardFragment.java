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
import app.model.WmcPlayer;

import app.util.BaseFragment;
import app.util.FragmentRouter;
import app.util.FragmentRouter.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard of a WMC player: each character typed is sent to the player at the "IP" argument
 * as a key, through the remote's "sendkey" request.
 */
public class RemoteKeyboardFragment extends BaseFragment {

	private MyMoviesRemoteController m_controller = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remote_keyboard_fragment, container, false);
		m_controller = new MyMoviesRemoteController(findPlayer(getArguments().getString("IP")));

		((EditText)view.findViewById(R.id.keyboard_text)).addTextChangedListener(new TextWatcher() {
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
		return view;
	}

	/**
	 * The known player with the given IP, for its port; a player at the default port otherwise.
	 */
	private WmcPlayer findPlayer(String ip) {
		List<WmcPlayer> players = new ArrayList<WmcPlayer>(ServerManager.getInstance().getManualWmcServers());
		players.addAll(ServerManager.getInstance().getDiscoveredWmcServers());
		for (WmcPlayer player : players) {
			if (player.getIp().equals(ip)) {
				return player;
			}
		}

		WmcPlayer player = new WmcPlayer();
		player.setIp(ip);
		return player;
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
