package app.settings;

import app.model.SearchFilter;

import app.persons.PersonListFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Fixed default values for list, display and person settings, exposed through the single INSTANCE.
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

	private static final int ITEM_COUNT = 10;
	private static final boolean SHOW_COVERS = true;
	private static final int MINIMUM_COUNT = 3;
	private static final boolean SHOW_TITLES = true;
	private static final boolean SHOW_YEAR = true;
	private static final boolean HIDE_OWNED = false;
	/**
	 * Returned as a float, 2.0f.
	 */
	private static final float SCALE_FACTOR = 2.000000f;
	private static final boolean SHOW_COUNT = true;
    @NotNull
	private static final PersonListFragment.PersonSortOrder PERSON_SORT_ORDER = PersonListFragment.PersonSortOrder.NAME_ASCENDING;
    @NotNull
	private static final SearchFilter.PersonRole PERSON_ROLE = SearchFilter.PersonRole.ANY;
    @NotNull
	private static final SearchFilter.MediaKind MEDIA_KIND = SearchFilter.MediaKind.ANY;
    /**
     * Names sort last name first but are shown first name first.
     */
    @NotNull
	private static final PersonListFragment.NameOrder SORT_NAME_ORDER = PersonListFragment.NameOrder.LAST_FIRST;
    @NotNull
	private static final PersonListFragment.NameOrder DISPLAY_NAME_ORDER = PersonListFragment.NameOrder.FIRST_LAST;
	private static final boolean SHOW_RATING = true;
	private static final boolean SHOW_RUNTIME = true;
	private static final boolean SHOW_GENRES = true;
	private static final boolean GROUP_BY_FIRST_LETTER = false;
	/**
	 * Returned as a long, -1L.
	 */
	private static final long DEFAULT_ID = -1L;
	private static final boolean AUTO_ROTATE = false;
	private static final boolean COMPACT_MODE = false;

    static {
		// Created once when the class is initialized. The constructor is private, so this is the
		// only instance.
		INSTANCE = new SettingsDefaults();
	}

    @NotNull
	static public final SettingsDefaults INSTANCE;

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
