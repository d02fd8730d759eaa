/*
 * Shows a friend's media collection in one scrolling list, either as a wall of cover cells or as
 * text rows, with a horizontal selector that switches between the full collection, recently added
 * and recently watched. loadItems first fetches only section letters and counts through
 * SocialRequest, and builds numbered placeholder items from them. When an adapter binds a
 * placeholder it pushes a page range onto a stack, and a background range thread fetches that page
 * and fills in the details. Items that have details but no bitmap go into a bounded queue, which a
 * second background thread drains to download covers. SignalLatch objects let loadItems wait until
 * neither worker is busy, and results reach the UI through handler posts that refresh the adapter.
 * View mode, sort field, sort direction and collection type are saved in the default preferences
 * and read back in onCreate.
 */
package app.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView;
import dk.alvelor.mymoviesforandroidcore.ui.common.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions;

import app.api.SocialRequest;
import app.core.AppSettings;
import app.core.CoverImageUtils;
import app.core.SignalLatch;
import app.database.MovieDatabase;
import app.itemdetails.ItemDetailsFragment;
import app.model.Country;
import app.model.DataSource;
import app.model.Language;
import app.model.MediaFormat;
import app.model.MediaType2;
import app.model.SortField;
import app.model.SortOrder;
import app.model.VideoFormat;
import app.util.BaseFragment;
import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;
import app.util.ViewAnimations;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most of the state below is shared between the main thread and the two lazily started worker
 * threads, which read the loading flags, the items list and the queues directly.
 */
public class FriendCollectionFragment extends BaseFragment {
    /**
     * Built with no looper argument, so it belongs to the thread that constructs the fragment;
     * worker threads post adapter refreshes, dialogs and clearItems through it.
     */
    private Handler handler = new Handler();
    /**
     * Set after a range load returns an error text; from then on startRangeThread refuses to
     * create a new range thread.
     */
    private boolean stopped = false;
    /**
     * Initial value only; onCreate replaces it with the ordinal saved under
     * FRIENDS_COLLECTION_LIST_MODE.
     */
    private ViewMode viewMode = ViewMode.WALL;
    private SortOrder sortDirection = AppSettings.defaultSortOrder;
    private SortField sortType = AppSettings.defaultSortField;
    private CollectionType collectionType = CollectionType.COLLECTION;
    private String userName = "";
    private String friendKey = "";
    private String friendName = "";
    private String avatarUrl = "";
    private ListView listView = null;
    private BaseAdapter adapter = null;
    private int firstVisibleIndex = 0;
    /**
     * Timestamp of the last change of the first visible row, used with firstVisibleIndex to
     * estimate how fast the list is moving.
     */
    private long lastScrollTime = 0;
    private double scrollSpeed = 0.0;
    /**
     * Gate checked by both adapters' bindItem before queuing a range or thumbnail load; false
     * while scrolling is fast.
     */
    private boolean loadThumbnails = true;
    /**
     * Set only in onDestroy; the range thread's loop and its activity check both stop on it.
     */
    private boolean destroyed = false;
    private Thread rangeThread = null;
    /**
     * Wakes the range thread when a range is pushed; the thread resets it before waiting whenever
     * the stack is empty.
     */
    private SignalLatch rangeSignal = new SignalLatch(true);
    /**
     * Reset by the thumbnail thread while it handles an item and signalled when it is done, so
     * loadItems can wait for an in-flight download to finish.
     */
    private SignalLatch thumbSignal = new SignalLatch(true);
    /**
     * Counterpart of thumbSignal for the range thread: reset while a page is being fetched and
     * signalled when that page is finished or dropped.
     */
    private SignalLatch rangeDoneSignal = new SignalLatch(true);
    /**
     * Raised by loadItems so that workers drop results that belong to the list being replaced; the
     * new load task lowers it again once both workers are idle.
     */
    private boolean cancelLoads = false;
    /**
     * Used last-in-first-out: the range thread takes only the top range and discards the rest, so
     * the most recently bound rows win.
     */
    private Stack<PageRange> rangeStack = new Stack();
    /**
     * Stops the thumbnail thread's loop; set only in onDestroy.
     */
    private boolean finished = false;
    private Thread thumbThread = null;
    private SignalLatch thumbQueueSignal = new SignalLatch(true);
    /**
     * Guarded by synchronizing on the queue itself; enqueueThumb keeps it at no more than 15
     * entries.
     */
    private Queue<CollectionItem> thumbQueue = new LinkedList();
    /**
     * The item whose cover the thumbnail thread is downloading right now, checked so that it is
     * not queued a second time.
     */
    private CollectionItem currentThumbItem = null;
    /**
     * One entry per collection position, in server order, where item.position equals list index
     * plus one; it is replaced as a whole after each loadItems.
     */
    private ArrayList<CollectionItem> items = new ArrayList();
    private OverflowMenuLayout overflowMenu = null;
    private AbsListView.OnScrollListener scrollListener;
    private TextView listModeView = null;
    private TextView sortModeView = null;
    private TextView sortDirectionView = null;
    private MenuItem menuItem = null;
    private RelativeLayout toolbarLayout = null;
    private SearchViewWithoutSuggestions searchView = null;
    private LinearLayout titleContainer = null;
    private View toolbarView = null;
    private AsyncTask<Void, Void, Bitmap> avatarTask = null;
    private View.OnClickListener clickListener;
    private WeekAdapter weekAdapter;
    private HorizontalListView weekSelector;
    private List<WeekItem> weekItems;
    private CollectionType initialType;
    /**
     * Width in pixels shared by every selector cell, set to the widest of the three labels so that
     * index and scroll offset convert linearly.
     */
    private float weekWidth;
    private float halfWeekWidth;
    /**
     * Horizontal scroll offset that puts the item at centerIndex in the middle of the screen; it
     * moves together with centerIndex when items are prepended.
     */
    private float scrollTargetX;
    /**
     * Index in weekItems of the item built from the starting type; it starts at 10 and grows when
     * items are prepended.
     */
    private int centerIndex;
    private int selectedIndex;
    /**
     * Index whose type was last applied, so that scrolling back onto the same item does not reload
     * the list.
     */
    private int lastSelectedIndex;
    /**
     * Set after the selector is built or grown, so that the next edge check is skipped once
     * instead of growing the list again right away.
     */
    private boolean edgeSkip;
    private SearchTask searchTask;
    private Timer searchTimer;
    /**
     * Current search text, read by both fetch paths and sent as searchfilter when it is not empty.
     */
    private String searchFilter;
    /**
     * Reloads the list with the unchanged collection type, which picks up the latest searchFilter;
     * posted to the main thread by SearchTask.
     */
    private Runnable searchRunnable;

