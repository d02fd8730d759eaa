/*
 * Shows the server's music disc copy queue and keeps rows that are copying or converting up to
 * date. onResume requests the whole list, and onCommandResult passes it to the adapter. getView
 * queues the ID of every row with status "1" or "5", and a Timer posts a round every 5 seconds to
 * the fragment's handler, which requests each queued item's entry. Replies reach onList, which
 * replaces the matching row and queues it again while its status is "1", and the redraw that
 * follows queues copying or converting rows again, so polling ends once a round finds the queue
 * empty. A tap or the context menu opens item properties, or removes or cancels an item and then
 * reloads the list.
 */
package app.homeserver;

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

public class MusicDiscCopierFragment extends SimpleBaseFragment implements AdapterView.OnItemClickListener, WebServiceClient.ClientListener, WebServiceClient.ListCallback {
    private MusicDiscCopierAdapter adapter;
    /**
     * Only the Boolean constructor sets this; isNavigationSkipped returns it.
     */
    private boolean embedded;
    /**
     * Bound to the thread that builds the fragment; poll rounds are posted here from the Timer's
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * LatestID and TotalItems from the last status-update reply; a change in either one triggers a
     * full reload.
     */
    private String latestId;
    /**
     * IDs waiting for a status request, each held at most once; every poll round removes the IDs
     * it requests.
     */
    private LinkedList<String> pendingIds = new LinkedList<>();
    /**
     * Null whenever no poll schedule is running; queueStatusPoll starts one only while this is
     * null.
     */
    private Timer pollTimer;
    private String totalItems;

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public MusicDiscCopierFragment(Boolean bool) {
        this.embedded = bool;
    }

    public MusicDiscCopierFragment() {
    }

