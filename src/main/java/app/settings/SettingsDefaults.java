/*
 * Holds the default values of stored settings in one shared object. Private constants carry the
 * values, and instance getters return them. Public static fields and methods expose the same
 * values again under the names their readers use, so several names share one value. The private
 * constructor and the static block make INSTANCE, also reachable as Defaults, the only object.
 */
package app.settings;

import app.model.SearchFilter;

import app.persons.PersonListFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Every member returns a constant, so the object has no state that changes after class loading.
 */
public final class SettingsDefaults {
    public final int getItemCount() {
		return ITEM_COUNT;
	}

    public final boolean isCompactMode() {
		return COMPACT_MODE;
	}

    public final boolean isAutoRotate() {
		return AUTO_ROTATE;
	}

    public final boolean isShowGenres() {
		return SHOW_GENRES;
	}

    public final boolean isShowRuntime() {
		return SHOW_RUNTIME;
	}

    public final boolean isShowCovers() {
		return SHOW_COVERS;
	}

    @NotNull
    public final PersonListFragment.NameOrder getDisplayNameOrder() {
		return DISPLAY_NAME_ORDER;
	}

    @NotNull
    public final PersonListFragment.NameOrder getSortNameOrder() {
		return SORT_NAME_ORDER;
	}

    public final boolean isHideOwned() {
		return HIDE_OWNED;
	}

    public final float getScaleFactor() {
		return SCALE_FACTOR;
	}

    public final boolean isShowTitles() {
		return SHOW_TITLES;
	}

    public final boolean isShowCount() {
		return SHOW_COUNT;
	}

    public final int getMinimumCount() {
		return MINIMUM_COUNT;
	}

    public final boolean isShowYear() {
		return SHOW_YEAR;
	}

	/**
	 * These constants feed both the instance getters and the public aliases below, so changing one
	 * changes every name that reads it. For example, ITEM_COUNT feeds getItemCount, pageSize and
	 * actorsCount.
	 */
	private static final int ITEM_COUNT = 10;
	private static final boolean SHOW_COVERS = true;
	private static final int MINIMUM_COUNT = 3;
	private static final boolean SHOW_TITLES = true;
	private static final boolean SHOW_YEAR = true;
	private static final boolean HIDE_OWNED = false;
	private static final float SCALE_FACTOR = 2.000000f;
	private static final boolean SHOW_COUNT = true;
    @NotNull
	private static final PersonListFragment.PersonSortOrder PERSON_SORT_ORDER = PersonListFragment.PersonSortOrder.NAME_ASCENDING;
    @NotNull
	private static final SearchFilter.PersonRole PERSON_ROLE = SearchFilter.PersonRole.ANY;
    @NotNull
	private static final SearchFilter.MediaKind MEDIA_KIND = SearchFilter.MediaKind.ANY;
    @NotNull
	private static final PersonListFragment.NameOrder SORT_NAME_ORDER = PersonListFragment.NameOrder.LAST_FIRST;
    @NotNull
	private static final PersonListFragment.NameOrder DISPLAY_NAME_ORDER = PersonListFragment.NameOrder.FIRST_LAST;
	private static final boolean SHOW_RATING = true;
	private static final boolean SHOW_RUNTIME = true;
	private static final boolean SHOW_GENRES = true;
	private static final boolean GROUP_BY_FIRST_LETTER = false;
	private static final long DEFAULT_ID = -1L;
	private static final boolean AUTO_ROTATE = false;
	private static final boolean COMPACT_MODE = false;

    static {
		// Runs during class initialization, after the constants above are set, so the object
		// exists before Defaults is assigned.
		INSTANCE = new SettingsDefaults();
	}

    @NotNull
	static public final SettingsDefaults INSTANCE;
    /**
     * Declared after the static block, so the textual order of static initialization gives it the
     * same non-null object as INSTANCE.
     */
    @NotNull
	static public final SettingsDefaults Defaults = INSTANCE;