    /**
     * Sets the week-selector and search defaults and builds the listeners, which need an enclosing
     * instance. The Timer started here owns a background thread until onDestroy cancels it.
     */
    public FriendCollectionFragment() {
        this.initialType = CollectionType.COLLECTION;
        this.weekItems = new ArrayList();
        this.weekAdapter = null;
        this.weekSelector = null;
        this.initialType = CollectionType.COLLECTION;
        this.weekWidth = 0.0F;
        this.halfWeekWidth = 0.0F;
        this.scrollTargetX = 0.0F;
        this.centerIndex = 0;
        this.selectedIndex = 0;
        this.lastSelectedIndex = 0;
        this.edgeSkip = false;
        this.searchTask = null;
        this.searchTimer = new Timer();
        this.searchFilter = "";
        this.searchRunnable = new Runnable() {
            public void run() {
                FriendCollectionFragment.this.setCollectionType(FriendCollectionFragment.this.collectionType);
            }
        };
        this.scrollListener = new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (FriendCollectionFragment.this.firstVisibleIndex != firstVisibleItem) {
                    long now = System.currentTimeMillis();
                    long delta = now - FriendCollectionFragment.this.lastScrollTime;
                    // Speed is row changes per second: a 50 ms gap gives 20, which counts as fast,
                    // while a 200 ms gap gives 5 and loading continues. A gap of zero divides a
                    // double by zero and gives infinity, which also counts as fast.
                    FriendCollectionFragment.this.scrollSpeed = 1.0D / (double)delta * 1000.0D;
                    FriendCollectionFragment.this.firstVisibleIndex = firstVisibleItem;
                    FriendCollectionFragment.this.lastScrollTime = now;
                    // Pending loads are dropped while the list scrolls fast
                    if (FriendCollectionFragment.this.scrollSpeed < 10.0D) {
                        FriendCollectionFragment.this.loadThumbnails = true;
                    } else {
                        FriendCollectionFragment.this.loadThumbnails = false;
                        FriendCollectionFragment.this.clearRangeStack();
                        FriendCollectionFragment.this.clearThumbQueue();
                    }

                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is AbsListView.SCROLL_STATE_IDLE, so loading is allowed again once the list
                // stops, but only rows bound after this point queue new work.
                if (scrollState == 0) {
                    FriendCollectionFragment.this.loadThumbnails = true;
                }

            }
        };
        this.clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.menu_item_list_mode) {
                    // Toggles between the two modes, so any mode other than LIST switches to LIST.
                    switch(FriendCollectionFragment.this.viewMode) {
                        case LIST:
                            FriendCollectionFragment.this.viewMode = ViewMode.WALL;
                            break;
                        default:
                            FriendCollectionFragment.this.viewMode = ViewMode.LIST;
                    }

                    // Saves the ordinal, so the order of the ViewMode constants must not change or
                    // the stored choices will be read back as the wrong mode.
                    AppSettings.getInstance().getDefaultPreferences().edit().putInt("FRIENDS_COLLECTION_LIST_MODE", FriendCollectionFragment.this.viewMode.ordinal()).apply();
                    // Builds a new adapter of the chosen kind over the same items without fetching
                    // anything.
                    FriendCollectionFragment.this.setViewMode(FriendCollectionFragment.this.viewMode);
                } else if (id == R.id.menu_item_sort_mode) {
                    FriendCollectionFragment.this.showSortDialog();
                } else if (id == R.id.menu_item_sort_direction) {
                    // Flips the direction and then reloads everything, because the server orders
                    // the pages and the section counts.
                    switch(FriendCollectionFragment.this.sortDirection) {
                        case ASCENDING:
                            FriendCollectionFragment.this.sortDirection = SortOrder.DESCENDING;
                            break;
                        default:
                            FriendCollectionFragment.this.sortDirection = SortOrder.ASCENDING;
                    }

                    AppSettings.getInstance().getDefaultPreferences().edit().putInt("FRIENDS_COLLECTION_SORT_ORDER", FriendCollectionFragment.this.sortDirection.ordinal()).apply();
                    FriendCollectionFragment.this.setCollectionType(FriendCollectionFragment.this.collectionType);
                }

                // The overflow menu closes after any of the three entries is clicked.
                FriendCollectionFragment.this.overflowMenu.dismiss();
            }
        };
    }

    /**
     * Inflates one selector cell off screen and measures it once with each of the three labels,
     * keeping the widest. measure(0, 0) passes UNSPECIFIED in both dimensions, so each result is
     * the label's natural size. All selector cells and all scroll arithmetic then use this single
     * width, so it must run before buildWeeks computes scrollTargetX.
     */
    private void measureWeekWidths() {
        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService("layout_inflater");
        View view = inflater.inflate(R.layout.releases_list_week_selector_item, this.weekSelector, false);
        TextView textView = (TextView)view.findViewById(R.id.week_label);
        textView.setText((new WeekItem(CollectionType.COLLECTION)).getLabel());
        view.measure(0, 0);
        this.weekWidth = (float)view.getMeasuredWidth();
        this.halfWeekWidth = this.weekWidth / 2.0F;
        textView.setText((new WeekItem(CollectionType.RECENTLY_ADDED)).getLabel());
        view.measure(0, 0);
        if ((float)view.getMeasuredWidth() > this.weekWidth) {
            this.weekWidth = (float)view.getMeasuredWidth();
            this.halfWeekWidth = this.weekWidth / 2.0F;
        }

        textView.setText((new WeekItem(CollectionType.RECENTLY_WATCHED)).getLabel());
        view.measure(0, 0);
        if ((float)view.getMeasuredWidth() > this.weekWidth) {
            this.weekWidth = (float)view.getMeasuredWidth();
            this.halfWeekWidth = this.weekWidth / 2.0F;
        }

    }

    /**
     * TimerTask.cancel stops a task that has not yet run; a task that has already posted its
     * runnable is not affected.
     */
    private void cancelSearchTask() {
        if (this.searchTask != null) {
            this.searchTask.cancel();
        }

    }

    /**
     * Frees every cover bitmap but keeps the items, so the next bind sees a null thumb and queues
     * the download again. It runs in onPause and before the details screen opens.
     */
    private void recycleThumbs() {
        if (this.items != null) {
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
                CollectionItem item = (CollectionItem)iterator.next();
                if (item.thumb != null && !item.thumb.isRecycled()) {
                    item.thumb.recycle();
                    item.thumb = null;
                }
            }
        }

    }

    /**
     * Like recycleThumbs, but afterwards empties the list as well.
     */
    private void clearItems() {
        if (this.items != null) {
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
                CollectionItem item = (CollectionItem)iterator.next();
                if (item.thumb != null && !item.thumb.isRecycled()) {
                    item.thumb.recycle();
                    item.thumb = null;
                }
            }

            this.items.clear();
        }

    }

    /**
     * Empties the queue under its lock and then resets the wake latch, so the thumbnail thread
     * blocks again instead of working through stale entries.
     */
    private void clearThumbQueue() {
        synchronized(this.thumbQueue) {
            this.thumbQueue.clear();
        }

        this.thumbQueueSignal.reset();
    }

    /**
     * Empties the pending ranges and resets rangeSignal, so the range thread waits for the next
     * bind rather than fetching stale pages.
     */
    private void clearRangeStack() {
        synchronized(this.rangeStack) {
            this.rangeStack.clear();
        }

        this.rangeSignal.reset();
    }

    /**
     * Rebuilt on every onPrepareOptionsMenu call, so the stored view references always point to
     * the latest toolbar.
     */
    private RelativeLayout createToolbar() {
        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService("layout_inflater");
        this.toolbarLayout = (RelativeLayout)inflater.inflate(R.layout.friend_collection_fragment_toolbar, (ViewGroup)null);
        this.titleContainer = (LinearLayout)this.toolbarLayout.findViewById(R.id.toolbar_container);
        this.searchView = (SearchViewWithoutSuggestions)this.toolbarLayout.findViewById(R.id.search_container);
        this.searchView.setCloseClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing returns to the title only when the query is empty; with text present,
                // the search field stays visible.
                if (TextUtils.isEmpty(FriendCollectionFragment.this.searchView.getQuery())) {
                    FriendCollectionFragment.this.titleContainer.setVisibility(View.VISIBLE);
                    FriendCollectionFragment.this.searchView.setVisibility(View.GONE);
                }

            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Every keystroke restarts the search delay; when the query becomes empty, the close
            // button is shown explicitly so the user can leave search.
            public boolean onQueryTextChange(String s) {
                FriendCollectionFragment.this.onSearchTextChanged(s);
                if (TextUtils.isEmpty(s)) {
                    FriendCollectionFragment.this.searchView.showCloseButton();
                }

                return true;
            }
        });
        // The display name is preferred and the user name is the fallback when no name argument
        // was given.
        if (TextUtils.isEmpty(this.friendName)) {
            ((TextView)this.toolbarLayout.findViewById(R.id.name)).setText(this.userName);
        } else {
            ((TextView)this.toolbarLayout.findViewById(R.id.name)).setText(this.friendName);
        }

        // Opens the profile screen for the same friend, passing the user name and the friend key
        // along.
        this.toolbarLayout.findViewById(R.id.friend_profile_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putString("FRIEND_USERNAME", FriendCollectionFragment.this.userName);
                fragmentArgs.putString("FRIEND_KEY", FriendCollectionFragment.this.friendKey);
                ((MainBaseActivity)FriendCollectionFragment.this.getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PROFILE, fragmentArgs);
            }
        });
        // Swaps the title for the search field, expands it and gives it focus so typing can start
        // at once.
        this.toolbarLayout.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FriendCollectionFragment.this.titleContainer.setVisibility(View.GONE);
                FriendCollectionFragment.this.searchView.setVisibility(View.VISIBLE);
                FriendCollectionFragment.this.searchView.setIconified(false);
                FriendCollectionFragment.this.searchView.requestFocus();
            }
        });
        // The menu entries are refreshed just before showing, so their labels and widths match the
        // current mode, sort field and direction.
        this.toolbarLayout.findViewById(R.id.overflow_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FriendCollectionFragment.this.updateOverflowMenu();
                FriendCollectionFragment.this.overflowMenu.show();
            }
        });
        // avatarUrl only decides whether to load at all; loadAvatar asks the server for the avatar
        // address again.
        if (!TextUtils.isEmpty(this.avatarUrl)) {
            this.loadAvatar((ImageView)this.toolbarLayout.findViewById(R.id.avatar));
        }

        return this.toolbarLayout;
    }

    /**
     * Adds ten items before the first one by stepping backward through the cycle COLLECTION,
     * RECENTLY_ADDED, RECENTLY_WATCHED. If the first item is COLLECTION, the new items read, left
     * to right, COLLECTION, RECENTLY_ADDED, RECENTLY_WATCHED, and so on, ending in
     * RECENTLY_WATCHED next to it. Each new item is inserted at index 0, so the last one created
     * ends up leftmost.
     */
    private void prependWeeks() {
        WeekItem last = this.weekItems.get(0);
        List<WeekItem> items = new ArrayList(10);

        for(int i = 0; i < 10; ++i) {
            if (last.getType() == CollectionType.COLLECTION) {
                last = new WeekItem(CollectionType.RECENTLY_WATCHED);
            } else if (last.getType() == CollectionType.RECENTLY_ADDED) {
                last = new WeekItem(CollectionType.COLLECTION);
            } else if (last.getType() == CollectionType.RECENTLY_WATCHED) {
                last = new WeekItem(CollectionType.RECENTLY_ADDED);
            } else {
                last = null;
            }

            items.add(0, last);
        }

        // Every stored index and the scroll target shift by the prepended count; with a width of
        // 120 px, scrollTargetX grows by 1200 so it still points at the same item.
        this.centerIndex += items.size();
        this.scrollTargetX += (float)items.size() * this.weekWidth;
        this.selectedIndex += items.size();
        this.edgeSkip = true;
        this.weekItems.addAll(0, items);
        // Passes the number of new items and their total pixel width, so the selector can keep
        // showing the same content.
        this.weekSelector.notifyItemsPrepended(items.size(), (int)((float)items.size() * this.weekWidth));
    }

    /**
     * Adds ten items after the last one, following the cycle forward: COLLECTION is followed by
     * RECENTLY_ADDED, then RECENTLY_WATCHED, then COLLECTION. Indices and scroll offsets do not
     * change, because nothing moves to the left.
     */
    private void appendWeeks() {
        WeekItem last = this.weekItems.get(this.weekItems.size() - 1);
        List<WeekItem> items = new ArrayList(10);

        for(int i = 0; i < 10; ++i) {
            if (last.getType() == CollectionType.COLLECTION) {
                last = new WeekItem(CollectionType.RECENTLY_ADDED);
            } else if (last.getType() == CollectionType.RECENTLY_ADDED) {
                last = new WeekItem(CollectionType.RECENTLY_WATCHED);
            } else if (last.getType() == CollectionType.RECENTLY_WATCHED) {
                last = new WeekItem(CollectionType.COLLECTION);
            } else {
                last = null;
            }

            items.add(last);
        }

        this.edgeSkip = true;
        this.weekItems.addAll(items);
        this.weekAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a window of 1-based positions from 50 before to 50 after the item, clamped to the
     * list. For position 30 in a 60-item list, from becomes 1 (since -20 is not above 0) and to
     * becomes 60 (since 80 is past the end).
     */
    private PageRange rangeFor(CollectionItem item) {
        PageRange range = new PageRange();
        range.from = item.position - 50;
        if (range.from <= 0) {
            range.from = 1;
        }

        range.to = item.position + 50;
        if (range.to > this.items.size()) {
            range.to = this.items.size();
        }

        return range;
    }

    /**
     * Maps the server's ElementType value to a MediaType2; any other value, including an empty
     * one, gives UNDEFINED.
     */
    private MediaType2 parseMediaType(String elementType) {
        if ("DiscTitle".equals(elementType)) {
            return MediaType2.DISC;
        } else if ("TVSeries".equals(elementType)) {
            return MediaType2.TV_SERIES;
        } else {
            return "Movie".equals(elementType) ? MediaType2.MOVIE : MediaType2.UNDEFINED;
        }
    }

    /**
     * An item counts as lent only when LentDue is not empty and matches neither of the two fixed
     * timestamp strings below.
     */
    private boolean isLent(CollectionItem item) {
        if (!TextUtils.isEmpty(item.lentDue) && !"1/1/1753 12:00:00 AM".equals(item.lentDue)) {
            return !"1/1/1970 1:00:00 AM".equals(item.lentDue);
        } else {
            return false;
        }
    }

    /**
     * Tries the full timestamp pattern first and then a dash-separated date; if neither parses,
     * the input string is returned unchanged. A parsed instant of exactly zero milliseconds also
     * returns the input. Otherwise the date is shown with DateFormat.LONG in the default locale.
     */
    private String formatDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        Date d = null;
        try {
            d = format.parse(dateString);
        } catch (Exception e) {
        }

        if (d == null) {
            format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

            try {
                d = format.parse(dateString);
            } catch (Exception e) {
            }

            if (d == null) {
                return dateString;
            }
        }

        long time = d.getTime();
        if (time != 0L) {
            d = new Date(time);
            return DateFormat.getDateInstance(1).format(d);
        }

        return dateString;
    }

    /**
     * Requires the USERNAME, FRIEND_KEY, NAME and AVATAR_URL arguments. The view mode and
     * collection type are read back from saved ordinals, and the sort settings from saved codes.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.userName = this.getArguments().getString("USERNAME");
        this.friendKey = this.getArguments().getString("FRIEND_KEY");
        this.friendName = this.getArguments().getString("NAME");
        this.avatarUrl = this.getArguments().getString("AVATAR_URL");
        this.viewMode = ViewMode.values()[AppSettings.getInstance().getDefaultPreferences().getInt("FRIENDS_COLLECTION_LIST_MODE", ViewMode.WALL.ordinal())];
        this.sortDirection = SortOrder.fromValue(AppSettings.getInstance().getDefaultPreferences().getInt("FRIENDS_COLLECTION_SORT_ORDER", AppSettings.defaultSortOrder.getValue()));
        this.sortType = SortField.fromCode(AppSettings.getInstance().getDefaultPreferences().getInt("FRIENDS_COLLECTION_SORT_TYPE", AppSettings.defaultSortField.getCode()));
        this.collectionType = CollectionType.values()[AppSettings.getInstance().getDefaultPreferences().getInt("FRIENDS_COLLECTION_LIST_TYPE", CollectionType.COLLECTION.ordinal())];
        // A stored code that SortField does not recognise falls back to the app default, so the
        // later sort code is always a real field.
        if (this.sortType == SortField.UNDEFINED) {
            this.sortType = AppSettings.defaultSortField;
        }

        // Remembered so that buildWeeks can put this type at the centre of the selector.
        this.initialType = this.collectionType;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friend_collection_fragment, container, false);
        this.setupListView(v);
        return v;
    }

    /**
     * The selector lives in the activity's layout rather than the fragment's view, so it is looked
     * up only once the activity is created.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setupWeekSelector();
    }

    private void setupListView(View root) {
        this.listView = (ListView)root.findViewById(R.id.collection_list);
        this.listView.setFastScrollEnabled(true);
        this.listView.setOnScrollListener(this.scrollListener);
    }

    /**
     * The order matters: widths must be measured before buildWeeks computes scrollTargetX, and
     * buildWeeks must run before selectedIndex is copied from centerIndex. edgeSkip is set last so
     * that the first visible-range callback does not grow the list at once.
     */
    private void setupWeekSelector() {
        this.weekItems = new ArrayList();
        this.weekSelector = (HorizontalListView)this.getActivity().findViewById(R.id.list_type_selector);
        this.weekAdapter = new WeekAdapter();
        this.measureWeekWidths();
        this.buildWeeks();
        this.selectedIndex = this.centerIndex;
        this.weekSelector.setAdapter(this.weekAdapter);
        this.weekSelector.setListener(new WeekSelectorListener());
        this.weekSelector.jumpToX((int)this.scrollTargetX);
        this.edgeSkip = true;
    }

    /**
     * Fills weekItems with 21 entries and computes the scroll offset that centres entry 10. None
     * of the three branches runs for any other type, which would leave the list empty.
     */
    private void buildWeeks() {
        ArrayList<CollectionType> types = new ArrayList();
        CollectionType collection = CollectionType.COLLECTION;
        CollectionType watched = CollectionType.RECENTLY_WATCHED;
        CollectionType added = CollectionType.RECENTLY_ADDED;
        // 21 entries cycling through the types, with the initial type at the center index 10
        if (this.initialType == collection) {
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
        } else if (this.initialType == watched) {
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
        } else if (this.initialType == added) {
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
            types.add(collection);
            types.add(added);
            types.add(watched);
        }

        // Index 10 has the starting type in each sequence: each cycle has length 3 and starts one
        // step before that type, so 10 mod 3 = 1 lands on it.
        this.centerIndex = 10;

        for(int i = 0; i < 21; ++i) {
            WeekItem item = new WeekItem(types.get(i));
            this.weekItems.add(item);
        }

        int screenSide;
        // 1 is Configuration.ORIENTATION_PORTRAIT, where the screen width is the short side.
        if (this.getActivity().getResources().getConfiguration().orientation == 1) {
            screenSide = MyMoviesApp.screenShortSide;
        } else {
            screenSide = MyMoviesApp.screenLongSide;
        }

        // Centres entry 10. With 21 entries of 200 px on a 1080 px wide screen, the offset is 2100
        // - 540 = 1560. That moves the midpoint of entry 10, at 2000 + 100, to the screen centre
        // at 540.
        this.scrollTargetX = (float)this.weekItems.size() * this.weekWidth / 2.0F - (float)screenSide / 2.0F;
    }

    /**
     * Re-registers with the activity and rebinds the visible rows, which queues downloads again
     * for the covers that onPause recycled.
     */
    public void onResume() {
        super.onResume();
        this.registerWithActivity();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

    }

    public void onPause() {
        super.onPause();
        this.recycleThumbs();
    }

    /**
     * The flags are set before the interrupts, so the interrupted threads leave their loops
     * instead of waiting again. Cancelling the Timer also discards any pending search task.
     */
    public void onDestroy() {
        this.destroyed = true;
        this.finished = true;
        this.searchTimer.cancel();
        if (this.rangeThread != null) {
            this.rangeThread.interrupt();
        }

        if (this.thumbThread != null) {
            this.thumbThread.interrupt();
        }

        this.clearItems();
        super.onDestroy();
    }

    /**
     * Clears the menu and installs a freshly built toolbar as an always-shown, expanded action
     * view, recreating the overflow menu as well.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (this.getActivity() != null) {
            menu.clear();
            this.toolbarView = this.createToolbar();
            this.menuItem = menu.add(0, R.id.menu_item, 0, this.getActivity().getString(R.string.menu));
            this.menuItem.setActionView(this.toolbarView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            this.menuItem.expandActionView();
            this.setupOverflowMenu();
        }

    }

    /**
     * Registers this fragment with the activity only when a profile screen is in the activity's
     * stack and a current fragment exists.
     */
    private void registerWithActivity() {
        MainBaseActivity activity = (MainBaseActivity)this.getActivity();
        if (activity.isScreenInStack(FragmentRouter.Screen.PROFILE) && activity.getCurrentFragment() != null) {
            activity.registerFragment(this);
        }

    }

    /**
     * The three entry views are cached for updateOverflowMenu, and all of them share
     * clickListener, which tells them apart by view id.
     */
    private void setupOverflowMenu() {
        this.overflowMenu = new OverflowMenuLayout(this.getActivity());
        View menuContents = this.overflowMenu.inflateMenu(R.layout.overflow_menu_layout_friends_collection_fragment, null);
        if (menuContents != null) {
            this.listModeView = (TextView)menuContents.findViewById(R.id.menu_item_list_mode);
            this.sortModeView = (TextView)menuContents.findViewById(R.id.menu_item_sort_mode);
            this.sortDirectionView = (TextView)menuContents.findViewById(R.id.menu_item_sort_direction);
            this.listModeView.setOnClickListener(this.clickListener);
            this.sortModeView.setOnClickListener(this.clickListener);
            this.sortDirectionView.setOnClickListener(this.clickListener);
        }

    }

    /**
     * Runs at most one avatar load at a time, since avatarTask stays non-null until onPostExecute.
     * The background step asks the server for the user's attributes and, when an Avatar value is
     * present, downloads and crops it to a square of side_menu_avatar_size.
     */
    private void loadAvatar(final ImageView avatarView) {
        if (this.avatarTask == null && avatarView != null) {
            this.avatarTask = new AsyncTask<Void, Void, Bitmap>() {
                private StringBuffer buffer = new StringBuffer();

                protected Bitmap doInBackground(Void... params) {
                    Bitmap bm = null;
                    FragmentActivity activity = FriendCollectionFragment.this.getActivity();
                    if (activity == null) {
                        return bm;
                    } else {
                        SocialRequest request = new SocialRequest();
                        HashMap<String, String> args = new HashMap();
                        args.put("user", FriendCollectionFragment.this.userName);
                        HashMap<String, String> response = request.fetchAttributes(SocialRequest.SocialCommand.CommandCheckUserCollection, args, this.buffer, 30000);
                        if (response != null && response.containsKey("Avatar") && !TextUtils.isEmpty((CharSequence)response.get("Avatar"))) {
                            int size = (int)activity.getResources().getDimension(R.dimen.side_menu_avatar_size);
                            bm = CoverImageUtils.downloadAndCrop(response.get("Avatar"), true, size, size);
                            return bm;
                        } else {
                            return bm;
                        }
                    }
                }

                protected void onPostExecute(Bitmap bm) {
                    super.onPostExecute(bm);
                    // If the fragment has lost its activity, the bitmap is recycled at once. Every
                    // branch clears avatarTask so a later toolbar can load the avatar again.
                    if (FriendCollectionFragment.this.getActivity() == null) {
                        if (bm != null && !bm.isRecycled()) {
                            bm.recycle();
                        }

                        FriendCollectionFragment.this.avatarTask = null;
                    } else if (bm == null) {
                        FriendCollectionFragment.this.avatarTask = null;
                    } else {
                        if (avatarView != null) {
                            CoverImageUtils.recycleImageView(avatarView);
                            avatarView.setImageBitmap(bm);
                        }

                        FriendCollectionFragment.this.avatarTask = null;
                    }
                }
            };
            this.avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.FRIEND_COLLECTION;
    }

    @Override
    public int getTitleResId() {
        return R.string.empty_string;
    }

    /**
     * Replaces the whole list. It shows a wait message, raises cancelLoads and detaches the
     * adapter, so that no row binds queue work for the old items while the new fetch runs.
     */
    private void loadItems() {
        if (this.getActivity() != null) {
            ((MainBaseActivity)this.getActivity()).showWaitMessage();
            this.cancelLoads = true;
            this.listView.setAdapter(null);
            this.adapter = null;
            (new AsyncTask<Void, Void, ArrayList<CollectionItem>>() {
                private StringBuffer buffer = new StringBuffer();

                protected ArrayList<CollectionItem> doInBackground(Void... params) {
                    try {
                        // Waits until neither worker is in the middle of an item, then lowers
                        // cancelLoads. An interrupt ends the task with an empty list.
                        FriendCollectionFragment.this.thumbSignal.await();
                        FriendCollectionFragment.this.rangeDoneSignal.await();
                    } catch (InterruptedException e) {
                        return new ArrayList();
                    }

                    FriendCollectionFragment.this.cancelLoads = false;
                    SocialRequest request = new SocialRequest();
                    HashMap<String, String> args = new HashMap();
                    args.put("user", FriendCollectionFragment.this.userName);
                    if (!TextUtils.isEmpty(FriendCollectionFragment.this.searchFilter)) {
                        args.put("searchfilter", FriendCollectionFragment.this.searchFilter);
                    }

                    // Only the full collection uses the chosen direction, with combine sent unless
                    // sorting by title. The recent lists always come newest first and combined.
                    if (FriendCollectionFragment.this.collectionType == CollectionType.COLLECTION) {
                        args.put("sortdirection", FriendCollectionFragment.this.sortDirection.getLabel());
                        if (FriendCollectionFragment.this.sortType != SortField.TITLE) {
                            args.put("combine", "true");
                        }
                    } else {
                        args.put("sortdirection", SortOrder.DESCENDING.getLabel());
                        args.put("combine", "true");
                    }

                    // This call returns only section letters and counts; titles and covers are
                    // fetched page by page later by loadRange.
                    HashMap<String, ArrayList<HashMap<String, String>>> response = request.fetchElements(SocialRequest.SocialCommand.CommandGetFriendUserCollectionSections, args, this.buffer, 30000);
                    // Old bitmaps are freed on the main thread, where the adapters read them,
                    // before the new list is handed over.
                    FriendCollectionFragment.this.handler.post(new Runnable() {
                        public void run() {
                            FriendCollectionFragment.this.clearItems();
                        }
                    });
                    return FriendCollectionFragment.this.parseItems(response);
                }

                protected void onPostExecute(ArrayList<CollectionItem> l) {
                    super.onPostExecute(l);
                    if (FriendCollectionFragment.this.getActivity() != null) {
                        ((MainBaseActivity)FriendCollectionFragment.this.getActivity()).dismissProgress();
                        // If the request wrote error text, a dialog is shown and the list stays
                        // detached. Otherwise the parsed placeholders become the items and a new
                        // adapter is built over them.
                        if (!TextUtils.isEmpty(this.buffer.toString())) {
                            new ErrorDialog(FriendCollectionFragment.this.getActivity(), this.buffer.toString());
                        } else {
                            FriendCollectionFragment.this.clearItems();
                            FriendCollectionFragment.this.items = l;
                            FriendCollectionFragment.this.setViewMode(FriendCollectionFragment.this.viewMode);
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    /**
     * Downloads the cover at its own size into item.thumb; the empty return value is what the
     * thumbnail thread checks as its error text.
     */
    private String loadThumb(CollectionItem item) {
        if (this.getActivity() == null) {
            return "";
        } else {
            item.thumb = CoverImageUtils.downloadAndCrop(item.cover, false, 0, 0);
            return "";
        }
    }

    /**
     * Fetches details for positions from to to, using sort arguments that match the current type,
     * so the page lines up with the section skeleton. It returns the request's error text, or an
     * empty string after copying the page into items.
     */
    private String loadRange(PageRange range) {
        StringBuffer buffer = new StringBuffer();
        SocialRequest request = new SocialRequest();
        HashMap<String, String> args = new HashMap();
        args.put("user", this.userName);
        args.put("from", String.valueOf(range.from));
        args.put("to", String.valueOf(range.to));
        if (!TextUtils.isEmpty(this.searchFilter)) {
            args.put("searchfilter", this.searchFilter);
        }

        if (this.collectionType == CollectionType.COLLECTION) {
            args.put("sortdirection", this.sortDirection.getLabel());
            args.put("sortby", String.valueOf(this.sortType.getCode()));
        } else if (this.collectionType == CollectionType.RECENTLY_ADDED) {
            args.put("sortdirection", SortOrder.DESCENDING.getLabel());
            args.put("sortby", String.valueOf(SortField.ADDED_DATE.getCode()));
        } else if (this.collectionType == CollectionType.RECENTLY_WATCHED) {
            args.put("sortdirection", SortOrder.DESCENDING.getLabel());
            args.put("sortby", String.valueOf(SortField.WATCHED_DATE.getCode()));
        }

        HashMap<String, ArrayList<HashMap<String, String>>> result = request.fetchElements(SocialRequest.SocialCommand.CommandGetFriendUserCollection, args, buffer, 30000);
        String response = buffer.toString();
        if (!TextUtils.isEmpty(response)) {
            return response;
        } else {
            this.fillItems(result, range.from, range.to);
            response = "";
            return response;
        }
    }

    /**
     * Turns the section list into numbered placeholders. For sections A with 2 elements and B with
     * 3, it creates positions 1 to 5, with sectionStart set on positions 1 and 3. Sections that
     * lack either key are skipped, and a null response gives an empty list.
     */
    private ArrayList<CollectionItem> parseItems(HashMap<String, ArrayList<HashMap<String, String>>> result) {
        ArrayList<CollectionItem> returnItems = new ArrayList();
        if (result == null) {
            return returnItems;
        } else {
            int position = 1;
            Iterator sectionIterator = ((ArrayList)result.get("sections")).iterator();

            while(sectionIterator.hasNext()) {
                HashMap<String, String> section = (HashMap)sectionIterator.next();
                if (section.containsKey("StartingLetter") && section.containsKey("ElementCount")) {
                    int elementCount = Integer.parseInt(section.get("ElementCount"));

                    for(int i = 0; i < elementCount; ++i) {
                        CollectionItem item = new CollectionItem();
                        if (i == 0) {
                            item.sectionStart = true;
                        } else {
                            item.sectionStart = false;
                        }

                        item.position = position;
                        item.sectionLetter = section.get("StartingLetter");
                        ++position;
                        returnItems.add(item);
                    }
                }
            }

            return returnItems;
        }
    }

    /**
     * Starts the thumbnail thread if needed and then adds the item unless it is already queued or
     * being downloaded. Because CollectionItem does not override equals, this compares identity.
     * When 15 items are waiting, the oldest is dropped first, so the newest binds are kept.
     */
    private void enqueueThumb(CollectionItem item) {
        this.startThumbThread();
        synchronized(this.thumbQueue) {
            if (this.thumbQueue.contains(item) || this.currentThumbItem != null && this.currentThumbItem.equals(item)) {
                return;
            }

            while(this.thumbQueue.size() >= 15) {
                ((LinkedList)this.thumbQueue).remove(0);
            }

            this.thumbQueue.add(item);
        }

        this.thumbQueueSignal.signal();
    }

    /**
     * Each bind of a row without details pushes a new range; rapid binds pile up, but the range
     * thread keeps only the top one.
     */
    private void enqueueRange(PageRange range) {
        this.startRangeThread();
        synchronized(this.rangeStack) {
            this.rangeStack.push(range);
        }

        this.rangeSignal.signal();
    }

    // Narrows the range so that items at both ends that already have details are not requested again
    private void adjustRange(PageRange range) {
        // Example: for the range 1 to 101, if positions 1 to 40 already have details, the first
        // loop moves from to 41. If positions 90 to 101 also do, the second loop moves to back to
        // 89.
        int i = range.from - 1;

        for(int indexTo = range.to - 1; i < indexTo && i >= 0 && this.items.size() >= i && this.items.get(i).hasDetails; ++i) {
            ++range.from;
        }

        int indexFrom = range.from - 1;

        for(int indexTo = range.to - 1; indexTo >= indexFrom && indexTo >= 0 && this.items.size() >= indexTo && this.items.get(indexTo).hasDetails; --indexTo) {
            --range.to;
        }

    }

    /**
     * Debounces search by one second. Three keystrokes 300 ms apart cancel the first two tasks, so
     * only one reload runs, one second after the last key. searchFilter changes at once, so a page
     * fetch that starts meanwhile already sends the new text.
     */
    private void onSearchTextChanged(String text) {
        this.cancelSearchTask();
        this.searchFilter = text;
        this.searchTask = new SearchTask();
        this.searchTimer.schedule(this.searchTask, 1000L);
    }

    /**
     * Offers seven sort fields. A different choice is saved by its code and the list is reloaded;
     * picking the current field does nothing.
     */
    private void showSortDialog() {
        ArrayList<SortField> keys = new ArrayList();
        keys.add(SortField.TITLE);
        keys.add(SortField.RATING);
        keys.add(SortField.PRODUCTION_YEAR);
        keys.add(SortField.RUNNING_TIME);
        keys.add(SortField.RELEASE_DATE);
        keys.add(SortField.ADDED_DATE);
        keys.add(SortField.WATCHED_DATE);
        // The preselected entry is the sort field in use, stored as FRIENDS_COLLECTION_SORT_TYPE.
        SortField selectedSort = this.sortType;
        DialogHelper.showSortDialog(this.getActivity(), keys, selectedSort, new DialogHelper.SortDialogListener() {
            @Override
            public void onSelected(SortField item) {
                if (FriendCollectionFragment.this.sortType != item) {
                    FriendCollectionFragment.this.sortType = item;
                    AppSettings.getInstance().getDefaultPreferences().edit().putInt("FRIENDS_COLLECTION_SORT_TYPE", FriendCollectionFragment.this.sortType.getCode()).apply();
                    FriendCollectionFragment.this.setCollectionType(FriendCollectionFragment.this.collectionType);
                }

            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Opens the server-backed details screen for one item. The country falls back to NEUTRAL when
     * empty, and a language is passed only for movies and TV series. Bitmaps are recycled first,
     * and rebinding on resume downloads them again.
     */
    private void openItemDetails(CollectionItem item) {
        MediaType2 itemMediaType = this.parseMediaType(item.elementType);
        Bundle args = new Bundle();
        args.putString("InitialItemId", item.itemId);
        args.putSerializable("InitialItemCollectionType", itemMediaType);
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), DataSource.SERVER);
        args.putSerializable("ItemCountry", TextUtils.isEmpty(item.country) ? Country.NEUTRAL : Country.fromName(item.country));
        if (itemMediaType == MediaType2.TV_SERIES || itemMediaType == MediaType2.MOVIE) {
            args.putSerializable("ItemLanguage", TextUtils.isEmpty(item.languageCode) ? Language.NEUTRAL : Language.fromName(item.languageCode));
        }

        args.putString("USER_NAME", this.userName);
        this.recycleThumbs();
        ((MainBaseActivity)this.getActivity()).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args);
    }

    /**
     * Started on the first enqueue. Each pass waits while the queue is empty, then takes one item
     * and downloads its cover unless it has no cover or already has a bitmap. thumbSignal is low
     * only during that pass, which is what loadItems waits for.
     */
    private void startThumbThread() {
        if (this.thumbThread == null) {
            this.thumbThread = new Thread(new Runnable() {
                public void run() {
                    do {
                        if (FriendCollectionFragment.this.thumbQueue.isEmpty()) {
                            FriendCollectionFragment.this.thumbQueueSignal.reset();

                            try {
                                FriendCollectionFragment.this.thumbQueueSignal.await();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                        FriendCollectionFragment.this.thumbSignal.reset();
                        synchronized(FriendCollectionFragment.this.thumbQueue) {
                            FriendCollectionFragment.this.currentThumbItem = FriendCollectionFragment.this.thumbQueue.poll();
                        }

                        if (FriendCollectionFragment.this.currentThumbItem == null || TextUtils.isEmpty(FriendCollectionFragment.this.currentThumbItem.cover) || FriendCollectionFragment.this.currentThumbItem.thumb != null) {
                            FriendCollectionFragment.this.thumbSignal.signal();
                        } else if (FriendCollectionFragment.this.getActivity() != null && !FriendCollectionFragment.this.finished) {
                            final String error = FriendCollectionFragment.this.loadThumb(FriendCollectionFragment.this.currentThumbItem);
                            // If the list is being replaced, the queued items belong to the old
                            // list, so they are dropped, and the downloaded bitmap is not shown.
                            if (FriendCollectionFragment.this.cancelLoads) {
                                synchronized(FriendCollectionFragment.this.thumbQueue) {
                                    FriendCollectionFragment.this.thumbQueue.clear();
                                }

                                FriendCollectionFragment.this.thumbSignal.signal();
                            } else {
                                FriendCollectionFragment.this.thumbSignal.signal();
                                if (!TextUtils.isEmpty(error)) {
                                    FriendCollectionFragment.this.handler.post(new Runnable() {
                                        public void run() {
                                            if (FriendCollectionFragment.this.getActivity() != null) {
                                                new ErrorDialog(FriendCollectionFragment.this.getActivity(), error);
                                            }

                                        }
                                    });
                                } else {
                                    // Refreshes from the main thread, and only if no reload has
                                    // begun since the download finished.
                                    FriendCollectionFragment.this.handler.post(new Runnable() {
                                        public void run() {
                                            if (FriendCollectionFragment.this.getActivity() != null) {
                                                if (FriendCollectionFragment.this.adapter != null) {
                                                    if (FriendCollectionFragment.this.cancelLoads) {
                                                        return;
                                                    }

                                                    FriendCollectionFragment.this.adapter.notifyDataSetChanged();
                                                }

                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            FriendCollectionFragment.this.thumbSignal.signal();
                            return;
                        }
                    } while(!FriendCollectionFragment.this.finished);

                }
            });
            this.thumbThread.start();
        }
    }

    /**
     * Started on the first enqueue unless a previous range error set stopped. Each pass takes the
     * newest range, trims the rows that already have details, fetches the page, and posts an
     * adapter refresh. rangeDoneSignal is low while a page is in flight.
     */
    private void startRangeThread() {
        if (this.rangeThread == null) {
            if (this.stopped) {
                return;
            }

            this.rangeThread = new Thread(new Runnable() {
                public void run() {
                    do {
                        if (FriendCollectionFragment.this.rangeStack.isEmpty()) {
                            FriendCollectionFragment.this.rangeSignal.reset();

                            try {
                                FriendCollectionFragment.this.rangeSignal.await();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                        FriendCollectionFragment.this.rangeDoneSignal.reset();
                        PageRange currentRange;
                        // Only the most recently requested range is loaded
                        synchronized(FriendCollectionFragment.this.rangeStack) {
                            currentRange = FriendCollectionFragment.this.rangeStack.isEmpty() ? null : FriendCollectionFragment.this.rangeStack.pop();
                            FriendCollectionFragment.this.rangeStack.clear();
                        }

                        // The stack can be emptied between the wake-up and the lock, for example
                        // by clearRangeStack during a fast scroll; the done signal is still raised
                        // before waiting again.
                        if (currentRange == null) {
                            FriendCollectionFragment.this.rangeDoneSignal.signal();
                            continue;
                        }

                        if (FriendCollectionFragment.this.getActivity() != null && !FriendCollectionFragment.this.destroyed) {
                            FriendCollectionFragment.this.adjustRange(currentRange);
                            final String error = FriendCollectionFragment.this.loadRange(currentRange);
                            // A reload started during the fetch, so this page's effect is not
                            // shown and no refresh is posted.
                            if (FriendCollectionFragment.this.cancelLoads) {
                                FriendCollectionFragment.this.rangeDoneSignal.signal();
                            } else {
                                if (!TextUtils.isEmpty(error)) {
                                    FriendCollectionFragment.this.handler.post(new Runnable() {
                                        public void run() {
                                            if (FriendCollectionFragment.this.getActivity() != null) {
                                                FriendCollectionFragment.this.rangeDoneSignal.signal();
                                                new ErrorDialog(FriendCollectionFragment.this.getActivity(), error);
                                            }

                                        }
                                    });
                                    // After an error the thread ends, and stopped keeps
                                    // startRangeThread from creating another one, so no further
                                    // pages load for this fragment.
                                    FriendCollectionFragment.this.stopped = true;
                                    return;
                                }

                                FriendCollectionFragment.this.handler.post(new Runnable() {
                                    public void run() {
                                        // The signal is sent before any check, so loadItems
                                        // can proceed even if the result is dropped.
                                        FriendCollectionFragment.this.rangeDoneSignal.signal();
                                        if (FriendCollectionFragment.this.getActivity() != null) {
                                            if (FriendCollectionFragment.this.adapter != null) {
                                                if (FriendCollectionFragment.this.cancelLoads) {
                                                    return;
                                                }

                                                FriendCollectionFragment.this.adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            return;
                        }
                    } while(!FriendCollectionFragment.this.destroyed);

                }
            });
            this.rangeThread.start();
        }
    }

    /**
     * Creates a new adapter each time. WallAdapter groups the current items into rows when it is
     * constructed, so this must run after items is replaced.
     */
    private void setViewMode(ViewMode mode) {
        switch(mode) {
            case LIST:
                this.adapter = new FriendCollectionFragment.ListModeAdapter();
                this.listView.setAdapter(this.adapter);
                break;
            default:
                this.adapter = new FriendCollectionFragment.WallAdapter();
                this.listView.setAdapter(this.adapter);
        }

    }

    /**
     * Saves the type's ordinal, so the order of the CollectionType constants must stay fixed.
     * Every reload in this class goes through this method.
     */
    private void setCollectionType(CollectionType type) {
        this.collectionType = type;
        AppSettings.getInstance().getDefaultPreferences().edit().putInt("FRIENDS_COLLECTION_LIST_TYPE", this.collectionType.ordinal()).apply();
        this.loadItems();
    }

    /**
     * Copies returned element j into the item at index from - 1 + j. For from 41, to 89 and 49
     * elements, it fills indices 40 to 88. It stops at to, at the end of items, or at the end of
     * the elements.
     */
    private void fillItems(HashMap<String, ArrayList<HashMap<String, String>>> result, int from, int to) {
        if (result != null && result.containsKey("elements")) {
            ArrayList<HashMap<String, String>> elements = (ArrayList)result.get("elements");
            int i = from - 1;
            int j = 0;

            while(true) {
                try {
                    if (i > to - 1 || i < 0 || this.items.size() <= i || elements.size() <= j) {
                        return;
                    }

                    // Marked as loaded before any field is copied, so an element without some keys
                    // still counts as having details and is not requested again.
                    this.items.get(i).hasDetails = true;
                    if (((HashMap)elements.get(j)).containsKey("Title")) {
                        this.items.get(i).title = (String)((HashMap)elements.get(j)).get("Title");
                    }

                    if (((HashMap)elements.get(j)).containsKey("LentDue")) {
                        this.items.get(i).lentDue = (String)((HashMap)elements.get(j)).get("LentDue");
                    }

                    if (((HashMap)elements.get(j)).containsKey("Cover")) {
                        this.items.get(i).cover = (String)((HashMap)elements.get(j)).get("Cover");
                    }

                    if (((HashMap)elements.get(j)).containsKey("Type")) {
                        this.items.get(i).mediaType = (String)((HashMap)elements.get(j)).get("Type");
                    }

                    if (((HashMap)elements.get(j)).containsKey("Group")) {
                        this.items.get(i).group = (String)((HashMap)elements.get(j)).get("Group");
                    }

                    if (((HashMap)elements.get(j)).containsKey("CollectionNumber")) {
                        this.items.get(i).collectionNumber = (String)((HashMap)elements.get(j)).get("CollectionNumber");
                    }

                    if (((HashMap)elements.get(j)).containsKey("ProductionYear")) {
                        this.items.get(i).productionYear = (String)((HashMap)elements.get(j)).get("ProductionYear");
                    }

                    if (((HashMap)elements.get(j)).containsKey("Genres")) {
                        this.items.get(i).genres = (String)((HashMap)elements.get(j)).get("Genres");
                    }

                    if (((HashMap)elements.get(j)).containsKey("ElementType")) {
                        this.items.get(i).elementType = (String)((HashMap)elements.get(j)).get("ElementType");
                    }

                    if (((HashMap)elements.get(j)).containsKey("ID")) {
                        this.items.get(i).itemId = (String)((HashMap)elements.get(j)).get("ID");
                    }

                    // The raw value is kept, and a formatted copy is stored for display in the
                    // recently added and recently watched rows.
                    if (((HashMap)elements.get(j)).containsKey("AddedDate")) {
                        this.items.get(i).addedDate = (String)((HashMap)elements.get(j)).get("AddedDate");
                        this.items.get(i).addedDateText = this.formatDate(this.items.get(i).addedDate);
                    }

                    if (((HashMap)elements.get(j)).containsKey("LastWatched")) {
                        this.items.get(i).lastWatched = (String)((HashMap)elements.get(j)).get("LastWatched");
                        this.items.get(i).lastWatchedText = this.formatDate(this.items.get(i).lastWatched);
                    }

                    if (((HashMap)elements.get(j)).containsKey("Country")) {
                        this.items.get(i).country = (String)((HashMap)elements.get(j)).get("Country");
                    }

                    if (((HashMap)elements.get(j)).containsKey("LanguageCode")) {
                        this.items.get(i).languageCode = (String)((HashMap)elements.get(j)).get("LanguageCode");
                    }
                } catch (Exception e) {
                    String message = "Error showing friends collection: " + e.getMessage();
                }
                ++i;
                ++j;
            }

        }
    }

    /**
     * The sort entries apply only to the full collection, so they are hidden for the recent lists.
     * The list-mode entry shows the mode a click switches to.
     */
    private void updateOverflowMenu() {
        if (this.collectionType == CollectionType.COLLECTION) {
            this.sortModeView.setVisibility(View.VISIBLE);
            this.sortDirectionView.setVisibility(View.VISIBLE);
        } else {
            this.sortModeView.setVisibility(View.GONE);
            this.sortDirectionView.setVisibility(View.GONE);
        }

        if (this.viewMode == ViewMode.LIST) {
            this.listModeView.setText(this.getString(R.string.wall_mode));
            this.listModeView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeDrawable(this.getActivity(), R.attr.ic_wall_mode_drawable), null, null, null);
        } else {
            this.listModeView.setText(this.getString(R.string.list_mode));
            this.listModeView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeDrawable(this.getActivity(), R.attr.ic_list_mode_drawable), null, null, null);
        }

        this.sortModeView.setText(this.getResources().getString(this.sortType.getLabelRes()));
        // When ascending, entry 1 of settings_sort_direction is shown with the descending icon;
        // otherwise entry 0 is shown with the ascending icon. The entry describes the direction a
        // click switches to.
        if (this.sortDirection == SortOrder.ASCENDING) {
            this.sortDirectionView.setText(this.getResources().getStringArray(R.array.settings_sort_direction)[1]);
            this.sortDirectionView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeDrawable(this.getActivity(), R.attr.ic_sort_desc_drawable), null, null, null);
        } else {
            this.sortDirectionView.setText(this.getResources().getStringArray(R.array.settings_sort_direction)[0]);
            this.sortDirectionView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeDrawable(this.getActivity(), R.attr.ic_sort_asc_drawable), null, null, null);
        }

        // The menu width is the widest entry's natural width plus
        // content_horizontal_bigger_margin, so that the longest label fits.
        this.listModeView.measure(0, 0);
        this.sortModeView.measure(0, 0);
        this.sortDirectionView.measure(0, 0);
        int width = this.listModeView.getMeasuredWidth();
        if (width <= 0) {
            width = 0;
        }

        if (this.sortModeView.getMeasuredWidth() > width) {
            width = this.sortModeView.getMeasuredWidth();
        }

        if (this.sortDirectionView.getMeasuredWidth() > width) {
            width = this.sortDirectionView.getMeasuredWidth();
        }

        width = (int)((float)width + this.getResources().getDimension(R.dimen.content_horizontal_bigger_margin));
        this.overflowMenu.setMenuWidth(width);
        this.overflowMenu.updateHeight();
    }

    /**
     * Shows items as rows of cover cells. Each row is a WallSection that holds up to columns
     * items, and a letter header starts a new row.
     */
    private class WallAdapter extends BaseAdapter {
        private int itemWidth = 0;
        private int itemHeight = 0;
        private View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                FriendCollectionFragment.CollectionItem item = (FriendCollectionFragment.CollectionItem)v.getTag();
                if (item != null) {
                    FriendCollectionFragment.this.openItemDetails(item);
                }
            }
        };
        private int columns = 0;
        private ArrayList<FriendCollectionFragment.WallAdapter.WallSection> sections = new ArrayList();

        /**
         * Uses 8 columns on a landscape tablet, 5 on a portrait tablet and 3 otherwise. The cell
         * width is floor((side - (columns + 1) * divider) / columns), and the height is 1.4 times
         * that. With a 1080 px short side, a 12 px divider and 3 columns, this gives (1080 - 48) /
         * 3 = 344 px wide and 481 px tall. In landscape the long side is used instead.
         */
        WallAdapter() {
            int dispWidth = FriendCollectionFragment.this.getActivity().getResources().getDisplayMetrics().widthPixels;
            int dispHeight = FriendCollectionFragment.this.getActivity().getResources().getDisplayMetrics().heightPixels;
            int minSize = Math.min(dispWidth, dispHeight);
            int maxSize = Math.max(dispWidth, dispHeight);
            float columnDivider = FriendCollectionFragment.this.getActivity().getResources().getDimension(R.dimen.full_cover_divider);
            if (FriendCollectionFragment.this.getActivity().getResources().getConfiguration().orientation == 2) {
                this.columns = FriendCollectionFragment.this.getActivity().getResources().getBoolean(R.bool.isTablet) ? 8 : 3;
            } else {
                this.columns = FriendCollectionFragment.this.getActivity().getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
            }

            this.itemWidth = (int)Math.floor((double)(((float)minSize - (float)(this.columns + 1) * columnDivider) / (float)this.columns));
            this.itemHeight = (int)((float)this.itemWidth * 1.4F);
            if (FriendCollectionFragment.this.getActivity().getResources().getConfiguration().orientation == 2) {
                this.itemWidth = (int)Math.floor((double)(((float)maxSize - columnDivider * (float)(this.columns + 1)) / (float)this.columns));
                this.itemHeight = (int)((float)this.itemWidth * 1.4F);
            }

            this.buildSections();
        }

        private View createCell(Context context, ViewGroup parent, int index) {
            View v = LayoutInflater.from(context).inflate(R.layout.collection_item_flat_wall, parent, false);
            // Renumbers the cell by column, so getView can find column i with findViewById(123456
            // + i) in a recycled row.
            v.findViewById(R.id.item).setId(123456 + index);
            v.findViewById(R.id.thumb_container).setOnClickListener(this.clickListener);
            float columnDivider = FriendCollectionFragment.this.getResources().getDimension(R.dimen.full_cover_divider);
            float boxSetsShadow = FriendCollectionFragment.this.getResources().getDimension(R.dimen.collection_list_item_flat_mode_box_sets_shadow_width);
            // Cells after the first get a left margin equal to the divider minus the shadow width,
            // because the shadow already adds some space.
            int margin = (int)(columnDivider - boxSetsShadow);
            if (index > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.setMargins(margin, 0, 0, 0);
                v.setLayoutParams(params);
            }

            ViewGroup.LayoutParams params = v.findViewById(R.id.thumb_container_with_shadow).getLayoutParams();
            params.height = this.itemHeight;
            return v;
        }

        private void resetThumb(View itemView) {
            ImageView thumbView = (ImageView)itemView.findViewById(R.id.thumb);
            ImageView shadowView = (ImageView)itemView.findViewById(R.id.thumb_background);
            RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)thumbView.getLayoutParams();
            thumbParams.width = this.itemWidth;
            thumbParams.height = this.itemHeight;
            thumbParams.setMargins(0, 0, 0, 0);
            thumbView.setLayoutParams(thumbParams);
            thumbView.setImageBitmap((Bitmap)null);
            thumbView.setVisibility(View.INVISIBLE);
            shadowView.setImageBitmap((Bitmap)null);
            shadowView.setVisibility(View.INVISIBLE);
        }

        private void resetTitle(View itemView) {
            TextView titleView = (TextView)itemView.findViewById(R.id.title);
            titleView.getLayoutParams().width = this.itemWidth;
            titleView.setText("");
            itemView.findViewById(R.id.is_lent_label).setVisibility(View.INVISIBLE);
        }

        /**
         * A new row starts at each section start or whenever the current row is full. With 3
         * columns, a section A of 5 items and a section B of 2 items give the rows [A header: 1,
         * 2, 3], [4, 5] and [B header: 6, 7].
         */
        private void buildSections() {
            this.sections.clear();
            if (FriendCollectionFragment.this.items.size() == 0) {
                return;
            }

            int i = 0;

            FriendCollectionFragment.WallAdapter.WallSection current;
            for(current = null; i != FriendCollectionFragment.this.items.size(); ++i) {
                if (FriendCollectionFragment.this.items.get(i).sectionStart) {
                    if (current != null) {
                        this.sections.add(current);
                    }

                    current = new FriendCollectionFragment.WallAdapter.WallSection(this.columns);
                    current.header = true;
                    current.title = FriendCollectionFragment.this.items.get(i).sectionLetter;
                } else if (current == null) {
                    current = new FriendCollectionFragment.WallAdapter.WallSection(this.columns);
                }

                if (current.remaining > 0) {
                    current.items.add(FriendCollectionFragment.this.items.get(i));
                    --current.remaining;
                } else {
                    this.sections.add(current);
                    current = new FriendCollectionFragment.WallAdapter.WallSection(this.columns);
                    current.items.add(FriendCollectionFragment.this.items.get(i));
                    --current.remaining;
                }
            }

            this.sections.add(current);
        }

        /**
         * A cell without details is blanked and queues its page; a cell with details but no bitmap
         * shows the title and queues its cover. The tag is set last, so bindThumb can still read
         * which item the cell showed before.
         */
        private void bindItem(View wholeItemView, CollectionItem item) {
            if (item.hasDetails) {
                this.bindTitle(wholeItemView, item);
                if (item.thumb == null) {
                    this.resetThumb(wholeItemView);
                    if (FriendCollectionFragment.this.loadThumbnails) {
                        FriendCollectionFragment.this.enqueueThumb(item);
                    }
                } else {
                    this.bindThumb(wholeItemView, item);
                }
            } else {
                this.resetTitle(wholeItemView);
                this.resetThumb(wholeItemView);
                if (FriendCollectionFragment.this.loadThumbnails) {
                    PageRange range = FriendCollectionFragment.this.rangeFor(item);
                    FriendCollectionFragment.this.enqueueRange(range);
                }
            }

            wholeItemView.setTag(item);
        }

        private void bindThumb(View wholeItemView, CollectionItem item) {
            if (wholeItemView != null) {
                ImageView thumbView = (ImageView)wholeItemView.findViewById(R.id.thumb);
                ImageView shadowView = (ImageView)wholeItemView.findViewById(R.id.thumb_background);
                RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)thumbView.getLayoutParams();
                MediaFormat mediaFormat = MediaFormat.LOOKUP.fromLabel(item.mediaType);
                // Poster-shaped covers of HD disc formats are drawn smaller on top of a case background
                boolean shouldBeScaledDown = (mediaFormat == MediaFormat.BLU_RAY || mediaFormat == MediaFormat.HD_DVD || mediaFormat == MediaFormat._4K_ULTRA_HD) && item.thumb != null && CoverImageUtils.isPosterAspectOrForced(new Point(item.thumb.getWidth(), item.thumb.getHeight()));
                if (shouldBeScaledDown) {
                    thumbParams.width = this.itemWidth;
                    // With a 481 px cell, the cover becomes 415 px tall with a 58 px top margin,
                    // leaving room for the case background drawn behind it.
                    thumbParams.height = (int)((double)this.itemHeight * 0.8643);
                    thumbParams.setMargins(0, (int)((double)this.itemHeight * 0.1214), 0, 0);
                } else {
                    thumbParams.width = this.itemWidth;
                    thumbParams.height = this.itemHeight;
                    thumbParams.setMargins(0, 0, 0, 0);
                }

                thumbView.setLayoutParams(thumbParams);
                RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams)shadowView.getLayoutParams();
                shadowParams.width = this.itemWidth;
                shadowParams.height = this.itemHeight;
                shadowParams.setMargins(0, 0, 0, 0);
                shadowView.setLayoutParams(shadowParams);
                if (item.thumb != null) {
                    // The same item being bound again, as after notifyDataSetChanged, is shown at
                    // once. A cell that showed a different item starts hidden and fades in, so
                    // that old content does not flash.
                    FriendCollectionFragment.CollectionItem oldItem = (FriendCollectionFragment.CollectionItem)wholeItemView.getTag();
                    if (oldItem != null && oldItem.equals(item)) {
                        thumbView.setVisibility(View.VISIBLE);
                        shadowView.setVisibility(View.VISIBLE);
                    } else {
                        thumbView.setVisibility(View.INVISIBLE);
                        shadowView.setImageBitmap((Bitmap)null);
                        shadowView.setVisibility(View.INVISIBLE);
                    }

                    // Poster-shaped covers get a background drawable that depends on the format;
                    // other formats and other shapes get none.
                    if (CoverImageUtils.isPosterAspectOrForced(new Point(item.thumb.getWidth(), item.thumb.getHeight()))) {
                        if (mediaFormat == MediaFormat.HD_DVD) {
                            shadowView.setImageResource(2131230843);
                        } else if (mediaFormat == MediaFormat.BLU_RAY) {
                            shadowView.setImageResource(2131230837);
                        } else if (mediaFormat == MediaFormat._4K_ULTRA_HD) {
                            shadowView.setImageResource(2131230831);
                        } else {
                            shadowView.setImageBitmap((Bitmap)null);
                        }
                    } else {
                        shadowView.setImageBitmap((Bitmap)null);
                    }

                    thumbView.setImageBitmap(item.thumb);
                    if (oldItem == null || !oldItem.equals(item)) {
                        thumbView.startAnimation(ViewAnimations.fadeIn(thumbView, 150L));
                        shadowView.startAnimation(ViewAnimations.fadeIn(shadowView, 150L));
                    }
                } else {
                    thumbView.setVisibility(View.INVISIBLE);
                    shadowView.setImageBitmap((Bitmap)null);
                    shadowView.setVisibility(View.INVISIBLE);
                }

            }
        }

        private void bindTitle(View wholeItemView, CollectionItem item) {
            TextView titleView = (TextView)wholeItemView.findViewById(R.id.title);
            titleView.getLayoutParams().width = this.itemWidth;
            titleView.setText(item.title);
            boolean isLent = FriendCollectionFragment.this.isLent(item);
            // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the label keeps its space even when
            // hidden.
            wholeItemView.findViewById(R.id.is_lent_label).setVisibility(isLent ? 0 : 4);
        }

        /**
         * A new row view builds all of its column cells once; on reuse, each cell is found by its
         * renumbered id. Cells past the row's item count are hidden and made unclickable, so a
         * short final row shows only its items.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemsContainer;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)FriendCollectionFragment.this.getActivity().getSystemService("layout_inflater");
                convertView = inflater.inflate(R.layout.friend_collection_list_wall_mode_item, (ViewGroup)null);
                itemsContainer = (LinearLayout)convertView.findViewById(R.id.items_container);

                for(int i = 0; i < this.columns; ++i) {
                    View cellView = this.createCell(FriendCollectionFragment.this.getActivity(), itemsContainer, i);
                    itemsContainer.addView(cellView);
                }
            } else {
                itemsContainer = (LinearLayout)convertView.findViewById(R.id.items_container);
            }

            RelativeLayout sectionTitleContainer = (RelativeLayout)convertView.findViewById(R.id.section_title_container);
            TextView sectionTitleView = (TextView)convertView.findViewById(R.id.section_title);
            FriendCollectionFragment.WallAdapter.WallSection section = this.sections.get(position);
            // Letter headers appear only for the full collection sorted by title, where the
            // sections from the server follow first letters.
            if (section.header && FriendCollectionFragment.this.sortType == SortField.TITLE && FriendCollectionFragment.this.collectionType == CollectionType.COLLECTION) {
                sectionTitleView.setText(section.title.toUpperCase());
                sectionTitleContainer.setVisibility(View.VISIBLE);
            } else {
                sectionTitleContainer.setVisibility(View.GONE);
            }

            for(int i = 0; i < this.columns; ++i) {
                View tempView = itemsContainer.findViewById(123456 + i);
                if (i < section.items.size()) {
                    this.bindItem(tempView, section.items.get(i));
                    tempView.findViewById(R.id.thumb_container).setClickable(true);
                    tempView.setVisibility(View.VISIBLE);
                    tempView.findViewById(R.id.thumb_container).setTag(section.items.get(i));
                } else {
                    tempView.findViewById(R.id.thumb_container).setClickable(false);
                    tempView.setVisibility(View.GONE);
                    tempView.findViewById(R.id.thumb_container).setTag((Object)null);
                }
            }

            return convertView;
        }

        /**
         * The count is the number of rows, not the number of items.
         */
        public int getCount() {
            return this.sections.size();
        }

        public Object getItem(int position) {
            return this.sections.get(position);
        }

        public long getItemId(int position) {
            return (long)position;
        }

        /**
         * remaining counts the free cells left in the row and starts at the column count.
         */
        private class WallSection {
            int remaining = 0;
            boolean header = false;
            String title = "";
            ArrayList<FriendCollectionFragment.CollectionItem> items;

            WallSection(int total) {
                this.items = new ArrayList();
                this.remaining = total;
            }
        }
    }

    /**
     * One text row per item with a format icon and a thumbnail, using the same three load states
     * as the wall.
     */
    private class ListModeAdapter extends BaseAdapter {
        private View.OnClickListener clickListener;

        private ListModeAdapter() {
            this.clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    FriendCollectionFragment.CollectionItem item = (FriendCollectionFragment.CollectionItem)v.getTag();
                    if (item != null) {
                        FriendCollectionFragment.this.openItemDetails(item);
                    }

                }
            };
        }

        private void resetThumb(View convertView) {
            ImageView thumb = (ImageView)convertView.findViewById(R.id.thumb);
            thumb.setImageBitmap((Bitmap)null);
            thumb.setVisibility(View.INVISIBLE);
        }

        private void clearText(View convertView) {
            ((TextView)convertView.findViewById(R.id.title)).setText("");
            ((TextView)convertView.findViewById(R.id.collection_number)).setText("");
            ((TextView)convertView.findViewById(R.id.group)).setText("");
            ((TextView)convertView.findViewById(R.id.production_year)).setText("");
            ((TextView)convertView.findViewById(R.id.genres)).setText("");
            convertView.findViewById(R.id.is_lent_label).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.disc_type).setVisibility(View.INVISIBLE);
        }

        /**
         * Chooses an icon by media type and then by disc or video format. bindText always passes
         * false for both flags and UNDEFINED for the video format, so discs get the plain variant
         * and movies the default icon. Any other media type clears the icon.
         */
        private void setDiscIcon(View convertView, MediaType2 itemMediaType, MediaFormat mediaFormat, boolean is3D, boolean hasPrimaryContent, VideoFormat videoFormat) {
            ImageView iconView = (ImageView)convertView;
            switch(itemMediaType) {
                case DISC:
                    switch(mediaFormat) {
                        case BLU_RAY:
                            if (is3D) {
                                if (hasPrimaryContent) {
                                    iconView.setImageResource(2131230885);
                                } else {
                                    iconView.setImageResource(2131230884);
                                }
                            } else if (hasPrimaryContent) {
                                iconView.setImageResource(2131230886);
                            } else {
                                iconView.setImageResource(2131230883);
                            }
                            break;
                        case DVD:
                            if (hasPrimaryContent) {
                                iconView.setImageResource(2131230889);
                            } else {
                                iconView.setImageResource(2131230888);
                            }
                            break;
                        case HD_DVD:
                            if (hasPrimaryContent) {
                                iconView.setImageResource(2131230892);
                            } else {
                                iconView.setImageResource(2131230891);
                            }
                            break;
                        case _4K_ULTRA_HD:
                            if (hasPrimaryContent) {
                                iconView.setImageResource(2131230881);
                            } else {
                                iconView.setImageResource(2131230880);
                            }
                            break;
                        case LASER_DISC:
                            if (hasPrimaryContent) {
                                iconView.setImageResource(2131230894);
                            } else {
                                iconView.setImageResource(2131230894);
                            }
                            break;
                        default:
                            iconView.setImageResource(2131230888);
                    }
                    break;
                case MOVIE:
                    switch(videoFormat) {
                        case AMAZON_INSTANT_VIDEO:
                            iconView.setImageResource(2131230882);
                            break;
                        case DIGITAL_COPY:
                            iconView.setImageResource(2131230887);
                            break;
                        case GOOGLE_PLAY:
                            iconView.setImageResource(2131230890);
                            break;
                        case ITUNES:
                            iconView.setImageResource(2131230893);
                            break;
                        case LASER_DISC:
                            iconView.setImageResource(2131230894);
                            break;
                        case MOVIES_ANYWHERE:
                            iconView.setImageResource(2131230896);
                            break;
                        case NETFLIX:
                            iconView.setImageResource(2131230897);
                            break;
                        case ULTRA_VIOLET:
                            iconView.setImageResource(2131230899);
                            break;
                        case UMD:
                            iconView.setImageResource(2131230900);
                            break;
                        case VHS:
                            iconView.setImageResource(2131230902);
                            break;
                        case VIDEO_CD:
                            iconView.setImageResource(2131230901);
                            break;
                        case VUDU:
                            iconView.setImageResource(2131230903);
                            break;
                        default:
                            iconView.setImageResource(2131230895);
                    }
                    break;
                case TV_SERIES:
                    iconView.setImageResource(2131230898);
                    break;
                default:
                    iconView.setImageBitmap((Bitmap)null);
            }

        }

        /**
         * Same load flow as the wall adapter: blank and queue a page when details are missing,
         * otherwise show the text and either show or queue the cover.
         */
        private void bindItem(View wholeItemView, CollectionItem item) {
            if (item.hasDetails) {
                this.bindText(wholeItemView, item);
                if (item.thumb == null) {
                    this.resetThumb(wholeItemView);
                    if (FriendCollectionFragment.this.loadThumbnails) {
                        FriendCollectionFragment.this.enqueueThumb(item);
                    }
                } else {
                    this.bindThumb(wholeItemView, item);
                }
            } else {
                this.clearText(wholeItemView);
                this.resetThumb(wholeItemView);
                if (FriendCollectionFragment.this.loadThumbnails) {
                    PageRange range = FriendCollectionFragment.this.rangeFor(item);
                    FriendCollectionFragment.this.enqueueRange(range);
                }
            }

            wholeItemView.setTag(item);
        }

        private void bindThumb(View wholeItemView, CollectionItem item) {
            if (wholeItemView != null) {
                ImageView thumbView = (ImageView)wholeItemView.findViewById(R.id.thumb);
                if (item.thumb != null) {
                    FriendCollectionFragment.CollectionItem oldItem = (FriendCollectionFragment.CollectionItem)wholeItemView.getTag();
                    if (oldItem != null && oldItem.equals(item)) {
                        thumbView.setVisibility(View.VISIBLE);
                    } else {
                        thumbView.setVisibility(View.INVISIBLE);
                    }

                    thumbView.setImageBitmap(item.thumb);
                    if (oldItem == null || !oldItem.equals(item)) {
                        thumbView.startAnimation(ViewAnimations.fadeIn(thumbView, 150L));
                    }
                } else {
                    thumbView.setVisibility(View.INVISIBLE);
                    thumbView.setImageBitmap((Bitmap)null);
                }

            }
        }

        private void bindText(View wholeItemView, CollectionItem item) {
            ((TextView)wholeItemView.findViewById(R.id.title)).setText(item.title);
            ((TextView)wholeItemView.findViewById(R.id.collection_number)).setText(!"-1".equals(item.collectionNumber) && !TextUtils.isEmpty(item.collectionNumber) ? "#" + item.collectionNumber + " " : "");
            ((TextView)wholeItemView.findViewById(R.id.group)).setText(MovieDatabase.instance.getGroupTitle(FriendCollectionFragment.this.getActivity(), item.group));
            // The listed year values and the empty string are treated as no year and leave the
            // field blank.
            if (!"1753".equals(item.productionYear) && !"1900".equals(item.productionYear) && !"0".equals(item.productionYear) && !"-1".equals(item.productionYear) && !TextUtils.isEmpty(item.productionYear)) {
                ((TextView)wholeItemView.findViewById(R.id.production_year)).setText(item.productionYear + " ");
            } else {
                ((TextView)wholeItemView.findViewById(R.id.production_year)).setText("");
            }

            // The third text line depends on the list: genres for the full collection, with "|"
            // separators shown as commas, the added date for recently added, and the last watched
            // date or a not-watched text for recently watched.
            if (FriendCollectionFragment.this.collectionType == CollectionType.COLLECTION) {
                ((TextView)wholeItemView.findViewById(R.id.genres)).setText(item.genres.replace("|", ", "));
            } else if (FriendCollectionFragment.this.collectionType == CollectionType.RECENTLY_ADDED) {
                ((TextView)wholeItemView.findViewById(R.id.genres)).setText(item.addedDateText);
            } else if (FriendCollectionFragment.this.collectionType == CollectionType.RECENTLY_WATCHED) {
                if (TextUtils.isEmpty(item.lastWatched)) {
                    ((TextView)wholeItemView.findViewById(R.id.genres)).setText(FriendCollectionFragment.this.getString(R.string.not_watched));
                } else {
                    ((TextView)wholeItemView.findViewById(R.id.genres)).setText(String.format(FriendCollectionFragment.this.getString(R.string.last_watched_on), item.lastWatchedText));
                }
            }

            boolean isLent = FriendCollectionFragment.this.isLent(item);
            wholeItemView.findViewById(R.id.is_lent_label).setVisibility(isLent ? 0 : 4);
            this.setDiscIcon(wholeItemView.findViewById(R.id.disc_type), FriendCollectionFragment.this.parseMediaType(item.elementType), MediaFormat.LOOKUP.fromLabel(item.mediaType), false, false, VideoFormat.UNDEFINED);
            wholeItemView.findViewById(R.id.disc_type).setVisibility(View.VISIBLE);
        }

        /**
         * The row itself is the click target, and its tag, set before binding, tells the shared
         * listener which item to open.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View wholeView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)FriendCollectionFragment.this.getActivity().getSystemService("layout_inflater");
                wholeView = inflater.inflate(R.layout.friend_collection_list_list_mode_item, (ViewGroup)null);
                convertView = wholeView;
                wholeView.setOnClickListener(this.clickListener);
            } else {
                wholeView = convertView;
            }

            if (FriendCollectionFragment.this.items.size() < position) {
                return convertView;
            } else {
                FriendCollectionFragment.CollectionItem item = FriendCollectionFragment.this.items.get(position);
                convertView.setTag(item);
                RelativeLayout sectionTitleContainer = (RelativeLayout)wholeView.findViewById(R.id.section_title_container);
                TextView sectionTitlteView = (TextView)wholeView.findViewById(R.id.section_title);
                // As in the wall, a letter header is shown only for the full collection sorted by
                // title.
                if (item.sectionStart && FriendCollectionFragment.this.collectionType == CollectionType.COLLECTION && FriendCollectionFragment.this.sortType == SortField.TITLE) {
                    sectionTitlteView.setText(item.sectionLetter.toUpperCase());
                    sectionTitleContainer.setVisibility(View.VISIBLE);
                } else {
                    sectionTitleContainer.setVisibility(View.GONE);
                }

                this.bindItem(convertView, item);
                return convertView;
            }
        }

        public int getCount() {
            return FriendCollectionFragment.this.items.size();
        }

        public Object getItem(int i) {
            return FriendCollectionFragment.this.items.get(i);
        }

        public long getItemId(int positon) {
            return (long)positon;
        }
    }

    /**
     * Created by parseItems with only position and section data. fillItems sets hasDetails and the
     * remaining fields, and the thumbnail thread sets thumb.
     */
    private class CollectionItem {
        boolean hasDetails = false;
        int position = -1;
        boolean sectionStart = false;
        String sectionLetter = "";
        public String title = "";
        String cover = "";
        Bitmap thumb = null;
        String lentDue = "";
        public String mediaType = "";
        String elementType = "";
        String itemId = "";
        String genres = "";
        String productionYear = "";
        String group = "";
        String addedDate = "";
        String addedDateText = "";
        String collectionNumber = "";
        String lastWatched = "";
        String lastWatchedText = "";
        String country = "";
        public String languageCode = "";

        private CollectionItem() {
        }
    }

    /**
     * Inclusive 1-based positions, as sent to the server in the from and to arguments.
     */
    private class PageRange {
        int from = -1;
        int to = -1;

        private PageRange() {
        }
    }

    /**
     * One selector entry; its label is looked up on first use and then cached.
     */
    private class WeekItem {
        private CollectionType type;
        private String label = null;

        WeekItem(CollectionType weekType) {
            this.type = CollectionType.COLLECTION;
            this.type = weekType;
        }

        public CollectionType getType() {
            return this.type;
        }

        public String getLabel() {
            if (this.label == null) {
                switch(this.type) {
                    case COLLECTION:
                        this.label = FriendCollectionFragment.this.getString(R.string.tab_collection);
                        break;
                    case RECENTLY_ADDED:
                        this.label = FriendCollectionFragment.this.getString(R.string.recently_added);
                        break;
                    case RECENTLY_WATCHED:
                        this.label = FriendCollectionFragment.this.getString(R.string.recently_watched);
                        break;
                    default:
                        this.label = FriendCollectionFragment.this.getString(R.string.tab_collection);
                }
            }

            return this.label;
        }
    }

    class WeekSelectorListener implements HorizontalListView.Listener {
        WeekSelectorListener() {
        }

        @Override
        public void onClick(View view) {
            // A tap brings the selector back to the item at centerIndex, the starting type's
            // position, and applies that type if it differs from the last one.
            FriendCollectionFragment.this.selectedIndex = FriendCollectionFragment.this.centerIndex;
            FriendCollectionFragment.this.weekSelector.smoothScrollToX((int)FriendCollectionFragment.this.scrollTargetX);
            if (FriendCollectionFragment.this.lastSelectedIndex != FriendCollectionFragment.this.selectedIndex) {
                FriendCollectionFragment.this.setCollectionType(FriendCollectionFragment.this.weekItems.get(FriendCollectionFragment.this.selectedIndex).getType());
                FriendCollectionFragment.this.lastSelectedIndex = FriendCollectionFragment.this.selectedIndex;
            }

        }

        @Override
        public void onPressed(View view) {
        }

        // Snaps the selector onto the selected item once scrolling stops
        @Override
        public void onScrollFinished(HorizontalListView hlv, int x) {
            // Example: with a target of 1560, centerIndex 10, selectedIndex 12 and a 200 px width,
            // the snap position is 1960. The scroll happens only if the current offset differs by
            // more than 3 px, which stops the snap from repeating once in place.
            float newScrollX = FriendCollectionFragment.this.scrollTargetX - (float)(FriendCollectionFragment.this.centerIndex - FriendCollectionFragment.this.selectedIndex) * FriendCollectionFragment.this.weekWidth;
            if (Math.abs(newScrollX - (float)x) > 3.0F) {
                FriendCollectionFragment.this.weekSelector.smoothScrollToX((int)newScrollX);
            }

            if (FriendCollectionFragment.this.lastSelectedIndex != FriendCollectionFragment.this.selectedIndex) {
                FriendCollectionFragment.this.setCollectionType(FriendCollectionFragment.this.weekItems.get(FriendCollectionFragment.this.selectedIndex).getType());
                FriendCollectionFragment.this.lastSelectedIndex = FriendCollectionFragment.this.selectedIndex;
            }

        }

        @Override
        public void onVisibleRangeChanged(HorizontalListView hlv, int first, int last, int center) {
            // Item i matches when center lies within half a width of its scroll position. With the
            // numbers above, item 12 sits at 1960 and takes centers from 1860 up to, but not
            // including, 2060.
            for(int i = first; i < last && i >= 0 && i < FriendCollectionFragment.this.weekItems.size(); ++i) {
                float startXOfItem = FriendCollectionFragment.this.scrollTargetX - (float)(FriendCollectionFragment.this.centerIndex - i) * FriendCollectionFragment.this.weekWidth;
                if ((float)center < startXOfItem + FriendCollectionFragment.this.halfWeekWidth && (float)center >= startXOfItem - FriendCollectionFragment.this.halfWeekWidth) {
                    FriendCollectionFragment.this.selectedIndex = i;
                    break;
                }
            }

            WeekItem selectedItem = FriendCollectionFragment.this.weekItems.get(FriendCollectionFragment.this.selectedIndex);

            // Recolours the visible labels, matching each child's label tag against the selected
            // item.
            for(int ix = 0; ix <= FriendCollectionFragment.this.weekSelector.getLastVisiblePosition() - FriendCollectionFragment.this.weekSelector.getFirstVisiblePosition(); ++ix) {
                TextView tv = (TextView)FriendCollectionFragment.this.weekSelector.getChildAt(ix).findViewById(R.id.week_label);
                if (tv.getTag().equals(selectedItem)) {
                    tv.setTextColor(ThemeUtils.getThemeColor(FriendCollectionFragment.this.getActivity(), R.attr.text_1Color));
                } else {
                    tv.setTextColor(ThemeUtils.getThemeColor(FriendCollectionFragment.this.getActivity(), R.attr.text_8Color));
                }
            }

            // Near either end more items are added so the selector scrolls endlessly
            if (FriendCollectionFragment.this.selectedIndex <= 3) {
                if (!FriendCollectionFragment.this.edgeSkip) {
                    FriendCollectionFragment.this.prependWeeks();
                } else {
                    FriendCollectionFragment.this.edgeSkip = false;
                }
            }

            if (FriendCollectionFragment.this.selectedIndex >= FriendCollectionFragment.this.weekItems.size() - 3) {
                if (!FriendCollectionFragment.this.edgeSkip) {
                    FriendCollectionFragment.this.appendWeeks();
                } else {
                    FriendCollectionFragment.this.edgeSkip = false;
                }
            }

        }

        @Override
        public void onLongClick(View view) {
        }
    }

    /**
     * Persisted by ordinal, so the order of the constants is part of the stored format.
     */
    private enum ViewMode {
        LIST,
        WALL;

        private ViewMode() {
        }
    }

    /**
     * Persisted by ordinal under FRIENDS_COLLECTION_LIST_TYPE, so these constants must keep their
     * order.
     */
    private enum CollectionType {
        COLLECTION,
        RECENTLY_WATCHED,
        RECENTLY_ADDED;

        private CollectionType() {
        }
    }

    /**
     * Backs the selector. Every cell has the measured shared width and the toolbar height, so
     * pixel offsets map directly to indices.
     */
    private class WeekAdapter extends BaseAdapter {
        private WeekAdapter() {
        }

        public int getCount() {
            return FriendCollectionFragment.this.weekItems.size();
        }

        public Object getItem(int position) {
            return FriendCollectionFragment.this.weekItems.get(position);
        }

        public long getItemId(int position) {
            return (long)position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View retVal = convertView;
            WeekItem item = FriendCollectionFragment.this.weekItems.get(position);
            TextView tv;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)FriendCollectionFragment.this.getActivity().getSystemService("layout_inflater");
                retVal = inflater.inflate(R.layout.releases_list_week_selector_item, parent, false);
                retVal.setLayoutParams(new AbsListView.LayoutParams((int)FriendCollectionFragment.this.weekWidth, (int)FriendCollectionFragment.this.getResources().getDimension(R.dimen.toolbar_height)));
                retVal.setPadding(0, 0, 0, 0);
                tv = (TextView)retVal.findViewById(R.id.week_label);
            } else {
                tv = (TextView)retVal.findViewById(R.id.week_label);
            }

            tv.setText(item.getLabel());
            tv.setTag(item);
            tv.setTextColor(ThemeUtils.getThemeColor(FriendCollectionFragment.this.getActivity(), R.attr.text_8Color));
            if (FriendCollectionFragment.this.selectedIndex == position) {
                tv.setTextColor(ThemeUtils.getThemeColor(FriendCollectionFragment.this.getActivity(), R.attr.text_1Color));
            }

            return retVal;
        }

        /**
         * No cell is enabled, so taps go to WeekSelectorListener and not to item selection.
         */
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Runs on the Timer's thread, so it only clears the pending reference and posts the reload to
     * the main thread.
     */
    private class SearchTask extends TimerTask {
        private SearchTask() {
        }

        public void run() {
            FriendCollectionFragment.this.searchTask = null;
            FriendCollectionFragment.this.handler.post(FriendCollectionFragment.this.searchRunnable);
        }
    }
}
