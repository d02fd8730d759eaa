/*
 * Holds the app's settings as one shared object: it reads and writes two SharedPreferences stores,
 * a package-named private store and the default preference store, and keeps a few values cached in
 * fields. init must run first, because it sets the context and both stores, records first-run
 * timestamps, rewrites the stored country and language into canonical form, and loads the wall
 * layout from preferences. Most getters and setters read or write a single key directly, so later
 * calls see changes at once. Wall layout and cover sizes are worked out from display metrics and
 * dimension resources. buildDefaultCollectionItem turns per-media-type defaults held by
 * ChangedFieldsCodec into a PersonalData.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.details.ChangedFieldsCodec;

import app.collection.CollectionFragment;
import app.filter.FilterManager;
import app.model.CoverInfo;
import app.model.Country;
import app.model.Language;
import app.model.MediaType2;
import app.model.OwnershipStatus;
import app.model.PersonalData;
import app.model.SortField;
import app.model.SortOrder;
import app.releases.ReleasesListFragment;
import app.settings.PreferenceKey;
import app.settings.SettingKey;
import app.settings.SettingsDefaults;
import app.trailers.TrailersListFragment;
import app.util.ShakeDetector;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import static app.details.ChangedFieldsCodec.PersonalDataField.*;

public class AppSettings
{
    /**
     * Used as the fallback ordinal when no collection view type has been stored.
     */
    public static final CollectionFragment.CollectionViewType defaultCollectionViewType = CollectionFragment.CollectionViewType.WALL;

    public static final Boolean booleanFalse = Boolean.FALSE;
    public static final Boolean booleanTrue = Boolean.TRUE;

    public static final Country usCountry = Country.UNITED_STATES;
    
    public static final TrailersListFragment.ListViewType defaultCoverSize = TrailersListFragment.ListViewType.SMALL;
    public static final Country defaultCountry = usCountry;
    public static final ReleasesListFragment.ReleaseListViewType defaultThumbSize = ReleasesListFragment.ReleaseListViewType.SMALL;
    public static final Boolean defaultBooleanValue = booleanFalse;
    /**
     * Callers read this either directly, through the alias DEFAULT_RENTAL_TYPE, or through
     * getDefaultRentalType; all three give the same constant.
     */
    public static final OwnershipStatus defaultRentalType = OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL;
    public static final SortField defaultSortField = SortField.TITLE;
    public static final SortOrder defaultSortOrder = SortOrder.ASCENDING;
    /**
     * fallbackCountry and fallbackLanguage replace any country or language that cannot be resolved
     * during normalization and in the getters.
     */
    public static final Country fallbackCountry = defaultCountry;
    public static final Language fallbackLanguage = Language.ENGLISH;

    // Names callers use for the defaults above
    public static final SortField DEFAULT_COLLECTION_SORT_TYPE = defaultSortField;
    public static final SortField defaultSortItemsBy = defaultSortField;
    /**
     * Evaluated once when the class loads, from SortField's own code for TITLE, so it matches
     * whatever number getCode returns.
     */
    public static final int defaultSortPosition = defaultSortField.getCode();
    public static final SortOrder DEFAULT_COLLECTION_SORT_DIRECTION = defaultSortOrder;
    public static final SortOrder DEFAULT_SORT_DIRECTION = defaultSortOrder;
    public static final SortOrder DEFAULT_SORT_ORDER = defaultSortOrder;
    public static final SortOrder defaultSortDirection = defaultSortOrder;
    public static final OwnershipStatus DEFAULT_RENTAL_TYPE = defaultRentalType;
    /**
     * Plain defaults for other callers; nothing in this class reads these three.
     */
    public static final boolean SETTINGS_DEFAULT_VALUE_TraktConnected = false;
    public static final boolean SETTINGS_DEFAULT_VALUE_ShowAddItemIntroduceMessage = true;
    public static final boolean SETTINGS_DEFAULT_VALUE_InfoMessageCollectionFilteredWasDismissed = false;

    public static OwnershipStatus getDefaultRentalType()
    {
        return defaultRentalType;
    }


    /**
     * Created eagerly when the class loads and reachable from anywhere; getInstance recreates it
     * if something sets it to null, and a recreated object has no context until init runs again.
     */
    public static AppSettings instance = new AppSettings();
    /**
     * context and both preference stores stay null until init, so any method that touches them
     * before init throws a NullPointerException. isAutomaticSynchronization and
     * getApplicationTheme are the exceptions, because they check for null.
     */
    private Context context = null;
    private SharedPreferences defaultPreferences = null;
    private SharedPreferences preferences = null;

    /**
     * These three flags live only in memory and are never persisted, so they return to these
     * values whenever a new instance is created.
     */
    private boolean allowLandscape = true;
    private boolean allowPortrait = true;
    private boolean parentalControlsBypassed = false;

    private DeviceType deviceType = DeviceType.UNDEFINED;

    /**
     * Cached wall layout values, 0 until loadWallLayoutPreferences runs; getWallColumnCount turns
     * a 0 into 1.
     */
    private int wallCoversPerRowPortrait = 0;
    private int wallCoversPerRowLandscape = 0;
    private int wallSpaceBetweenCovers = 0;    
    
    /**
     * Builds a per-collection preference key, for example collection 5 with key X gives
     * "collection_filter_5_X", and collection -1 with key X gives "collection_filter_quick_X".
     */
    public static String collectionFilterKey(int collectionId, FilterManager.FilterKey name)
    {
        // -1 stands for the quick collection
        if (collectionId == -1)
        {
            return "collection_filter_quick_" + name.toString();
        }
        else
        {
            return "collection_filter_" + collectionId + "_" + name.toString();
        }
    }
    
    /**
     * Returns the shared object, creating a fresh one only when the static field has been cleared.
     */
    public static AppSettings getInstance()
    {
        if (instance == null)
            instance = new AppSettings();

        return instance;
    }

    /**
     * Private so that instances come only from the static field or getInstance.
     */
    private AppSettings()
    {
    }

    // How many covers fit across the screen width, using the smaller of the default cover size and the configured width
    private int computeCoversPerRow()
    {
        double windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        double coverMargin = getDefaultCoverMargin();
        CoverInfo.CoverSize defaultCoverType = getDefaultCoversType();
        double coverWidth = defaultCoverType.getWidth();
        double targetWidth = context.getResources().getDimension(R.dimen.wall_cover_width_default);
        
        // Divides the usable width by the smaller of the two widths plus one margin, then floors
        // the result. Example: a 1080 px window, a 16 px margin, a 300 px cover and a 200 px
        // target take the else branch and give floor(1064 / 216) = 4.
        if (targetWidth > coverWidth)
        {
            return (int) Math.floor((windowWidth - coverMargin) / (coverWidth + coverMargin));
        }
        else
        {
            return (int) Math.floor((windowWidth - coverMargin) / (targetWidth + coverMargin));
        }
    }

    /**
     * Writes each timestamp only when its key is absent, so the first-run times survive later
     * launches. The installation date goes to the default store and the crash time to the package
     * store.
     */
    private void initInstallDates()
    {
        // Make sure we have the date when the app was first installed
        if (!defaultPreferences.contains("InstallationDate"))
        {
            // commit writes synchronously, so the key exists before init moves on.
            defaultPreferences.edit().putLong("InstallationDate", GregorianCalendar.getInstance().getTimeInMillis()).commit();
        }

        if (!preferences.contains(PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name()))
        {
            preferences.edit().putLong(PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name(), GregorianCalendar.getInstance().getTimeInMillis()).commit();
        }
    }

    /**
     * The order matters: the context and both stores must be set before the date, locale and wall
     * steps run, since each of them reads preferences. The wall step also reads display metrics
     * and resources through the context.
     */
    public void init(Context context)
    {
        this.context = context;
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences = this.context.getSharedPreferences(MyMoviesApp.packageName, Context.MODE_PRIVATE);
        initInstallDates();

        // Normalizing here means the later getCountry and getLanguage calls normally find a
        // non-empty, canonical stored value.
        normalizeCountryPreference();
        normalizeLanguagePreference();

        loadWallLayoutPreferences();

        // The shake threshold is a global static; setShakeThreshold changes it together with the
        // stored value.
        ShakeDetector.shakeThreshold = preferences.getFloat(PreferenceKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name(), SettingsDefaults.INSTANCE.getScaleFactor());
    }

    /**
     * Resolves the country from the stored name, or from the device locale when nothing is stored.
     * UNDEFINED and ANY are both replaced by the fallback, and the canonical name is written back,
     * so a recognised but oddly formatted name is rewritten to Country's own form.
     */
    private void normalizeCountryPreference()
    {
        String countryName = preferences.getString("country", "");
        
        Country country;

        if (!TextUtils.isEmpty(countryName))
        {
            country = Country.fromName(countryName);
            
            if (country == Country.UNDEFINED || country == Country.ANY)
                country = fallbackCountry;
            
        }
        else
        {
            // Asks for the display name in US English, so the name handed to Country.fromName is
            // English whatever the device language.
            countryName = Locale.getDefault().getDisplayCountry(Locale.US);
            
            country = Country.fromName(countryName);
            
            if (country == Country.UNDEFINED || country == Country.ANY)
                country = fallbackCountry;
        }
        
        // apply saves asynchronously, while the language step below uses commit and blocks until
        // the value is written.
        preferences.edit().putString("country", country.getName()).apply();
    }

    /**
     * Works like the country step, but matches language codes. Both UNDEFINED and NEUTRAL fall
     * back to English, and the resolved code is stored synchronously.
     */
    private void normalizeLanguagePreference()
    {
        String langCode = preferences.getString("language", "");
        Language language;

        if (!TextUtils.isEmpty(langCode))
        {
            language = Language.fromCode(langCode);
            
            if (language == Language.UNDEFINED || language == Language.NEUTRAL)
                language = fallbackLanguage;
        }
        else
        {
            // Uses the locale's language code, such as "en", rather than a display name.
            langCode = Locale.getDefault().getLanguage();
            
            language = Language.fromCode(langCode);
            if (language == Language.UNDEFINED || language == Language.NEUTRAL)
                language = fallbackLanguage;
        }

        preferences.edit().putString("language", language.code).commit();
    }

    /**
     * Returns false before init instead of failing; otherwise reads the setting, with its default
     * taken from SettingsDefaults.
     */
    public boolean isAutomaticSynchronization()
    {
        if (defaultPreferences == null)
            return false;

        return defaultPreferences.getBoolean(SettingKey.AUTOMATIC_SYNCHRONIZATION.name(), SettingsDefaults.INSTANCE.getAutomaticSynchronization());
    }

    public void resetWallToDefaults()
    {
        resetWallLayout();
    }

    /**
     * Removes every wall layout key so the getters fall back to their defaults. CoversType and
     * CollectionViewType are not part of this reset.
     */
    public void resetWallLayout()
    {
        preferences.edit()
                .remove("WallShowSeparatorLines")
                .remove("WallShowTitles")
                .remove("WallAlwaysShowHdTitleGraphics")
                .remove("WallDisplayGraphicalBackground")
                .remove("WallCoversPerRowCountPortrait")
                .remove("WallCoversPerRowCountLandscape")
                .remove("WallSpaceBetweenCovers")
                .commit();

        // Reloads the cached counts and margin from the now-missing keys, so they become the
        // values computed from the current screen width.
        loadWallLayoutPreferences();
    }

    /**
     * Each stored date also refreshes the synchronized timestamp, and this includes the empty
     * string written by clearSynchronizedDate.
     */
    public void setSynchronizedDate(String date)
    {
        AppSettings.getInstance().getPreferences().edit().putString("synchronized_date", date).commit();
        updateSynchronizedTimestamp();
    }

    /**
     * Builds a single line of settings and device details. Any exception makes it return "Failed
     * To Generate" instead of a partial text.
     */
    public String generateDiagnosticsText()
    {
        String res = "Failed To Generate";

        try
        {
            // The fallback for this key is the showWatched default from SettingsDefaults.
            String text = "SettingUpdateProfilesValue=\"" + defaultPreferences.getBoolean(SettingKey.UPDATE_PROFILES.name(), SettingsDefaults.INSTANCE.getShowWatched()) + "\";";
            text += "SettingCoverSizeValue=\"" + AppSettings.getInstance().getCoversType() + "\";";

            res = text + String.format("My Movies for Android %1$s, Android OS %2$s, Device %3$s", MyMoviesApp.versionName, String.valueOf(Build.VERSION.SDK_INT), Build.MANUFACTURER + " " + Build.MODEL);
        }
        catch (Exception ignored)
        {
        }

        return res;
    }

    /**
     * Returns an empty string both when no date was ever stored and after clearSynchronizedDate,
     * so the two cases look the same.
     */
    public String getSynchronizedDate()
    {
        return getPreferences().getString("synchronized_date", "");
    }

    /**
     * Both values go into the package store in one editor and are saved asynchronously.
     */
    public void setCredentials(String username, String password)
    {
        preferences.edit()
                .putString("username", username)
                .putString("password", password)
                .apply();
    }

    /**
     * If the key is empty, the locale's English display name is stored as it is, without
     * normalization. After init has run, the key is normally already filled.
     */
    public Country getCountry()
    {
        String countryName = preferences.getString("country", "");
        Country country;
        
        if (TextUtils.isEmpty(countryName))
        {
            countryName = Locale.getDefault().getDisplayCountry(Locale.US);
            preferences.edit().putString("country", countryName).apply();
        }
    
        country = Country.fromName(countryName);
        
        // Only UNDEFINED is replaced, so a stored ANY, which setCountry accepts, is returned
        // unchanged here, unlike during init.
        if (country == Country.UNDEFINED)
            country = fallbackCountry;
        
        return country;
    }
    
    /**
     * Mirrors getCountry for languages. An empty key gets the locale's raw code, and only
     * UNDEFINED falls back to English, so NEUTRAL can be returned.
     */
    public Language getLanguage3()
    {
        String langCode = preferences.getString("language", "");
        Language language;

        if (TextUtils.isEmpty(langCode))
        {
            langCode = Locale.getDefault().getLanguage();
            
            preferences.edit().putString("language", langCode).apply();
        }
        
        language = Language.fromCode(langCode);
        
        if (language == Language.UNDEFINED)
            language = fallbackLanguage;

        return language;
    }
    
    public Language getLanguage()
    {
        return getLanguage3();
    }

    public void setLanguage3(Language newLanguage)
    {
        setLanguage(newLanguage);
    }

    public CoverInfo.CoverSize getCoverTypeToDownload()
    {
        return getCoversType();
    }

    public CoverInfo.CoverSize getCoversType()
    {
        // The stored string must be an exact enum constant name, which setCoversType guarantees by
        // storing name(); any other string makes valueOf throw IllegalArgumentException. An absent
        // key reads as UNDEFINED and is resolved below.
        CoverInfo.CoverSize coverSize = CoverInfo.CoverSize.valueOf(preferences.getString("CoversType", CoverInfo.CoverSize.UNDEFINED.name()));
        
        if (coverSize == CoverInfo.CoverSize.UNDEFINED)
        {
            coverSize = getDefaultCoversType();
        }
        
        return coverSize;
    }
    
    /**
     * Picks a download size from the wall_cover_width_default dimension, with the fraction cut
     * off. A width above either MEDIUM's or BIG_THUMB's width gives MEDIUM, and only a width at or
     * below both gives BIG_THUMB.
     */
    public CoverInfo.CoverSize getDefaultCoversType()
    {
        int coverSize = (int) context.getResources().getDimension(R.dimen.wall_cover_width_default);

        if (coverSize > CoverInfo.CoverSize.MEDIUM.getWidth())
        {
            return CoverInfo.CoverSize.MEDIUM;
        }
        else if (coverSize > CoverInfo.CoverSize.BIG_THUMB.getWidth())
        {
            return CoverInfo.CoverSize.MEDIUM;
        }

        return CoverInfo.CoverSize.BIG_THUMB;
    }

    /**
     * Before init this returns BLACK. Otherwise it compares the stored value exactly against
     * "Black" and "White", with that capitalisation, and any other value also gives BLACK.
     */
    public ThemeOption getApplicationTheme()
    {
        if (defaultPreferences == null)
            return ThemeOption.BLACK;

        String res = defaultPreferences.getString("ApplicationTheme", "Black");

        if (res.equals("Black"))
            return ThemeOption.BLACK;
        else if (res.equals("White"))
            return ThemeOption.WHITE;

        return ThemeOption.BLACK;
    }
    
    public ThemeOption getCurrentApplicationTheme()
    {
        return getApplicationTheme();
    }

    public void setAlwaysShowHdTitleGraphics(boolean alwaysShowHdTitleGraphics)
    {
        preferences.edit().putBoolean("WallAlwaysShowHdTitleGraphics", alwaysShowHdTitleGraphics).commit();
    }
    
    public void setCountry(Country newCountry)
    {
        preferences.edit().putString("country", newCountry.getName()).commit();
    }

    public void setLanguage(Language newLanguage)
    {
        preferences.edit().putString("language", newLanguage.code).commit();
    }

    public void setCoversType(CoverInfo.CoverSize newCoverSize)
    {
        preferences.edit().putString("CoversType", newCoverSize.name()).commit();
    }

    /**
     * Writes the preference and the global ShakeDetector threshold together, so the running
     * detector and the next init agree.
     */
    public void setShakeThreshold(float threshold)
    {
        preferences.edit().putFloat(PreferenceKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name(), threshold).commit();
        ShakeDetector.shakeThreshold = threshold;
    }

    /**
     * Portrait and landscape both default to the same computeCoversPerRow value, worked out from
     * the screen width at the moment of loading. A stored count always wins over that default.
     */
    private void loadWallLayoutPreferences()
    {
        wallCoversPerRowPortrait = preferences.getInt("WallCoversPerRowCountPortrait", computeCoversPerRow());
        wallCoversPerRowLandscape = preferences.getInt("WallCoversPerRowCountLandscape", computeCoversPerRow());
        wallSpaceBetweenCovers = preferences.getInt("WallSpaceBetweenCovers", getDefaultCoverMargin());
    }

    /**
     * Updates the cached counts first, so getWallColumnCount sees them even before the commit
     * finishes, then saves both keys in one editor.
     */
    public void setWallCoversPerRow(int portrait, int landscape)
    {
        wallCoversPerRowPortrait = portrait;
        wallCoversPerRowLandscape = landscape;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("WallCoversPerRowCountPortrait", wallCoversPerRowPortrait);
        editor.putInt("WallCoversPerRowCountLandscape", wallCoversPerRowLandscape);
        editor.commit();
    }

    public boolean isCollectionFavoritesFilterActive()
    {
        return defaultPreferences.getBoolean("COLLECTION_FAVORITES_FILTER_IS_ACTIVE", false);
    }
    
    public void setCollectionFavoritesFilterActive(boolean active)
    {
        defaultPreferences.edit().putBoolean("COLLECTION_FAVORITES_FILTER_IS_ACTIVE", active).apply();
    }
    
    public boolean shouldShowAddItemHelpTips()
    {
        return defaultPreferences.getBoolean("NEED_TO_SHOW_HELP_TIPS_FOR_ADD_ITEM_BUTTONS", true);
    }
    
    public void dismissAddItemHelpTips()
    {
        defaultPreferences.edit().putBoolean("NEED_TO_SHOW_HELP_TIPS_FOR_ADD_ITEM_BUTTONS", false).apply();
    }

    /**
     * Returns true when parental controls are switched off or when they have been bypassed, which
     * is the opposite of isParentalControlsActive; isParentalControlsDisabled relies on this.
     */
    public boolean isParentalControlsBlocking()
    {
        return !defaultPreferences.getBoolean("key_parental_controls_enable", false) || parentalControlsBypassed;
    }
    
    public boolean getParentalControlsBypassed()
    {
        return parentalControlsBypassed;
    }

    public void setParentalControlsBypassed(boolean value)
    {
        parentalControlsBypassed = value;
    }

    public boolean isParentalControlsEnabled()
    {
        return defaultPreferences.getBoolean("key_parental_controls_enable", false);
    }

    public void setParentalControlsEnabled(boolean enabled)
    {
        defaultPreferences.edit().putBoolean("key_parental_controls_enable", enabled).apply();
    }

    /**
     * Active: enabled and not bypassed by a passcode entered in this run.
     */
    public boolean isParentalControlsActive()
    {
        return isParentalControlsEnabled() && !parentalControlsBypassed;
    }

    /**
     * Only changes the in-memory bypass flag and leaves the stored enable setting alone. Passing
     * false therefore makes isParentalControlsActive false while isParentalControlsEnabled stays
     * as it was.
     */
    public void setParentalControlsActive(boolean active)
    {
        parentalControlsBypassed = !active;
    }

    /**
     * True when no rating filtering applies: controls off or bypassed.
     */
    public boolean isParentalControlsDisabled()
    {
        return isParentalControlsBlocking();
    }

    /**
     * On phones the collection may rotate only when the titles flow is shown on turning.
     */
    public boolean isRotationEnabled()
    {
        return isTitlesFlowOnTurn();
    }

    public boolean isLandscapeAllowed()
    {
        return allowLandscape;
    }

    public void setAllowLandscape(boolean allowLandscape)
    {
        this.allowLandscape = allowLandscape;
    }

    public boolean isPortraitAllowed()
    {
        return allowPortrait;
    }

    public void setAllowPortrait(boolean allowPortrait)
    {
        this.allowPortrait = allowPortrait;
    }

    public void setDeviceType(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    public void setCollectionViewType(CollectionFragment.CollectionViewType type)
    {
        preferences.edit().putInt("CollectionViewType", type.ordinal()).apply();
    }

    public SharedPreferences getDefaultPreferences()
    {
        return defaultPreferences;
    }

    public SharedPreferences getDefaultSettings()
    {
        return defaultPreferences;
    }

    public SharedPreferences getSettingsPreferences()
    {
        return defaultPreferences;
    }

    public SharedPreferences getDefaultSharedPreferences()
    {
        return defaultPreferences;
    }

    public SharedPreferences getSettings()
    {
        return getPreferences();
    }

    public SharedPreferences getSortPreferences()
    {
        return getPreferences();
    }

    /**
     * The package store is created lazily here if init has not run, but this still needs a
     * non-null context. Other methods read the preferences field directly and do not take this
     * path.
     */
    public SharedPreferences getPreferences()
    {
        if (preferences == null)
            preferences = context.getSharedPreferences(MyMoviesApp.packageName, Context.MODE_PRIVATE);

        return preferences;
    }

    public void setWallDisplayGraphicalBackground(boolean wallDisplayGraphicalBackground)
    {
        preferences.edit().putBoolean("WallDisplayGraphicalBackground", wallDisplayGraphicalBackground).commit();
    }

    public void setWallShowSeparatorLines(boolean wallShowSeparatorLines)
    {
        preferences.edit().putBoolean("WallShowSeparatorLines", wallShowSeparatorLines).commit();
    }

    public void setWallShowTitles(boolean wallShowTitles)
    {
        preferences.edit().putBoolean("WallShowTitles", wallShowTitles).commit();
    }

    public CollectionFragment.CollectionViewType getCollectionViewType()
    {
        // The view type is stored as an ordinal, so saved values map by position. Reordering the
        // enum constants changes what existing values mean, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        return CollectionFragment.CollectionViewType.values()[preferences.getInt("CollectionViewType", defaultCollectionViewType.ordinal())];
    }

    public CollectionFragment.CollectionViewType getSelectedCollectionViewType()
    {
        return getCollectionViewType();
    }

    public boolean isAlwaysShowHdTitleGraphics()
    {
        return preferences.getBoolean("WallAlwaysShowHdTitleGraphics", false);
    }

    public int getMinCoversPerRow()
    {
        return 1;
    }

    public int getMaxCoversPerRow()
    {
        // Allows up to three more covers per row than the computed fit. For example, a fit of 4
        // gives a maximum of 7.
        return computeCoversPerRow() + 3;
    }

    public int getMinCoversPerRowLandscape()
    {
        return 1;
    }

    public boolean isWallDisplayGraphicalBackground()
    {
        return preferences.getBoolean("WallDisplayGraphicalBackground", false);
    }

    public boolean isWallShowSeparatorLines()
    {
        return preferences.getBoolean("WallShowSeparatorLines", true);
    }

    public boolean isWallShowTitles()
    {
        return preferences.getBoolean("WallShowTitles", true);
    }

    public int getWallSpaceBetweenCovers()
    {
        // Reads the stored margin each time, with the dimension default taken from the resources.
        return preferences.getInt("WallSpaceBetweenCovers", getDefaultCoverMargin());
    }

    public void setWallSpaceBetweenCovers(int coverMargin)
    {
        wallSpaceBetweenCovers = coverMargin;
        preferences.edit().putInt("WallSpaceBetweenCovers", coverMargin).commit();
    }

    public int getWallCoverMarginMin()
    {
        return 0;
    }

    public int getWallCoverMarginMax()
    {
        // The cast to int drops any fractional pixels from the dimension. The same holds for the
        // step value below.
        return (int) context.getResources().getDimension(R.dimen.wall_cover_margin_max);
    }

    public int getWallCoverMarginStep()
    {
        return (int) context.getResources().getDimension(R.dimen.wall_cover_margin_step);
    }

    public int getWallColumnCount()
    {
        double windowWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Portrait only when height is strictly greater than width, so a square display counts as
        // landscape.
        int screenOrientation = (context.getResources().getDisplayMetrics().heightPixels > windowWidth) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        int res;

        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            res = wallCoversPerRowPortrait;
        }
        else
        {
            res = wallCoversPerRowLandscape;
        }

        // Clamps the cached count to the maximum and then raises anything below 1 to 1. Example: a
        // stored 9 with a fit of 4 gives min(9, 7) = 7, and an unloaded 0 gives 1.
        res = Math.min(res, getMaxCoversPerRow());

        if (res <= 0)
            res = 1;

        return res;
    }

    private int getDefaultCoverMargin()
    {
        return (int) context.getResources().getDimension(R.dimen.wall_cover_margin_default);
    }

    public boolean isPersonalDetailsCollapsed()
    {
        return defaultPreferences.getBoolean("CollapsePersonalDetailsSetting", true);
    }

    public boolean isShakeToRandomEnabled()
    {
        return defaultPreferences.getBoolean("ShakeToRandomSetting", true);
    }

    public boolean isTitlesFlowOnTurn()
    {
        return defaultPreferences.getBoolean("TitlesFlowOnTurn", true);
    }

    public void clearSynchronizedDate()
    {
        setSynchronizedDate("");
    }

    public void updateSynchronizedTimestamp()
    {
        // The timestamp text comes from DateFormatter and is saved synchronously, next to
        // synchronized_date.
        String tmp = DateFormatter.getTimestamp();
        AppSettings.getInstance().getPreferences().edit().putString("synchronized_timestamp", tmp).commit();
    }

    public boolean isPhoneLandscape()
    {
        // True only on a non-tablet resource configuration, in landscape as reported by
        // DateFormatter.getOrientation, and only with the titles flow setting on.
        return !context.getResources().getBoolean(R.bool.isTablet) && DateFormatter.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE && AppSettings.getInstance().isTitlesFlowOnTurn();
    }

    public PersonalData getPersonalData(MediaType2 mediaType)
    {
        return buildDefaultCollectionItem(mediaType);
    }

    /**
     * Starts from OWNED_FOR_KEEPS and then overlays the per-media-type defaults from
     * ChangedFieldsCodec. Each field is applied only when its key is present, and for most fields
     * only when the state is SET.
     */
    public PersonalData buildDefaultCollectionItem(MediaType2 mediaType2)
    {
        PersonalData ret = new PersonalData();

        ret.setGroup(OwnershipStatus.OWNED_FOR_KEEPS);

        try
        {
            // UNDEFINED is looked up as DISC, so every call resolves to a concrete media type.
            MediaType2 mediaType = mediaType2 != MediaType2.UNDEFINED ? mediaType2 : MediaType2.DISC;

            ChangedFieldsCodec changedFieldsCodec = ChangedFieldsCodec.INSTANCE;

            HashMap<MediaType2, HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>> namedValues = changedFieldsCodec.getValues();

            // If the media type is missing, the codec is refreshed once and the map read again. If
            // it is still missing, the object keeps only the group default.
            if (!namedValues.containsKey(mediaType))
            {
                changedFieldsCodec.refresh();
                namedValues = changedFieldsCodec.getValues();
            }

            if (namedValues.containsKey(mediaType))
            {
                // The group and the two boolean fields are applied whenever their key is present,
                // without checking the state.
                if (namedValues.get(mediaType).containsKey(GROUP))
                {
                    ret.setGroup(((ChangedFieldsCodec.GroupPersonalDataValue) namedValues.get(mediaType).get(GROUP)).getValue());
                }

                if (namedValues.get(mediaType).containsKey(COLLECTION_NUMBER))
                {
                    // An unset collection number becomes Integer.MIN_VALUE instead of keeping
                    // whatever PersonalData starts with.
                    if (namedValues.get(mediaType).get(COLLECTION_NUMBER).getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setCollectionNumber(((ChangedFieldsCodec.IntPersonalDataValue) namedValues.get(mediaType).get(COLLECTION_NUMBER)).getValue());
                    }
                    else
                    {
                        ret.setCollectionNumber(Integer.MIN_VALUE);
                    }
                }

                if (namedValues.get(mediaType).containsKey(INVISIBLE_TO_FRIENDS))
                {
                    ret.setInvisibleToFriends(((ChangedFieldsCodec.BooleanPersonalDataValue) namedValues.get(mediaType).get(INVISIBLE_TO_FRIENDS)).getValue());
                }

                if (namedValues.get(mediaType).containsKey(EXCLUDE_FROM_ONLINE_COLLECTION))
                {
                    ret.setExcludeOnline(((ChangedFieldsCodec.BooleanPersonalDataValue) namedValues.get(mediaType).get(EXCLUDE_FROM_ONLINE_COLLECTION)).getValue());
                }

                if (namedValues.get(mediaType).containsKey(RATING))
                {
                    ChangedFieldsCodec.IntPersonalDataValue field1 = (ChangedFieldsCodec.IntPersonalDataValue) namedValues.get(mediaType).get(RATING);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setRating(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(LOCATION))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(LOCATION);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setLocation(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(TYPE))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(TYPE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setType(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(CATEGORIES))
                {
                    ChangedFieldsCodec.StringListPersonalDataValue field1 = (ChangedFieldsCodec.StringListPersonalDataValue) namedValues.get(mediaType).get(CATEGORIES);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        // Categories are added to the existing list rather than replacing it.
                        ret.getCategories().addAll(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(TAGS))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(TAGS);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setTags(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(NOTES))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(NOTES);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setNotes(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(PURCHASE_DATE))
                {
                    ChangedFieldsCodec.LongPersonalDataValue field1 = (ChangedFieldsCodec.LongPersonalDataValue) namedValues.get(mediaType).get(PURCHASE_DATE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setPurchaseDate(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(PURCHASE_PRICE))
                {
                    ChangedFieldsCodec.DoublePersonalDataValue field1 = (ChangedFieldsCodec.DoublePersonalDataValue) namedValues.get(mediaType).get(PURCHASE_PRICE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setPurchasePrice(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(PURCHASE_CURRENCY))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(PURCHASE_CURRENCY);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setPurchaseCurrency(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(PURCHASE_PLACE))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(PURCHASE_PLACE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setPurchasePlace(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(VALUE_DATE))
                {
                    ChangedFieldsCodec.LongPersonalDataValue field1 = (ChangedFieldsCodec.LongPersonalDataValue) namedValues.get(mediaType).get(VALUE_DATE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setValuePerDate(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(VALUE_PRICE))
                {
                    ChangedFieldsCodec.DoublePersonalDataValue field1 = (ChangedFieldsCodec.DoublePersonalDataValue) namedValues.get(mediaType).get(VALUE_PRICE);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setValuePerAmount(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(VALUE_CURRENCY))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(VALUE_CURRENCY);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setValuePerCurrency(field1.getValue());
                    }
                }

                if (namedValues.get(mediaType).containsKey(CONDITION))
                {
                    ChangedFieldsCodec.StringPersonalDataValue field1 = (ChangedFieldsCodec.StringPersonalDataValue) namedValues.get(mediaType).get(CONDITION);

                    if (field1.getState() == ChangedFieldsCodec.ValueState.SET)
                    {
                        ret.setCondition(field1.getValue());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Keep whatever defaults were applied so far
        }

        // A failed cast or any other exception inside the try ends the overlay early. Fields
        // applied before the failure stay set, and later ones keep their defaults.
        return ret;
    }

    /**
     * deviceType starts as UNDEFINED and changes only through setDeviceType.
     */
    public enum DeviceType
    {
        UNDEFINED,
        PHONE_OR_TABLET,
        ANDROID_TV,
    }

    /**
     * Each constant keeps its lowercase name in label, code and mUrlColorName alike. The
     * capitalised values in preferences are matched separately in getApplicationTheme.
     */
    public enum ThemeOption
    {
        BLACK("black"),
        WHITE("white");

        public final String label;
        // The colour name the support and login pages take
        public final String code;
        public final String mUrlColorName;

        /**
         * All three fields get the same string, so any of them can be used wherever a lowercase
         * theme name is needed.
         */
        ThemeOption(String label)
        {
            this.label = label;
            this.code = label;
            this.mUrlColorName = label;
        }
    }


}
