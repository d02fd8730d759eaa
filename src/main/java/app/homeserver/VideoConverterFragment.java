/*
 * Lists video converter jobs and keeps running ones current. onResume requests the full list, and
 * the reply fills ConverterAdapter. A job with status "1" gets its id queued in pendingIds
 * whenever its row is bound or its single-job reply arrives. A Timer tick then sends one
 * loadJobStatus request per queued id, and each reply in onList replaces the matching row. When a
 * tick finds the queue empty, the timer cancels itself. Context menu actions send remove, cancel
 * or restart commands, and their replies reload the list. Timer ticks post their work to
 * mainHandler, so queue handling runs on that handler's thread.
 */
package app.homeserver;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import app.api.WebServiceClient;
import app.api.WebServiceClient.ClientListener;
import app.api.WebServiceClient.Command;
import app.api.WebServiceClient.ConnectionState;
import app.api.WebServiceClient.ListCallback;
import app.util.ErrorDialog;
import app.util.FragmentRouter.Screen;
import app.util.SimpleBaseFragment;

public class VideoConverterFragment extends SimpleBaseFragment implements AdapterView.OnItemClickListener, ClientListener, ListCallback {
	
	/**
	 * Returned by isNavigationSkipped.
	 */
	private boolean standalone = false;
	/**
	 * Last LatestID and TotalItems from a status-update reply. Both start null, so the first reply
	 * carrying either value triggers a reload.
	 */
	private String latestId;
	private String totalItems;
	
	private Timer refreshTimer;
	private Timer pollTimer;
	
	private final Handler mainHandler = new Handler();
	/**
	 * Ids waiting for the next poll tick; queuePoll keeps each id at most once.
	 */
	private LinkedList<String> pendingIds = new LinkedList<String>();
	
	/**
	 * The first tick runs at once (delay 0), then every 5000 ms. A new timer starts only when none
	 * is running.
	 */
	private void queuePoll(final String jobId) {
		if (!pendingIds.contains(jobId)) {
			pendingIds.add(jobId);
		}
		
		if (pollTimer == null) {
			pollTimer = new Timer();
			pollTimer.schedule(new StatusPollTask(), 0, 5000);
		}
	}
	
