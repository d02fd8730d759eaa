package dk.alvelor.mymoviesforandroidcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * Robolectric runs this in place of MyMoviesApp (the Test prefix). An installed package always has
 * its signing certificate; Robolectric's has none, so one is given before the app starts.
 */
public class TestMyMoviesApp extends MyMoviesApp {
    @Override
    public void onCreate() {
        // Robolectric's own record of the package, so the manifest's components stay installed.
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        super.onCreate();
    }
}
