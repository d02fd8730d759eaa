package app.util;

import android.content.Context;

/**
 * Looks up resources whose names are built at run time.
 */
public class ResourceUtil {

    /** The id of resource [name] of [type] ("raw", "drawable"...) in the app's package; 0 if none. */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
