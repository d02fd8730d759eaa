/*
 * Shows the download queue held by the DownloadManager singleton as a list with per-row progress,
 * size and time left, plus the free space on the storage path. Between onResume and onPause the
 * fragment is a DownloadManager listener, and each callback only calls notifyDataSetChanged, so
 * the adapter re-reads rows by position from the manager and keeps no copy of its own. Tapping a
 * row toggles pausing by renaming its temp file between the ".tmp" and ".tmpp" suffixes and
 * setting the item's status. The context menu offers delete. When parental controls are on, the
 * options menu adds a lock item that either clears the bypass flag or opens the passcode screen,
 * whose result checkParentalControl reads back on the next resume.
 */
package app.homeserver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;
import app.core.DownloadManager;
import app.database.StorageManager;
import app.parental.PasscodeFragment;
import app.util.FragmentRouter;
import app.util.SimpleBaseFragment;

import java.io.File;

public class DownloadsFragment extends SimpleBaseFragment implements AdapterView.OnItemClickListener, DownloadManager.DownloadListener {

    /**
     * Returned unchanged by isNavigationSkipped.
     */
    private boolean navigable = false;

    /**
     * The Boolean is auto-unboxed, so passing null throws a NullPointerException.
     */
    public DownloadsFragment(Boolean navigable) {
        this.navigable = navigable;
    }

    public DownloadsFragment() {
    }

    /**
     * Replaced by a fresh adapter on every onResume. Any instance shows the same data, because it
     * reads from DownloadManager.
     */
    private DownloadsAdapter adapter = null;
    private TextView freeSpaceView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        freeSpaceView = (TextView)view.findViewById(R.id.free_space);
        updateFreeSpace(freeSpaceView);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        registerForContextMenu(listView);