    /**
     * Called for every copying or converting row that getView draws and from onList, so contains
     * keeps the queue unique. The first call starts a Timer with zero delay, then rounds follow
     * every 5000 ms.
     */
    private void queueStatusPoll(String str) {
        if (!this.pendingIds.contains(str)) {
            this.pendingIds.add(str);
        }
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new MusicDiscCopierPollTask(), 0, 5000);
        }
    }

    private MusicDiscCopierAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new MusicDiscCopierAdapter();
        }
        return this.adapter;
    }

    /**
     * Sends a per-item command with the ID under key "id"; onCommandResult reloads the list after
     * a remove or cancel.
     */
    private void sendItemCommand(String str, WebServiceClient.Command command) {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        WebServiceClient webServiceClient = new WebServiceClient(this);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", str);
        webServiceClient.start2(command, hashMap);
    }

    /**
     * Opens the server item properties screen for the ID, with this screen's ordinal as item_type.
     */
    private void openItemProperties(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("id", str);
        bundle.putInt("item_type", FragmentRouter.Screen.MUSIC_DISC_COPIER.ordinal());
        ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.SERVER_ITEM_PROPERTIES, bundle);
    }

    /**
     * Shows the wait message and requests the full list; the reply replaces the adapter's list in
     * onCommandResult.
     */
    private void loadCopyList() {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        new WebServiceClient(this).start2(WebServiceClient.Command.CommandGetMusicDiscCopyList, null);
    }

    /**
     * A null ClientListener means the reply comes only through onList.
     */
    private void fetchItemStatus(String str) {
        new WebServiceClient((WebServiceClient.ClientListener) null).requestList(str, WebServiceClient.Command.CommandGetMusicDiscCopyList, this);
    }

    @Override
    public void onCommandResult(WebServiceClient.Command command, ArrayList<HashMap<String, String>> arrayList, WebServiceClient.ConnectionState connectionState, String str) {
        // Replies that arrive after the activity is gone or finishing are dropped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A status-update reply leaves the wait message as it is; other command results close
            // it.
            if (command != WebServiceClient.Command.CommandGetMusicDiscCopyListUpdateStatus) {
                ((MainBaseActivity) getActivity()).dismissProgress();
            }
            if (command == WebServiceClient.Command.CommandGetMusicDiscCopyList) {
                // The reply list itself becomes the adapter's list, so onList edits it in place.
                getAdapter().setItems(arrayList);
                getAdapter().notifyDataSetChanged();
            } else if (command == WebServiceClient.Command.CommandMusicAlvaToRemoveItem || command == WebServiceClient.Command.CommandMusicAlvaToCancelItem) {
                loadCopyList();
            } else if (command == WebServiceClient.Command.CommandGetMusicDiscCopyListUpdateStatus) {
                // Only the first entry is read. The list reloads when either value differs from
                // the stored one, which includes the first reply while both are null; e.g.
                // TotalItems going from "4" to "5" reloads. The new values are stored either way.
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
        // Only the first reply entry is read, and it must contain "ID". An item the server no
        // longer holds comes back as an empty list.
        if (arrayList == null || arrayList.isEmpty()) return;
        HashMap hashMap = arrayList.get(0);
        String str = (String) hashMap.get("ID");
        // Swaps the row with the same ID for the fresh map, stopping at the first match; with no
        // match the list stays as it was.
        ArrayList items = getAdapter().items;
        int i = 0;
        while (true) {
            if (i >= items.size()) {
                break;
            } else if (((String) ((HashMap) items.get(i)).get("ID")).equals(str)) {
                items.set(i, hashMap);
                break;
            } else {
                i++;
            }
        }
        // Only status "1" is queued here; converting rows are queued again when the redraw below
        // reaches getView.
        if ("1".equals(hashMap.get("Status"))) {
            queueStatusPoll(str);
        }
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
        // A tap opens properties; registering for a context menu makes a long press call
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
        } else if (itemId == R.id.menu_remove) {
            sendItemCommand(str, WebServiceClient.Command.CommandMusicAlvaToRemoveItem);
            return true;
        } else if (itemId != R.id.menu_cancel_copying) {
            return true;
        } else {
            sendItemCommand(str, WebServiceClient.Command.CommandMusicAlvaToCancelItem);
            return true;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        HashMap hashMap = getAdapter().items.get(adapterContextMenuInfo.position);
        // The header reads as Artist - Album. Properties is always offered, Cancel copying only
        // for status "1", and Remove for every other status, including a missing one.
        contextMenu.setHeaderTitle(((String) hashMap.get("Artist")) + " - " + ((String) hashMap.get("Album")));
        contextMenu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
        if ("1".equals((String) hashMap.get("Status"))) {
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
        // Reloads on every resume; once the list is drawn again, getView restarts polling for
        // copying and converting rows.
        loadCopyList();
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.MUSIC_DISC_COPIER;
    }

    @Override
    public int getTitleResId() {
        return R.string.music_disc_copier;
    }

    @Override
    public boolean isNavigationSkipped() {
        return this.embedded;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.music_disc_copier, (ViewGroup) null);
    }

    // Every 5 seconds requests the status of all queued items; stops once the queue is empty.
    private class MusicDiscCopierPollTask extends TimerTask {
        @Override
        public void run() {
            MusicDiscCopierFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Size is read first, so a round requests only the IDs queued at that moment,
                    // and each poll removes one; items that are still active are queued again by
                    // onList or getView.
                    int size = MusicDiscCopierFragment.this.pendingIds.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            MusicDiscCopierFragment.this.fetchItemStatus((String) MusicDiscCopierFragment.this.pendingIds.pollFirst());
                        }
                        return;
                    }
                    // An empty queue ends polling; clearing the field lets queueStatusPoll start a
                    // new Timer later.
                    MusicDiscCopierFragment.this.pollTimer.cancel();
                    MusicDiscCopierFragment.this.pollTimer = null;
                }
            });
        }
    }

    /**
     * Adapter over the server's rows, held as string maps keyed by field name; the position serves
     * as both item and ID.
     */
    public class MusicDiscCopierAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> items;

        public void setItems(ArrayList<HashMap<String, String>> arrayList) {
            // Keeps the given list itself rather than a copy, so in-place edits from onList show
            // after notifyDataSetChanged.
            this.items = arrayList;
        }

        @Override
        public int getCount() {
            // Null until the first list arrives, so the list shows as empty until then.
            if (this.items != null) {
                return this.items.size();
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
            // Reuses the recycled row view when the list supplies one.
            if (view == null) {
                view = View.inflate(MusicDiscCopierFragment.this.getActivity(), R.layout.music_disc_copier_row, (ViewGroup) null);
            }
            View view2 = view;
            // 8 and 0 are View.GONE and View.VISIBLE, so the first row has no divider.
            view2.findViewById(R.id.divider).setVisibility(i == 0 ? 8 : 0);
            HashMap hashMap = this.items.get(i);
            TextView textView = (TextView) view2.findViewById(R.id.title);
            ImageView imageView = (ImageView) view2.findViewById(R.id.status_icon);
            TextView textView2 = (TextView) view2.findViewById(R.id.tracks);
            TextView textView3 = (TextView) view2.findViewById(R.id.status);
            ProgressBar progressBar = (ProgressBar) view2.findViewById(R.id.progress_bar);
            textView.setText(((String) hashMap.get("Artist")) + " - " + ((String) hashMap.get("Album")));
            // Shows TotalTracks, a space, then the tracks string, e.g. "12 " followed by that
            // text.
            textView2.setText(((String) hashMap.get("TotalTracks")) + " " + MusicDiscCopierFragment.this.getActivity().getString(R.string.tracks));
            // Status: -2 cancelled, -1 failed, 0 done, 1 copying, 2 partly done, 3/4 waiting, 5 converting
            String str = (String) hashMap.get("Status");
            if ("-2".equals(str)) {
                textView3.setText(R.string.cancelled_by_user);
                imageView.setImageResource(2131230863);
                progressBar.setVisibility(View.GONE);
            } else if ("-1".equals(str)) {
                textView3.setText(R.string.failed);
                imageView.setImageResource(2131230863);
                progressBar.setVisibility(View.GONE);
            } else if ("0".equals(str)) {
                textView3.setText(R.string.done);
                imageView.setImageResource(2131230862);
                progressBar.setVisibility(View.GONE);
            } else if ("1".equals(str)) {
                // Progress must be an integer string because the bar parses it; e.g. "42" shows
                // the copying text followed by "... 42%" with the bar at 42 of 100.
                String str2 = (String) hashMap.get("Progress");
                TextView textView4 = textView3;
                textView4.setText(MusicDiscCopierFragment.this.getActivity().getString(R.string.copying) + "... " + str2 + "%");
                imageView.setImageResource(2131230861);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(Integer.parseInt(str2));
                // Drawing a copying row queues its ID, which starts polling if it is not already
                // running.
                MusicDiscCopierFragment.this.queueStatusPoll((String) hashMap.get("ID"));
            } else if ("2".equals(str)) {
                textView3.setText(R.string.partly_done);
                imageView.setImageResource(2131230864);
                progressBar.setVisibility(View.GONE);
            } else if ("3".equals(str)) {
                textView3.setText(R.string.waiting2);
                imageView.setImageResource(2131230864);
                progressBar.setVisibility(View.GONE);
            } else if ("4".equals(str)) {
                textView3.setText(R.string.waiting2);
                imageView.setImageResource(2131230864);
                progressBar.setVisibility(View.GONE);
            } else if ("5".equals(str)) {
                // Converting reads Progress the same way as copying and also queues the ID, so a
                // converting row is polled again each time getView draws it.
                String str3 = (String) hashMap.get("Progress");
                StringBuilder sb = new StringBuilder();
                sb.append(MusicDiscCopierFragment.this.getActivity().getString(R.string.converting));
                sb.append("... ");
                sb.append(str3);
                sb.append("%");
                textView3.setText(sb.toString());
                imageView.setImageResource(2131230864);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(Integer.parseInt(str3));
                MusicDiscCopierFragment.this.queueStatusPoll((String) hashMap.get("ID"));
            }
            // Any other status changes neither the status text, the icon nor the bar, so a
            // recycled row keeps what it showed last.
            return view2;
        }
    }
}
