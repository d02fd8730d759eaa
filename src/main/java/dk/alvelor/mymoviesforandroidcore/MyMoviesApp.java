/*
 * Sets up process-wide static state when the app starts, which other code reads as plain fields.
 * onCreate runs in a fixed order: detectEdition picks an Edition from the lowercased package name
 * and fills in the version, signature and title fields, initScreenConfig measures the display, and
 * then the settings, localized strings and storage singletons are initialized. The uncaught
 * exception handler is installed last. Until onCreate has run, the fields keep their declared
 * defaults, such as UNDEFINED for the edition and -1 for the signature hash.
 */
package dk.alvelor.mymoviesforandroidcore;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.AppSettings;
import app.core.CrashHandler;
import app.core.LocalizedStrings;
import app.database.StorageManager;

public class MyMoviesApp extends Application {
	/**
	 * Each constant fixes a display name, store id, store tier and item limit for one edition. The
	 * first constructor argument is stored as isLimited and the fourth as tier, so the argument
	 * order differs from the field order.
	 */
	public enum Edition {
		UNDEFINED (true, "UNDEFINED", "UNDEFINED", "UNDEFINED", 0, false),
		PRO (false, "My Movies Pro", "AndroidPro3", "pro", 500, false),
		FREE_LIMITED (true, "My Movies Free", "AndroidFree3", "free", 10, false),
		FREE_UNLIMITED (true, "My Movies Free", "AndroidUnlimited3", "pro", 500, false),
		FREE_LEGACY (true, "My Movies Free", "AndroidFree3", "free", 10, false),
		AMAZON_FREE (true, "My Movies Free", "AndroidFree3", "free", 10, true),
		AMAZON_PRO (false, "My Movies Pro", "AndroidPro3", "pro", 500, true),
		;
		public final Boolean isLimited;
		public final String tier;
		public final String displayName;
		public final String storeId;
		public final int itemLimit;
		public final Boolean isAmazon;
	
		Edition(Boolean isFree, String displayName, String storeId, String storeTier, int itemLimit, Boolean isAmazon) {
			this.isLimited = isFree;
			this.tier = storeTier;
			this.displayName = displayName;
			this.storeId = storeId;
			this.itemLimit = itemLimit;
			this.isAmazon = isAmazon;
		}
	}
	
	public static Edition edition = Edition.UNDEFINED;
	public static int versionOffset;
	public static String versionName = "";
	public static String packageName = "<not set>";
	public static int signatureHash = -1;
	public static final String nullString = null;
	public static int versionStringRes = -1;
	public static String appTitle;
	public static int headerCoverHeight = 0;
    public static int headerCoverWidth = 0;
	public static int screenSize;
	public static int densityDpi;
	public static boolean isHdpi, isXhdpi, isXxhdpi, isXxxhdpi;
	public static int screenLongSide, screenShortSide;
	public static int kindleVariant;
	public static int freeItemsLimit;

	/**
	 * The rounded results are 1506 and 2173 pixels.
	 */
	public static int reportWidthPx = (int) Math.round(1505.9055118110236);
	public static int reportHeightPx = (int) Math.round(2173.2283464566926);

    private void initScreenConfig() {
        // Resetting to 0 first means every non-Amazon device ends with variant 0.
        kindleVariant = 0;
        // Amazon devices get a model dependent variant value
        if (Build.MANUFACTURER.equals("Amazon")) {
            // Exact model strings are compared. "Kindle Fire" keeps 0, and any Amazon model not
            // listed gets 78.
            switch (Build.MODEL) {
                case "KFOT":
                case "KFOTE":
                    kindleVariant = 61;
                    break;
                case "Kindle Fire":
                    kindleVariant = 0;
                    break;
                default:
                    kindleVariant = 78;
            }
        }

        // Masking leaves only the size bits, so screenSize holds one of the
        // Configuration.SCREENLAYOUT_SIZE_* constants.
        screenSize = this.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();

        densityDpi = metrics.densityDpi;
        float density = metrics.density;
        // Only an exact density match sets a flag, so a density such as 420 leaves all four false.
        // The flags are only ever set here, never cleared.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: isHdpi = true; break;
            case DisplayMetrics.DENSITY_XHIGH: isXhdpi = true; break;
            case DisplayMetrics.DENSITY_XXHIGH: isXxhdpi = true; break;
            case DisplayMetrics.DENSITY_XXXHIGH: isXxxhdpi = true; break;
        }

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        // A square screen takes the else branch, which gives both sides the same value.
        if (w > h) {
            screenLongSide = w;
            screenShortSide = h;
        }
        else {
            screenLongSide = h;
            screenShortSide = w;
        }
        // On tablets 48dp are added to the side that depends on the orientation
        if (getApplicationContext().getResources().getBoolean(R.bool.isTablet)) {
            if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // For example, at density 2.0 in portrait the long side grows by 96 pixels.
                screenLongSide += (int) (density * 48);
            }
            else {
                screenShortSide += (int) (density * 48);
            }
            // getDimension returns a float in pixels, and the cast truncates it.
            headerCoverHeight = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_cover_height);
        }
        else {
            headerCoverHeight = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_rotatable_cover_height);
        }
        headerCoverWidth = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_cover_width);
    }

	public void detectEdition() {
		//--------Editions
		packageName = this.getApplicationContext().getPackageName().toLowerCase();
        try {
        	versionName = this.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName; 
        }
        catch (final PackageManager.NameNotFoundException e) {
        	versionName = "<Failed to get app version name>"; 
        }
        try {
        	// Only the first signature is hashed. If the package lookup fails, the hash stays at
        	// -1.
        	signatureHash = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
        }
        catch (final PackageManager.NameNotFoundException e) {
        	signatureHash = -1; 
        }
        
		// Any name that contains the legacy string also contains "free". The amazon check runs
		// first, so a name containing both "amazon" and "free" becomes AMAZON_FREE.
		final boolean isPackageFree = packageName.contains("f" + "r" + "e" + "e");
		final boolean isPackageLegacyFree = packageName.contains("mymoviesforandroid" + "f" + "r" + "e" + "e");
		if (packageName.contains("a" + "m" + "a" + "z" + "o" + "n")) {
			if (isPackageFree) edition = Edition.AMAZON_FREE;
			else edition = Edition.AMAZON_PRO;
		}
		else {
			if (isPackageFree) {
				if (isPackageLegacyFree) edition = Edition.FREE_LEGACY;
				else edition = Edition.FREE_LIMITED;
			}
			else edition = Edition.PRO;
		}
		
		// For example, FREE_LIMITED gives 10 and PRO gives 500.
		freeItemsLimit = edition.itemLimit;

		//Edition dependent stuff
		if (isPackageFree) {
			versionOffset = 50;
			versionStringRes = R.string.app_version_light;
			appTitle = "My Movies";			
		}
		else {
			versionOffset = 0;
			versionStringRes = R.string.app_version;
			appTitle = "My Movies Pro";
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The edition and screen fields are filled before the singletons below are initialized.
		detectEdition();
        initScreenConfig();
        AppSettings.getInstance().init(this);
        LocalizedStrings.INSTANCE.loadStrings(this);
        StorageManager.INSTANCE.init(this);
        // Exceptions thrown earlier in onCreate still go to the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
	}
}
