/*
 * Supplies the fixed SDK version string that ApplicationInfo sends as "sdkVersion".
 */
package app.push.build;

public final class BuildInfo {

    public static String getVersion() {
        return "1.0";
    }
}
