/*
 * A ContentProvider that answers any query with a one-row cursor holding a single DATA column,
 * whatever projection, selection or order is asked for. Inserts, deletes and updates change
 * nothing.
 */
package harness;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The gallery app outside this one: a picked picture's address answers with the file <cache>/<last segment>.jpg. */
public class Gallery extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // The URI's last segment becomes the file name. For example, a URI ending in "/42" gives
        // <cacheDir>/42.jpg. Only the path is returned; no file is created here.
        c.addRow(new Object[]{new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment() + ".jpg").getPath()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