	// The defaults of stored settings, under the names their readers use.
	// PREFER_ORIGINAL_TITLE
	public static final boolean SHOW_HIDDEN = false;
	/**
	 * Both this field and preferOriginalTitle read false through SHOW_HIDDEN.
	 */
	public static final boolean showHidden = SHOW_HIDDEN;
	public static final boolean preferOriginalTitle = SHOW_HIDDEN;
	// SHOW_COMPLETENESS_IN_LIST
	public static final boolean ALLOW_NETWORK = true;
	/**
	 * True, taken from ALLOW_NETWORK.
	 */
	public static final boolean showCompletenessInList = ALLOW_NETWORK;
	// ACTORS_COUNT
	public static final int pageSize = ITEM_COUNT;
	/**
	 * Both pageSize and actorsCount are 10, from ITEM_COUNT.
	 */
	public static final int actorsCount = ITEM_COUNT;
	// NEST_DISC_TITLE_BOX_SETS and DISPLAY_BOX_SET_CONTAINER
	public static final boolean enableCovers = false;
	/**
	 * False, taken from enableCovers.
	 */
	public static final boolean nestDiscTitleBoxSets = enableCovers;
	public static final boolean useFastScroll = true;
	// EXTENDED_WATCHED
	public static final boolean showPosters = false;
	/**
	 * Both this field and extendedWatched read false through showPosters.
	 */
	public static final boolean enableBeta = showPosters;
	public static final boolean extendedWatched = showPosters;
	// UPDATE_PROFILES and AUTOMATIC_SYNCHRONIZATION
	public static final boolean showWatched = true;
	/**
	 * True, taken from showWatched.
	 */
	public static final boolean updateProfiles = showWatched;
	public static final boolean enableSyncing = true;
	// DISPLAY_BACKDROPS
	public static final boolean showRatings = true;
	/**
	 * True, taken from showRatings.
	 */
	public static final boolean displayBackdrops = showRatings;
	// SHOW_ACTIVE_FILTER_HINT
	public static final boolean autoSync = true;
	// FIRST_SYNC_PERFORMED, FIRST_CHECK_SYNC_PERFORMED
	public static final boolean debugMode = false;
	// LAST_TIMESTAMP_PROFILES_SYNC_STATE_WAS_CHECKED
	public static final long timeoutMs = 0L;
	// TITLES_FLOW_ROW_COUNT
	public static final int TITLES_FLOW_ROW_COUNT = MINIMUM_COUNT;
	/**
	 * Both this field and titlesFlowRowCount are 3, from MINIMUM_COUNT.
	 */
	public static final int retryCount = TITLES_FLOW_ROW_COUNT;
	public static final int titlesFlowRowCount = TITLES_FLOW_ROW_COUNT;
	// PERSONS_SORT_ORDER, PERSONS_DISPLAY_ORDER
	public static final PersonListFragment.NameOrder nameOrderLastFirst = SORT_NAME_ORDER;
	public static final PersonListFragment.NameOrder nameOrderFirstLast = DISPLAY_NAME_ORDER;
	public static final PersonListFragment.NameOrder personsSortOrder = SORT_NAME_ORDER;
	public static final PersonListFragment.NameOrder personsDisplayOrder = DISPLAY_NAME_ORDER;
	// PERSON_LIST_DISPLAY_TYPE, PERSON_LIST_FILTER_CREDITED_AS, PERSON_LIST_FILTER_CREDITED_IN
	public static final PersonListFragment.PersonSortOrder defaultSortOrder = PERSON_SORT_ORDER;
	public static final SearchFilter.PersonRole defaultMediaType = PERSON_ROLE;
	public static final SearchFilter.MediaKind defaultFilterType = MEDIA_KIND;

	public static int getPageSize() {
		return pageSize;
	}

	public static int defaultActorsCount() {
		return actorsCount;
	}

	/**
	 * A method can share the field's name because Java keeps fields and methods apart. This method
	 * and preferOriginalTitleDefault both return the same false value.
	 */
	public static boolean preferOriginalTitle() {
		return preferOriginalTitle;
	}

	public static boolean preferOriginalTitleDefault() {
		return preferOriginalTitle;
	}

	public static boolean getShowPosters() {
		return showPosters;
	}

	public static PersonListFragment.PersonSortOrder getDefaultSortOrder() {
		return defaultSortOrder;
	}

	public static SearchFilter.PersonRole getDefaultMediaType() {
		return defaultMediaType;
	}

	public static SearchFilter.MediaKind getDefaultFilterType() {
		return defaultFilterType;
	}

	/**
	 * Instance getters that read the static aliases, so their results always match those fields.
	 */
	public final boolean getShowHidden() {
		return showHidden;
	}

	public final boolean getShowWatched() {
		return showWatched;
	}

	public final boolean getAutomaticSynchronization() {
		return enableSyncing;
	}

	public final boolean getEnableCovers() {
		return enableCovers;
	}

	public final boolean getUseFastScroll() {
		return useFastScroll;
	}

	public final boolean getDisplayBackdrops() {
		return displayBackdrops;
	}

    /**
     * Private, so only the static block creates an instance.
     */
    private SettingsDefaults() {
	}

    public final boolean isGroupByFirstLetter() {
		return GROUP_BY_FIRST_LETTER;
	}

    public final long getDefaultId() {
		return DEFAULT_ID;
	}

    public final boolean isShowRating() {
		return SHOW_RATING;
	}

    @NotNull
    public final PersonListFragment.PersonSortOrder getPersonSortOrder() {
		return PERSON_SORT_ORDER;
	}

    @NotNull
    public final SearchFilter.PersonRole getPersonRole() {
		return PERSON_ROLE;
	}

    @NotNull
    public final SearchFilter.MediaKind getMediaKind() {
		return MEDIA_KIND;
	}
}
