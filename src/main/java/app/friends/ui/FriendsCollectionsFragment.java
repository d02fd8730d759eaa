/*
 * Shows which friends hold collection items, built from a list of string maps passed in the
 * STATUSES argument. onCreate runs loadStatuses, which turns each map into a StatusEntry, shares
 * one UserStatus per user name and flattens the entries grouped by group title in sorted title
 * order. onCreateView then builds the ListView and its adapter, whose rows show name, watched
 * date, media icon, section header and an avatar downloaded once per user on a background thread.
 * Tapping a row opens the item details screen, and clearData recycles avatar bitmaps on reload and
 * on destroy.
 */
package app.friends.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.model.Country;
import app.model.DataSource;
import app.model.Language;
import app.model.MediaFormat;
import app.model.MediaType2;
import app.model.VideoFormat;

import app.itemdetails.ItemDetailsFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import app.util.BaseFragment;
import app.util.FragmentRouter;
import app.util.MediaIconHelper;

import app.core.CoverImageUtils;
import app.database.MovieDatabase;

public class FriendsCollectionsFragment extends BaseFragment {
    /**
     * One list row; firstInGroup marks the entry that shows its group's section header, and user
     * is shared with every other entry of the same user name.
     */
    private class StatusEntry {
        public boolean firstInGroup = false;
        public String group = "";
        public String groupTitle = "";
        public String lastWatched = "";
        public String type = "";
        public String elementType = "";
        public String id = "";
        public boolean isBoxSetParent = false;
        public boolean is3D = false;
        public UserStatus user = null;
        public String languageCode = "";
        public String country = "";
    }

    /**
     * Per-user data shared by all of that user's rows, so the avatar bitmap and avatarRequested
     * flag are kept once per user, not per row.
     */
    private class UserStatus {
        public String name = "";
        public String userName = "";
        public String avatarUrl = "";
        public Bitmap avatar = null;
        public boolean avatarRequested = false;
    }

