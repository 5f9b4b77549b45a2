/*
 * Maps a resource name and type to its id in the app's package. With no name, a drawable lookup
 * falls back to the app icon, and every other miss gives 0.
 */
package app.push.support;

import android.content.Context;

public class ResourceLookup {
    public static int getResourceId(Context context, String type, String resIdName) {
        if (resIdName != null) {
            return context.getResources().getIdentifier(resIdName, type, context.getPackageName());
        } else if (type.equalsIgnoreCase("drawable")) {
            // Without a name, fall back to the application icon
            try {
                return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
