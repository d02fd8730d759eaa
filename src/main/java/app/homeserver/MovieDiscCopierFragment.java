/*
 * Shows the server's movie disc copy queue as a list and keeps rows that are still copying up to
 * date. onResume requests the whole list, and onCommandResult passes it to the adapter. Whenever
 * getView draws a row with status "1", it queues that row's ID and starts a Timer if none is
 * running. The Timer posts a round every 5 seconds to the fragment's handler, which requests each
 * queued item's entry. Replies reach onList, which swaps the fresh row into the adapter's list and
 * queues it again while it is still copying, so polling ends once a round finds the queue empty. A
 * tap or the context menu opens item properties, adds a finished copy to the converter, or removes
 * or cancels an item and then reloads the list.
 */
package app.homeserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.SimpleBaseFragment;

public class MovieDiscCopierFragment extends SimpleBaseFragment implements AdapterView.OnItemClickListener, WebServiceClient.ClientListener, WebServiceClient.MessageCallback, WebServiceClient.ListCallback {
    /**
     * Created lazily by getAdapter, so the list view and all server callbacks share this one
     * adapter and its list.
     */
    private MovieDiscCopierAdapter adapter;
    /**
     * Only the Boolean constructor sets this; isNavigationSkipped returns it, so the no-argument
     * constructor leaves it false.
     */
    private boolean embedded = false;
    /**
     * Null whenever no poll schedule is running: queueStatusPoll starts one only while this is
     * null, and the poll task and onPause cancel it and set it back to null.
     */
    private Timer pollTimer;
    /**
     * Bound to the thread that builds the fragment; the poll task posts here so the queue and the
     * status requests are handled on that thread and not on the Timer's own thread.
     */
    private final Handler handler = new Handler();
    /**
     * IDs waiting for a status request; queueStatusPoll keeps each ID at most once, and every poll
     * round removes the IDs it requests.
     */
    private LinkedList<String> pendingIds = new LinkedList<>();
    /**
     * LatestID and TotalItems from the last status-update reply; a change in either one triggers a
     * full list reload.
     */
    private String latestId;
    private String totalItems;

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public MovieDiscCopierFragment(Boolean embedded) {
        this.embedded = embedded;
    }

    public MovieDiscCopierFragment() {
    }

    /**
     * Asks the server to add the item to the converter, and the reply arrives in onMessage3; the
     * flag is false on the first try and true when the request is resent from the Overwrite
     * button.
     */
    private void addToConverter(String str, boolean z) {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        new WebServiceClient(this).requestMessage(str, WebServiceClient.Command.CommandMovieAlvaToAddItemToConverter, z, this);
    }