    /**
     * Adapter reading straight from the entries field, using the position as both index and item
     * id.
     */
    private class StatusListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Reuses the row view ListView hands back, so every visibility and text below is set
            // on each call rather than assumed.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.in_friends_collections_list_item, null);
            }

            TextView tvName = (TextView) row.findViewById(R.id.name);
            TextView tvUsername = (TextView) row.findViewById(R.id.username);
            TextView tvWatched = (TextView) row.findViewById(R.id.watched);
            View viewDivider = row.findViewById(R.id.divider);
            ImageView ivAvatar = (ImageView) row.findViewById(R.id.avatar);
            ImageView ivType = (ImageView) row.findViewById(R.id.type);
            RelativeLayout vSectionTitle = (RelativeLayout) row.findViewById(R.id.section_title_container);
            TextView tvSectionTitle = (TextView) row.findViewById(R.id.section_title);

            // With no display name, the user name moves to the main label and the secondary label
            // is blanked.
            if (TextUtils.isEmpty(entries.get(position).user.name)) {
                tvName.setText(entries.get(position).user.userName);
                tvUsername.setText("");
            } else {
                tvName.setText(entries.get(position).user.name);
                tvUsername.setText(entries.get(position).user.userName);
            }

            // An empty date, or one containing either of these year strings, hides the watched
            // label just like a missing value.
            if (TextUtils.isEmpty(entries.get(position).lastWatched) || entries.get(position).lastWatched.contains("1753") || entries.get(position).lastWatched.contains("1900")) {
                tvWatched.setVisibility(View.GONE);
            } else {
                tvWatched.setText(formatDate(entries.get(position).lastWatched));
                tvWatched.setVisibility(View.VISIBLE);
            }

            // The icon combines element type and type label; a disc format is only set for
            // DiscTitle entries.
            MediaType2 collectionType = toCollectionType(entries.get(position).type, entries.get(position).elementType);
            MediaFormat discFormat = toDiscFormat(entries.get(position).type, entries.get(position).elementType);
            VideoFormat videoFormat = VideoFormat.Companion.fromLabel(entries.get(position).type);
            MediaIconHelper.setMediaIcon(ivType, collectionType, entries.get(position).is3D, entries.get(position).isBoxSetParent, videoFormat, discFormat);

            if (entries.get(position).firstInGroup) {
                tvSectionTitle.setText(entries.get(position).groupTitle);
                vSectionTitle.setVisibility(View.VISIBLE);
            } else {
                vSectionTitle.setVisibility(View.GONE);
            }

            viewDivider.setVisibility(View.VISIBLE);
            // The divider is hidden above the next group's first row so the section header
            // separates groups; the last row keeps it.
            if (entries.size() > position + 1 && entries.get(position + 1).firstInGroup) {
                viewDivider.setVisibility(View.GONE);
            }

            // User avatar...
            if (entries.get(position).user.avatar != null) {
                ivAvatar.setImageBitmap(entries.get(position).user.avatar);
            } else {
                // Starts at most one download per user: avatarRequested stays true even if the
                // download returns null, so a failed avatar is not retried and the row stays
                // blank.
                if (!entries.get(position).user.avatarRequested && !TextUtils.isEmpty(entries.get(position).user.avatarUrl)) {
                    entries.get(position).user.avatarRequested = true;
                    ivAvatar.setImageBitmap(null);

                    final String avatarUrl = entries.get(position).user.avatarUrl;

                    AsyncTask<Void, Void, Bitmap> loadAvatarTask = new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap b = null;

                            if (!TextUtils.isEmpty(avatarUrl)) {
                                // avatarSize is set in onActivityCreated and is 0 before that.
                                b = CoverImageUtils.downloadAndCrop(avatarUrl, true, avatarSize, avatarSize);
                            }

                            return b;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);

                            // With no activity attached the bitmap is recycled instead of stored,
                            // since nothing will display it.
                            if (getActivity() == null) {
                                if (result != null && !result.isRecycled()) {
                                    result.recycle();
                                }
                                return;
                            }

                            // The bitmap goes to the user of whichever entry now sits at that
                            // position, and notifyDataSetChanged redraws so that user's rows show
                            // it; if the list has shrunk below position it is recycled.
                            if (entries.size() > position) {
                                entries.get(position).user.avatar = result;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (result != null && !result.isRecycled()) {
                                    result.recycle();
                                }
                            }
                        }
                    };
                    // The thread pool executor lets avatar downloads run in parallel rather than
                    // one after another.
                    loadAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    // Clears the image for rows whose avatar is pending, failed or has no URL, so
                    // a reused row does not keep another user's picture.
                    ivAvatar.setImageBitmap(null);
                }
            }

            return row;
        }
    }

    /**
     * Maps the element type by exact, case-sensitive match; any other label, including empty,
     * gives UNDEFINED.
     */
    private MediaType2 toCollectionType(String type, String elementType) {
        if ("DiscTitle".equals(elementType)) {
            return MediaType2.DISC;
        } else if ("TVSeries".equals(elementType)) {
            return MediaType2.TV_SERIES;
        } else if ("Movie".equals(elementType)) {
            return MediaType2.MOVIE;
        } else {
            return MediaType2.UNDEFINED;
        }
    }

    /**
     * Only DiscTitle elements get a disc format, chosen by exact match of the type label; type DVD
     * with element Movie still gives UNDEFINED.
     */
    private MediaFormat toDiscFormat(String type, String elementType) {
        if ("DiscTitle".equals(elementType)) {
            if ("DVD".equals(type)) {
                return MediaFormat.DVD;
            } else if ("HD DVD".equals(type)) {
                return MediaFormat.HD_DVD;
            } else if ("Blu-ray".equals(type)) {
                return MediaFormat.BLU_RAY;
            } else if ("4K Ultra HD" .equals(type)) {
                return MediaFormat._4K_ULTRA_HD;
            } else if ("LaserDisc".equals(type)) {
                return MediaFormat.LASER_DISC;
            } else {
                return MediaFormat.UNDEFINED;
            }
        } else {
            return MediaFormat.UNDEFINED;
        }
    }

    /**
     * Tries the US timestamp pattern, then the month-day-year dash pattern, and renders a match as
     * a long date in the default locale; input matching neither is returned unchanged, as is one
     * that parses to the epoch instant (0 ms).
     */
    private String formatDate(String date) {
        String formattedDate = date;

        SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        Date finalDate = null;
        try {
            finalDate = parser.parse(date);
        } catch (Exception ex) {
            // NO-OP
        }

        if (finalDate == null) {
            parser = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            try {
                finalDate = parser.parse(date);
            } catch (Exception ex) {
                //NO-OP
            }

            if (finalDate == null) {
                return formattedDate;
            }
        }

        long milis = finalDate.getTime();
        if (milis != 0) {
            Date formatDate = new Date(milis);
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
            formattedDate = formatter.format(formatDate);
        }

        return formattedDate;
    }

    /**
     * Must run after loadStatuses so the adapter it creates reads filled entries; it also stores
     * the adapter so avatar downloads can refresh the list.
     */
    private void setupList(View parent) {
        ListView lvStatuses = (ListView) parent.findViewById(R.id.item_statuses_list);
        lvStatuses.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (entries.size() <= position) {
                    return;
                }

                StatusEntry item = entries.get(position);
                MediaType2 collectionType = toCollectionType(item.type, item.elementType);

                Bundle args = new Bundle();
                args.putString("InitialItemId", item.id);
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), DataSource.SERVER);
                args.putSerializable("InitialItemCollectionType", collectionType);
                args.putSerializable("ItemCountry",
                        (TextUtils.isEmpty(item.country)) ? Country.NEUTRAL : Country.fromName(item.country));
                // Language is only passed for TV series and movies; discs and undefined types get
                // no ItemLanguage entry.
                if (collectionType == MediaType2.TV_SERIES || collectionType == MediaType2.MOVIE) {
                    args.putSerializable("ItemLanguage",
                            (TextUtils.isEmpty(item.languageCode)) ? Language.NEUTRAL : Language.fromName(item.languageCode));
                }
                // The cast below requires the host to be a MainBaseActivity, and appending the
                // item id to the screen tag gives each opened item its own fragment tag.
                args.putString("USER_NAME", item.user.userName);
                ((MainBaseActivity) getActivity()).showFragmentInternal(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args, FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS.getFragmentTag() + "_" + item.id);
            }
        });

        adapter = new StatusListAdapter();
        lvStatuses.setAdapter(adapter);
    }

    /**
     * Avatar crop size in pixels, truncated from a dimension resource in onActivityCreated.
     */
    private int avatarSize = 0;
    /**
     * Flattened display order built by loadStatuses; the adapter and click listener index into it
     * directly.
     */
    private ArrayList<StatusEntry> entries = new ArrayList<StatusEntry>();
    /**
     * One UserStatus per user name, so entries of the same user share avatar state.
     */
    private HashMap<String, UserStatus> usersByName = new HashMap<String, UserStatus>();
    /**
     * Null until setupList; avatar tasks check it before notifying.
     */
    private StatusListAdapter adapter = null;

    private void loadStatuses(ArrayList<HashMap<String, String>> statuses) {
        // Clearing first recycles old avatars so a reload does not keep previous bitmaps; a null
        // list leaves the screen empty.
        clearData();
        if (statuses == null) {
            return;
        }

        // TreeMap orders groups by title in natural, case-sensitive String order, while entries
        // keep input order within a group; titles B, A, B give A, B, B with the first two marked
        // firstInGroup.
        SortedMap<String, ArrayList<StatusEntry>> groupedEntries = new TreeMap<String, ArrayList<StatusEntry>>();

        for (HashMap<String, String> status : statuses) {

            // Without a UserName there is no user to share, so the map is dropped.
            if (!status.containsKey("UserName")) {
                continue;
            }

            String userName = status.get("UserName");
            // The first map seen for a user name fixes that user's name and avatar URL; later maps
            // with the same name reuse it and their Name and Avatar are ignored.
            if (!usersByName.containsKey(userName)) {
                UserStatus user = new UserStatus();
                user.name = (status.containsKey("Name")) ? status.get("Name") : "";
                user.userName = (status.containsKey("UserName")) ? status.get("UserName") : "";
                user.avatarUrl = (status.containsKey("Avatar")) ? status.get("Avatar") : "";
                user.avatar = null;
                usersByName.put(userName, user);
            }

            StatusEntry entry = new StatusEntry();
            entry.group = (status.containsKey("Group")) ? status.get("Group") : "";
            // The shown title comes from a database lookup on the group key, and grouping below
            // uses this title, so two groups with the same title merge into one section.
            entry.groupTitle = MovieDatabase.instance.getGroupTitle(getActivity(), entry.group);
            entry.user = usersByName.get(userName);
            entry.lastWatched = (status.containsKey("LastWatched")) ? status.get("LastWatched") : "";
            entry.type = (status.containsKey("Type")) ? status.get("Type") : "";
            entry.elementType = (status.containsKey("ElementType")) ? status.get("ElementType") : "";
            entry.id = (status.containsKey("ID")) ? status.get("ID") : "";
            // Flags compare case-insensitively, so TRUE or True count; a missing key gives false.
            entry.isBoxSetParent = (status.containsKey("IsBoxSetParent") && "true".equals(status.get("IsBoxSetParent").toLowerCase()));
            entry.is3D = (status.containsKey("Is3D") && "true".equals(status.get("Is3D").toLowerCase()));
            entry.languageCode = (status.containsKey("LanguageCode")) ? status.get("LanguageCode") : "";
            entry.country = (status.containsKey("Country")) ? status.get("Country") : "";

            ArrayList<StatusEntry> items = null;
            if (!groupedEntries.containsKey(entry.groupTitle)) {
                items = new ArrayList<StatusEntry>();
                groupedEntries.put(entry.groupTitle, items);
                // Only the first entry added under a title is marked, and it stays first after
                // flattening because each list keeps insertion order.
                entry.firstInGroup = true;
            } else {
                items = groupedEntries.get(entry.groupTitle);
            }

            items.add(entry);
        }

        for (Map.Entry<String, ArrayList<StatusEntry>> group : groupedEntries.entrySet()) {
            for (StatusEntry status : group.getValue()) {
                entries.add(status);
            }
        }
    }

    /**
     * Recycles and nulls each live avatar before clearing the users and entries; called on every
     * reload and from onDestroy.
     */
    private void clearData() {
        if (usersByName != null) {
            for (UserStatus user : usersByName.values()) {
                if (user.avatar != null && !user.avatar.isRecycled()) {
                    user.avatar.recycle();
                    user.avatar = null;
                }
            }
            usersByName.clear();
        }

        if (entries != null) {
            entries.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here so avatar downloads started by the adapter crop to the list item avatar size.
        avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Requires a STATUSES argument holding a serializable list of string maps; loading here,
        // before onCreateView, lets setupList's adapter see the filled entries.
        loadStatuses((ArrayList<HashMap<String, String>>) getArguments().getSerializable("STATUSES"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.in_friends_collections_fragment, container, false);
        setupList(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees avatar bitmaps once the fragment is destroyed.
        clearData();
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.IN_FRIENDS_COLLECTIONS;
    }

    @Override
    public int getTitleResId() {
        return R.string.in_friends_collections;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item so this screen shows no options menu entries even though
        // setHasOptionsMenu is on.
        menu.clear();
    }
}