        adapter = new DownloadsAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Free space is available blocks times block size, divided by 1,048,576 and truncated. For
     * example, 250,000 blocks of 4,096 bytes give 1,024,000,000 bytes, which is 976.56 and shows
     * as "976MB".
     */
    private void updateFreeSpace(TextView view) {
        if (view == null) {
            return;
        }
        StatFs stat = new StatFs(StorageManager.INSTANCE.getStoragePath());
        long availableBlocks = stat.getAvailableBlocks();
        long sizePerBlock = stat.getBlockSize();

        // Despite its name, this is the number of bytes per megabyte, used as the divisor below.
        double totalSize = 1024 * 1024;
        // The product is taken in double, so a large block count times block size cannot overflow
        // int arithmetic.
        String totalString = String.valueOf((long)(((double)availableBlocks * (double)sizePerBlock) / totalSize));
        view.setText(getActivity().getString(R.string.storage_space_available) + " " + totalString + "MB");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the listener and adapter are set up, so a passcode result that came back
        // from the passcode screen is applied first.
        checkParentalControl();

        // Paired with removeListener in onPause, so callbacks reach the fragment only while it is
        // resumed.
        DownloadManager.getInstance().addListener(this);

        getListView().setOnItemClickListener(this);

        // Replaces the adapter built in setupViews. The context menu and click handlers use this
        // newer instance from here on.
        adapter = new DownloadsAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadManager.getInstance().removeListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The list position is also the DownloadManager index, because the adapter delegates
        // getItem to the manager.
        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)adapter.getItem(info.position);
        menu.setHeaderTitle(item.title);
        // In-progress states offer "cancel and delete". COMPLETED adds play, and UNKNOWN offers
        // play and delete without details.
        switch (item.status) {
        case WAITING:
        case PAUSED:
        case DOWNLOADING:
        case PAUSING:
            menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.cancel_and_delete));
            break;
        case COMPLETED://download complete
            menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
            menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
            break;
        case UNKNOWN:
            menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DownloadManager.DownloadItem downloadItem = (DownloadManager.DownloadItem)adapter.getItem(info.position);

        // Returning true consumes the selection for every menu id. Delete passes both the item and
        // its position to the manager.
        switch (item.getItemId()) {
        case R.id.menu_play:
            break;
        case R.id.menu_details:
            break;
        case R.id.menu_delete:
            DownloadManager.getInstance().deleteDownload(getActivity(), downloadItem, info.position);
            break;
        }
        return true;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.DOWNLOADS;
    }

    @Override
    public void onItemAdded() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRemoved() {
        adapter.notifyDataSetChanged();
        updateFreeSpace(freeSpaceView);
    }

    @Override
    public void onStatusChanged(String fileName, DownloadManager.DownloadStatus status) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged() {
        adapter.notifyDataSetChanged();
        updateFreeSpace(freeSpaceView);
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)adapter.getItem(position);
        // PAUSED and WAITING are changed here directly. DOWNLOADING is handed to the manager.
        // COMPLETED, UNKNOWN and PAUSING do nothing on tap.
        switch (item.status) {
        // Resuming renames "name.tmpp" back to "name.tmp", marks the item WAITING and asks the
        // manager to restart the queue.
        case PAUSED:
            File oldFile = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmpp");
            File newFile = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmp");
            oldFile.renameTo(newFile);
            item.status = DownloadManager.DownloadStatus.WAITING;
            DownloadManager.getInstance().resumeDownloads(getActivity());
            adapter.notifyDataSetChanged();
            break;
        case DOWNLOADING:
            // Unlike the other two cases, item.status is not set here; the status change is left
            // to the manager.
            DownloadManager.getInstance().pauseCurrentDownload();
            break;
        // A queued item is paused only locally: its temp file gets the ".tmpp" suffix and its
        // status becomes PAUSED, with no manager call.
        case WAITING:
            File oldFile2 = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmp");
            File newFile2 = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmpp");
            oldFile2.renameTo(newFile2);
            item.status = DownloadManager.DownloadStatus.PAUSED;
            adapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onDownloadRestarted(String serverPath) {

    }

    @Override
    public boolean isNavigationSkipped() {
         return navigable ;
    }

    @Override
    public int getTitleResId() {
        return R.string.downloads;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing the menu removes items added elsewhere, so this fragment shows only the lock
        // item, and only when the preference is on.
        menu.clear();

        SharedPreferences settings = AppSettings.getInstance().getDefaultPreferences();
        // Read from the default preferences, and treated as disabled when the key is absent.
        boolean parentalControlsEnabled = settings.getBoolean("key_parental_controls_enable", false);
        if(parentalControlsEnabled) {
            MenuItem item1 = menu.add(0, R.id.menu_parental_controls, 0, getActivity().getString(R.string.parental_controls)).setIcon(R.drawable.ic_lock);
            item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // When blocking is reported, the bypass flag is cleared. Otherwise the
                            // passcode screen opens with a tag that checkParentalControl must
                            // match exactly.
                            if(AppSettings.getInstance().isParentalControlsBlocking()) {
                                AppSettings.getInstance().setParentalControlsBypassed(false);

                            } else {
                                Bundle args = new Bundle();
                                args.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CheckPasscode);
                                args.putString(PasscodeFragment.ArgumentKey.Tag.name(), "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DOWNLOADS");
                                ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, args);
                            }
                            return true;
                        }
                    }
            );

            // Kept in the action bar rather than the overflow menu.
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private void checkParentalControl() {
        MainBaseActivity activity = (MainBaseActivity)getActivity();
        // takePendingBundle hands over the passcode screen's result. Bypass is granted only when
        // it reports success and carries this fragment's tag.
        if (activity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            Bundle bundle = activity.takePendingBundle();
            boolean success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name(), false);
            String tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name(), null);
            if(success && tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_DOWNLOADS")) {
                AppSettings.getInstance().setParentalControlsBypassed(true);
            }
        }
    }

    /**
     * Stores no rows. Count and items come from DownloadManager on each call, so
     * notifyDataSetChanged is enough to show the manager's current state.
     */
    private class DownloadsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public DownloadsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Sizes are kept as whole tenths of a megabyte. For example, totalBytes 15,728,640 gives
         * total 150 and downloadedBytes 5,347,737 gives prog 51, so the row reads "5,1MB/15,0MB".
         */
        private void bindRow(DownloadRowHolder holder, DownloadManager.DownloadItem item) {
            String timeStr = "";
            // A total of zero or less means the size is still unknown, and the else branch shows
            // the starting text.
            if (item.totalBytes > 0) {
                // sizes in tenths of a megabyte
                int total = (int)(item.totalBytes * 10L / 1048576L);
                int prog = (int)(10L * item.downloadedBytes / 1048576L);

                if (item.speed > 0) {
                    // Time left is in seconds, so speed times 1000 is bytes per second; speed is
                    // therefore bytes per millisecond. For example, 10,485,760 bytes left at speed
                    // 50 gives 209 seconds, shown as 3 minutes 29 seconds.
                    long left = (long)((item.totalBytes - item.downloadedBytes) / (item.speed * 1000.0F));
                    // Both tests are strict: exactly 3600 seconds shows as 60 minutes 0 seconds,
                    // and exactly 60 shows as 60 seconds.
                    if (left > 3600) {
                        timeStr = " (" + (left / 3600) + " " + getActivity().getString(R.string.remaining_hours) + " " + ((left % 3600) / 60) + " " + getActivity().getString(R.string.remaining_minutes) + " " + getActivity().getString(R.string.remaining) + ")";
                    } else if (left > 60) {
                        timeStr = " (" + (left / 60) + " " + getActivity().getString(R.string.remaining_minutes) + " " + (left % 60) + " " + getActivity().getString(R.string.remaining_seconds) + " " + getActivity().getString(R.string.remaining) + ")";
                    } else {
                        timeStr = " (" + left  + " " + getActivity().getString(R.string.remaining_seconds) + " " + getActivity().getString(R.string.remaining) + ")";
                    }
                }

                // The bar's max and progress use the same tenth-of-a-megabyte units, so its fill
                // matches the text.
                holder.progressBar.setMax(total);
                holder.progressBar.setProgress(prog);

                // The whole and tenth parts are joined with a hard-coded comma as the decimal
                // separator.
                Integer mb = prog/10;
                String fraction = mb.toString();
                Integer frac = Integer.valueOf(prog % 10);
                fraction = fraction + "," + frac.toString();
                String totalstr = "/"+(total/10)+","+(total%10)+"MB";

                holder.summary.setText(fraction + "MB" + totalstr + timeStr);
            } else {
                // total size is not yet known
                holder.progressBar.setMax(0);
                holder.progressBar.setProgress(0);
                holder.summary.setText(R.string.starting_download);
            }
        }

        /**
         * Inflating with a null parent is why the lint warning is suppressed. The holder stored in
         * the view's tag avoids repeated findViewById calls on recycled rows.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadRowHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.downloads_row, null);
                holder = new DownloadRowHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.summary = (TextView) convertView.findViewById(R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (DownloadRowHolder) convertView.getTag();
            }
            DownloadManager.DownloadItem item = DownloadManager.getInstance().getItem(position);
            holder.title.setText(item.title);
            // A grey background marks a missing thumbnail. Passing a null bitmap also clears the
            // image a recycled row showed before.
            if (item.thumbnail != null) {
                holder.cover.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.cover.setBackgroundColor(Color.GRAY);
            }
            holder.cover.setImageBitmap(item.thumbnail);
            // Only an active download shows the bar and byte counts. Every other status hides the
            // bar and shows a short status text.
            if (item.status == DownloadManager.DownloadStatus.DOWNLOADING) {
                holder.progressBar.setVisibility(View.VISIBLE);
                bindRow(holder, item);
            } else {
                // hide progress bar
                holder.progressBar.setVisibility(View.GONE);
                switch (item.status) {
                // PAUSING reads as paused. COMPLETED, UNKNOWN and any other status fall to the
                // default "tap to play".
                case PAUSING:
                case PAUSED:
                    holder.summary.setText(R.string.paused);
                    break;
                case WAITING:
                    holder.summary.setText(R.string.waiting);
                    break;
                default:
                    holder.summary.setText(R.string.tap_to_play);
                    break;
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return DownloadManager.getInstance().getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return DownloadManager.getInstance().getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable when the manager's list changes.
            return position;
        }

        private class DownloadRowHolder {
            public TextView title = null;
            public ImageView cover = null;
            public ProgressBar progressBar = null;
            public TextView summary = null;
        }
    }
}