	private class StatusPollTask extends TimerTask {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pendingIds == null) {
						return;
					}
					// The size is read before the loop, so the loop drains exactly the ids queued
					// at this tick. With three ids queued, three requests go out and the queue is
					// empty until replies requeue jobs still running.
					final int jobsToPoll = pendingIds.size();
					if (jobsToPoll > 0) {
						for (int i = 0; i < jobsToPoll; i = i + 1) {
							final String jobId = pendingIds.pollFirst();
							loadJobStatus(jobId);
						}
					} else {
						// stop timer
						pollTimer.cancel();
						pollTimer = null;
					}
				}
			});			
		}

	};

	
	public VideoConverterFragment(Boolean standalone) {
		this.standalone = standalone;
	}

	public VideoConverterFragment() {
	}

	/**
	 * Adapter for current state of conversion
	 */
	private ConverterAdapter adapter;
	
	/**
	 * Creates the adapter on first use and returns the same instance after that.
	 */
	private ConverterAdapter getAdapter() {
		if (adapter == null) {
			adapter = new ConverterAdapter();
		}
		return adapter;
	}
	
	/**
	 * Send command for the given item to the server and show the wait message.
	 */
	private void sendCommand(String id, Command command) {
		((MainBaseActivity)getActivity()).showWaitMessage();
		// The reply reaches onCommandResult, which calls refreshList for remove, restart and
		// cancel.
		WebServiceClient client = new WebServiceClient(this);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", id);
		client.start2(command, param);
	}
	
	/**
	 * Show details
	 */
	private void openProperties(String id) {
		// Uses the "id" and "item_type" keys ItemPropertiesFragment reads, with VIDEO_CONVERTER so
		// it requests converter details.
		Bundle data = new Bundle();
		data.putString("id", id);
		data.putInt("item_type", Screen.VIDEO_CONVERTER.ordinal());
		((MainBaseActivity)getActivity()).showFragmentWithArgs(Screen.SERVER_ITEM_PROPERTIES, data);
	}

	private void refreshList() {
		// Load current list and set in adapter
		((MainBaseActivity)getActivity()).showWaitMessage();
		WebServiceClient client = new WebServiceClient(this);
		// Requests the whole list with no parameters; the reply replaces the adapter's items in
		// onCommandResult.
		client.start2(Command.CommandGetVideoConverterList, null);
	}

	private void loadJobStatus(String id) {
		// Ticks can fire after the fragment is detached, so the request is skipped when there is
		// no activity.
		if (getActivity() == null) {
			// fragment detached
			return;
		}
		// No ClientListener is passed; the single-job reply arrives in onList through
		// ListCallback.
		final WebServiceClient client = new WebServiceClient(null);
		client.requestList(id, Command.CommandGetVideoConverterList, this);
	}
	
	// ===========================================================
	// Events
	// ===========================================================
	
	@Override
	public void onCommandResult(Command command, ArrayList<HashMap<String, String>> items, ConnectionState error, String message) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Every command except the status update dismisses the progress.
		if (command != Command.CommandGetVideoConverterListUpdateStatus) {			
			((MainBaseActivity)getActivity()).dismissProgress();
		}
		if (command == Command.CommandGetVideoConverterList) {
			getAdapter().setItems(items);
			getAdapter().notifyDataSetChanged();
		} else if (command == Command.CommandVideoConverterRemoveItem ||
				command == Command.CommandVideoConverterRestartItem ||
				command == Command.CommandVideoConverterCancelItem) {
			refreshList();
		} else if (command == Command.CommandGetVideoConverterListUpdateStatus) {
			final String currentLatestId = items.get(0).get("LatestID");
			final String currentTotalItems = items.get(0).get("TotalItems");
			// && binds tighter than ||, so the list reloads when either value is non-null and
			// differs from the stored one. For example, a stored "41" and a reply of "42" reloads.
			// The stored values are overwritten afterwards even when null.
			if (currentLatestId != null && !currentLatestId.equals(latestId) ||
					currentTotalItems != null && !currentTotalItems.equals(totalItems)) {
				refreshList();
			}
			latestId = currentLatestId;
			totalItems = currentTotalItems;
		}
	}
	
	@Override
	public void onList(ArrayList<HashMap<String, String>> items) {
		// Only the first row is read. It replaces the adapter row with the same "ID" in the
		// adapter's own list; if no row matches, the list is unchanged.
		final HashMap<String,String> item = items.get(0);
		final String id = item.get("ID");
		
		final ArrayList<HashMap<String, String>> list = getAdapter().items;
		for (int i = 0; i < list.size(); i = i + 1) {
			final HashMap<String,String> itemInList = list.get(i);
			final String currentId = itemInList.get("ID");
			if (currentId.equals(id)) {
				list.set(i, item);
				break;
			}
		}
		
		// Poll the item until done
		final String status = item.get("Status");
		// A job still at status "1" is queued again for the next tick.
		if ("1".equals(status)) {
			queuePoll(id);
		}
		
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onError3(String error) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		((MainBaseActivity)getActivity()).dismissProgress();
		new ErrorDialog(getActivity(), error);
	}
	
	// ===========================================================
	// Lifecycle methods
	// ===========================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent.
		return inflater.inflate(R.layout.video_converter, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view exists only after the view is created, so click, adapter and context menu
		// are wired here.
		getListView().setOnItemClickListener(this);
		setListAdapter(getAdapter());
		registerForContextMenu(getListView());
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position indexes the adapter's current items.
		final String id = getAdapter().items.get(info.position).get("ID");
		final int menuItemId = item.getItemId();
		if (menuItemId == R.id.menu_properties) {
			openProperties(id);
		} else if (menuItemId == R.id.menu_remove) {
			sendCommand(id, Command.CommandVideoConverterRemoveItem);
		} else if (menuItemId == R.id.menu_cancel) {
			sendCommand(id, Command.CommandVideoConverterCancelItem);
		} else if (menuItemId == R.id.menu_restart) {
			sendCommand(id, Command.CommandVideoConverterRestartItem);
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final HashMap<String, String> item = getAdapter().items.get(info.position);
		menu.setHeaderTitle(item.get("Title"));
		final String status = item.get("Status");
		
		menu.add(Menu.NONE, R.id.menu_properties, Menu.NONE, getActivity().getString(R.string.properties));
		// Status "0" or "1" offers cancel. Status "3" offers restart and remove, and any other
		// status offers remove only. Properties is always listed first.
		if ("0".equals(status) || "1".equals(status)) {
			// Cancel
			menu.add(Menu.NONE, R.id.menu_cancel, Menu.NONE, getActivity().getString(R.string.cancel_conversion));
		} else {
			if ("3".equals(status)) {
				// Restart if has been cancelled
				menu.add(Menu.NONE, R.id.menu_restart, Menu.NONE, getActivity().getString(R.string.restart_job));
			}
			// Remove
			menu.add(Menu.NONE, R.id.menu_remove, Menu.NONE, getActivity().getString(R.string.remove));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		String itemToOpen = getAdapter().items.get(position).get("ID");
		openProperties(itemToOpen);
	}
	
	@Override
	public void onPause() {
		// shutdown timer
		if (refreshTimer != null) {
			// Cancels only refreshTimer.
			refreshTimer.cancel();
			refreshTimer = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded each time the screen returns to the foreground.
		refreshList();
	}

	// ===========================================================
	// Navigation
	// ===========================================================

	@Override
	public Screen getScreen() {
		return Screen.VIDEO_CONVERTER;
	}

	@Override
	public int getTitleResId() {
		return R.string.video_converter;
	}
	
	@Override
	public boolean isNavigationSkipped() {
		return standalone;
	}
	
	// ===========================================================
	// Adapter
	// ===========================================================
	
	/**
	 * Adapter for list
	 */
	public class ConverterAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, String>> items;

		@Override
		public int getCount() {
			// Before the first list reply, items is null and the list shows no rows.
			return items != null ? items.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position, not the job; callers read items directly.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final View row;
			// A recycled row is reused, so every field below is set again for the new position.
			if (v == null) {
				row = View.inflate(getActivity(), R.layout.video_converter_row, null);
			} else {
				row = v;
			}
			// The divider is hidden only for the first row.
			row.findViewById(R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);

			// Setup
			
			final HashMap<String, String> item = items.get(position);
			TextView title = (TextView)row.findViewById(R.id.title);
			ImageView statusIcon = (ImageView)row.findViewById(R.id.status_icon);
			TextView status = (TextView)row.findViewById(R.id.status);
			ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.progress_bar);

			// Add data
			
			title.setText(item.get("Title"));
			
			final String statusValue = item.get("Status");
			if ("-1".equals(statusValue)) {
				// failed
				status.setText(R.string.failed);
				statusIcon.setImageResource(2131230863);
				progressBar.setVisibility(View.GONE);
			} else if ("0".equals(statusValue)) {
				// waiting
				status.setText(R.string.waiting2);
				statusIcon.setImageResource(2131230861);
				progressBar.setVisibility(View.GONE);
			} else if ("1".equals(statusValue)) {
				// running
				final String progress = item.get("Progress");
				// For progress "42", this shows the running text followed by "... 42%" and fills
				// the bar to 42 of 100.
				status.setText(getActivity().getString(R.string.running) + "... " + progress + "%");
				statusIcon.setImageResource(2131230861);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(Integer.parseInt(progress));
				// Binding a running row queues it for polling; queuePoll ignores ids already
				// queued.
				queuePoll(item.get("ID"));
			} else if ("2".equals(statusValue)) {
				// done
				status.setText(R.string.done);
				statusIcon.setImageResource(2131230862);
				progressBar.setVisibility(View.GONE);
			} else if ("3".equals(statusValue)) {
				// cancelled
				status.setText(R.string.cancelled);
				statusIcon.setImageResource(2131230863);
				progressBar.setVisibility(View.GONE);
			}
			
			return row;
		}

		/**
		 * Stores the reference it is given, so onList's replacement of a row changes what the
		 * adapter shows.
		 */
		public void setItems(ArrayList<HashMap<String,String>> items) {
			this.items = items;
		}
		
	}	
}