    private MovieDiscCopierAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new MovieDiscCopierAdapter();
        }
        return this.adapter;
    }

    /**
     * Shows the wait message and requests the full copy list; the reply reaches onCommandResult as
     * CommandGetMovieDiscCopyList and replaces the adapter's list.
     */
    private void loadCopyList() {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        new WebServiceClient(this).start2(WebServiceClient.Command.CommandGetMovieDiscCopyList, null);
    }

    /**
     * Requests one item's current entry with a null ClientListener, so the reply comes only
     * through onList; it is skipped once getActivity returns null, so a late poll round starts no
     * request.
     */
    private void fetchItemStatus(String str) {
        if (getActivity() == null) {
            return;
        }
        new WebServiceClient((WebServiceClient.ClientListener) null).requestList(str, WebServiceClient.Command.CommandGetMovieDiscCopyList, this);
    }

    /**
     * Opens the server item properties screen for the ID, passing this screen's ordinal as
     * item_type along with the report_undefined_disc flag.
     */
    private void openItemProperties(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("id", str);
        bundle.putInt("item_type", FragmentRouter.Screen.MOVIE_DISC_COPIER.ordinal());
        bundle.putBoolean("report_undefined_disc", true);
        ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.SERVER_ITEM_PROPERTIES, bundle);
    }

    /**
     * Sends a per-item command with the ID under key "id"; remove and cancel results come back
     * through onCommandResult, which then reloads the list.
     */
    private void sendItemCommand(String str, WebServiceClient.Command command) {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        WebServiceClient webServiceClient = new WebServiceClient(this);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", str);
        webServiceClient.start2(command, hashMap);
    }

    // Every 5 seconds requests the status of all queued items; stops once the queue is empty.
    private class MovieDiscCopierPollTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask.run executes on the Timer's thread, so the round itself is posted to
            // handler.
            MovieDiscCopierFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Size is read before the loop, so a round requests only the IDs queued at
                    // that moment and removes them, while onList and getView queue again the items
                    // still copying. E.g. with queue [A, B], A still at status 1 and B done, this
                    // round sends A and B and then only A comes back into the queue.
                    int size = MovieDiscCopierFragment.this.pendingIds.size();
                    if (size > 0) {
                        // Stops early once the activity is gone; IDs not yet requested stay in the
                        // queue.
                        for (int i = 0; i < size && MovieDiscCopierFragment.this.getActivity() != null; i++) {
                            MovieDiscCopierFragment.this.fetchItemStatus((String) MovieDiscCopierFragment.this.pendingIds.pollFirst());
                        }
                        return;
                    }
                    // An empty queue means no queued item is still copying, so the schedule is
                    // cancelled and cleared, which lets queueStatusPoll start a fresh one later.
                    if (MovieDiscCopierFragment.this.pollTimer != null) {
                        MovieDiscCopierFragment.this.pollTimer.cancel();
                    }
                    MovieDiscCopierFragment.this.pollTimer = null;
                }
            });
        }
    }

    /**
     * Called for every copying row that getView draws and from onList, so repeat calls are common
     * and contains keeps the queue unique. The first call starts a Timer with zero delay: one
     * round runs at once, then one every 5000 ms.
     */
    private void queueStatusPoll(String str) {
        if (!this.pendingIds.contains(str)) {
            this.pendingIds.add(str);
        }
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new MovieDiscCopierPollTask(), 0, 5000);
        }
    }

    @Override
    public void onCommandResult(WebServiceClient.Command command, ArrayList<HashMap<String, String>> arrayList, WebServiceClient.ConnectionState connectionState, String str) {
        // Replies that arrive after the activity is gone or finishing are dropped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A status-update reply leaves the wait message as it is; every other command result
            // closes it.
            if (command != WebServiceClient.Command.CommandGetMovieDiscCopyListUpdateStatus) {
                ((MainBaseActivity) getActivity()).dismissProgress();
            }
            if (command == WebServiceClient.Command.CommandGetMovieDiscCopyList) {
                // The reply list itself becomes the adapter's list, so onList later edits it in
                // place.
                getAdapter().setItems(arrayList);
                getAdapter().notifyDataSetChanged();
            } else if (command == WebServiceClient.Command.CommandMovieAlvaToRemoveItem || command == WebServiceClient.Command.CommandMovieAlvaToCancelItem) {
                // After a remove or cancel the list is fetched again so the change shows.
                loadCopyList();
            } else if (command == WebServiceClient.Command.CommandGetMovieDiscCopyListUpdateStatus) {
                // Only the first entry is read. The list reloads when either value differs from
                // the stored one, which includes the first reply while both stored values are
                // null. E.g. stored LatestID "12" and a reply of "13" reloads, while identical
                // values skip it; the new values are stored either way.
                String str2 = arrayList.get(0).get("LatestID");
                String str3 = arrayList.get(0).get("TotalItems");
                if ((str2 != null && !str2.equals(this.latestId)) || (str3 != null && !str3.equals(this.totalItems))) {
                    loadCopyList();
                }
                this.latestId = str2;
                this.totalItems = str3;
            }
        }
    }

    @Override
    public void onList(ArrayList<HashMap<String, String>> arrayList) {
        // Only the first entry of the reply is used, and it must hold an "ID". An item the server
        // no longer holds comes back as an empty list.
        if (arrayList == null || arrayList.isEmpty()) return;
        HashMap<String, String> hashMap = arrayList.get(0);
        String str = hashMap.get("ID");
        // The row with the same ID is replaced by the fresh map; if no row matches, nothing is
        // replaced, but a copying item is still queued.
        ArrayList<HashMap<String, String>> items = getAdapter().items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("ID").equals(str)) {
                items.set(i, hashMap);
                break;
            }
        }
        // Still copying, so the item is queued for the next round; any other status drops it from
        // polling.
        if ("1".equals(hashMap.get("Status"))) {
            queueStatusPoll(str);
        }
        // Redraw; getView also queues any row that still has status "1".
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onError3(String str) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((MainBaseActivity) getActivity()).dismissProgress();
            // After the wait message is closed, the error text is shown in an ErrorDialog.
            new ErrorDialog(getActivity(), str);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A tap opens properties; registering the list for a context menu makes a long press call
        // onCreateContextMenu.
        getListView().setOnItemClickListener(this);
        setListAdapter(getAdapter());
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The menu position indexes the adapter's list directly, because getItem and getItemId
        // give back only the position.
        String str = getAdapter().items.get(adapterContextMenuInfo.position).get("ID");
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_properties) {
            openItemProperties(str);
            return true;
        } else if (itemId == R.id.menu_add_to_converter) {
            addToConverter(str, false);
            return true;
        } else if (itemId == R.id.menu_remove) {
            sendItemCommand(str, WebServiceClient.Command.CommandMovieAlvaToRemoveItem);
            return true;
        } else if (itemId != R.id.menu_cancel_copying) {
            return true;
        } else {
            sendItemCommand(str, WebServiceClient.Command.CommandMovieAlvaToCancelItem);
            return true;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        HashMap hashMap = getAdapter().items.get(adapterContextMenuInfo.position);
        contextMenu.setHeaderTitle((CharSequence) hashMap.get("Title"));
        String str = (String) hashMap.get("Status");
        // Properties is always offered. Add to converter appears only for status "0", Cancel
        // copying for "1", and Remove for every other status, including a missing one.
        contextMenu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
        if ("0".equals(str)) {
            contextMenu.add(0, R.id.menu_add_to_converter, 0, getActivity().getString(R.string.add_to_converter));
        }
        if ("1".equals(str)) {
            contextMenu.add(0, R.id.menu_cancel_copying, 0, getActivity().getString(R.string.cancel_copying));
        } else {
            contextMenu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        openItemProperties(getAdapter().items.get(i).get("ID"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; once the list is drawn again, getView restarts polling for the
        // copying rows.
        loadCopyList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling restarts on resume once the reloaded list redraws its copying rows.
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.MOVIE_DISC_COPIER;
    }

    @Override
    public int getTitleResId() {
        return R.string.movie_disc_copier;
    }

    @Override
    public boolean isNavigationSkipped() {
        return this.embedded;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.movie_disc_copier, (ViewGroup) null);
    }

    @Override
    public void onMessage3(boolean z, String str, final String str2) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((MainBaseActivity) getActivity()).dismissProgress();
            if (z) {
                // Only a reply flagged true gets a dialog, which shows the server's message;
                // Overwrite resends the same item with the flag true, and No just closes the
                // dialog.
                new AlertDialog.Builder(getActivity()).setMessage(str).setCancelable(false).setPositiveButton(getActivity().getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MovieDiscCopierFragment.this.addToConverter(str2, true);
                    }
                }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
            }
        }
    }

    /**
     * Adapter over the server's rows, held as string maps keyed by field name; the position serves
     * as both item and ID.
     */
    public class MovieDiscCopierAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> items;

        public void setItems(ArrayList<HashMap<String, String>> arrayList) {
            // Keeps the given list itself rather than a copy, so in-place edits from onList show
            // after notifyDataSetChanged.
            this.items = arrayList;
        }

        @Override
        public int getCount() {
            // Null until the first list arrives, so the list shows as empty until then.
            ArrayList<HashMap<String, String>> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return Integer.valueOf(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View inflate;
            // Reuses the recycled row view when the list supplies one.
            if (view == null) {
                inflate = View.inflate(MovieDiscCopierFragment.this.getActivity(), R.layout.movie_disc_copier_row, (ViewGroup) null);
            } else {
                inflate = view;
            }
            // 8 and 0 are View.GONE and View.VISIBLE, so the first row has no divider.
            inflate.findViewById(R.id.divider).setVisibility(i == 0 ? 8 : 0);
            HashMap hashMap = this.items.get(i);
            TextView textView = (TextView) inflate.findViewById(R.id.title);
            ImageView imageView = (ImageView) inflate.findViewById(R.id.status_icon);
            TextView textView2 = (TextView) inflate.findViewById(R.id.type);
            TextView textView3 = (TextView) inflate.findViewById(R.id.status);
            ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
            // The title line reads as Title (Label).
            textView.setText(((String) hashMap.get("Title")) + " (" + ((String) hashMap.get("Label")) + ")");
            textView2.setText((CharSequence) hashMap.get("Type"));
            // Status: -1 failed, 0 done, 1 copying in progress
            String str4 = (String) hashMap.get("Status");
            if ("-1".equals(str4)) {
                textView3.setText(R.string.failed);
                imageView.setImageResource(2131230863);
                progressBar.setVisibility(View.GONE);
            } else if ("0".equals(str4)) {
                textView3.setText(R.string.done);
                imageView.setImageResource(2131230862);
                progressBar.setVisibility(View.GONE);
            } else if ("1".equals(str4)) {
                // Progress must be an integer string because the bar parses it too; e.g. "42"
                // shows the copying text followed by "... 42%" and sets the bar to 42 of 100.
                String str5 = (String) hashMap.get("Progress");
                String string = MovieDiscCopierFragment.this.getActivity().getString(R.string.copying);
                StringBuilder sb = new StringBuilder();
                sb.append(string);
                sb.append("... ");
                sb.append(str5);
                sb.append("%");
                textView3.setText(sb.toString());
                imageView.setImageResource(2131230861);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(Integer.parseInt(str5));
                // Drawing a copying row queues its ID, which starts polling if it is not already
                // running.
                MovieDiscCopierFragment.this.queueStatusPoll((String) hashMap.get("ID"));
            }
            // Any other status changes neither the status text, the icon nor the bar, so a
            // recycled row keeps what it showed last.
            return inflate;
        }
    }
}
