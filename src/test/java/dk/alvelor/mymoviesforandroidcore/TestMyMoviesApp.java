package dk.alvelor.mymoviesforandroidcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Robolectric runs this in place of MyMoviesApp (the Test prefix). An installed package always has
 * its signing certificate; Robolectric's has none, so one is given before the app starts.
 */
public class TestMyMoviesApp extends MyMoviesApp {
    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            info.signatures = new Signature[] {new Signature("0123456789abcdef")};
            shadowOf(getPackageManager()).installPackage(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
