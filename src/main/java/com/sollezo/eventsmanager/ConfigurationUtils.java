/*
 * File helpers that act on the current event's subpackage folders, located through PackageManager,
 * plus a mapping from a package name to its configuration class name. Each file helper returns
 * silently when EventsManager has no current event. The helpers discard the "_tmp" sibling and
 * update directory, discard the current and update directories, or move the sibling into the
 * current position.
 */
package com.sollezo.eventsmanager;

import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.util.StringTokenizer;

public class ConfigurationUtils {
    public static void deleteTmpAndUpdatePackageFiles(String packageName) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent == null) {
            return;
        }
        String currentEventIdentifier = currentEvent.getIdentifier();
        File currentEventSubpackageDir = PackageManager.getInstance().getSubpackageDirectory(currentEventIdentifier, packageName);
        File currentEventSubpackageUpdateDir = PackageManager.getInstance().getSubpackageUpdateDirectory(currentEventIdentifier, packageName);
        // Appending "_tmp" to the File's path string names a sibling of the subpackage directory,
        // not a child: a path ending in pkg becomes one ending in pkg_tmp.
        FileUtils.deleteRecursive(new File(currentEventSubpackageDir + "_tmp"));
        FileUtils.deleteRecursive(currentEventSubpackageUpdateDir);
    }

    public static void deleteCurrentAndUpdatePackageFiles(String packageName) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent == null) {
            return;
        }
        String currentEventIdentifier = currentEvent.getIdentifier();
        File currentEventSubpackageDir = PackageManager.getInstance().getSubpackageDirectory(currentEventIdentifier, packageName);
        File currentEventSubpackageUpdateDir = PackageManager.getInstance().getSubpackageUpdateDirectory(currentEventIdentifier, packageName);
        FileUtils.deleteRecursive(currentEventSubpackageDir);
        FileUtils.deleteRecursive(currentEventSubpackageUpdateDir);
    }

    public static void renameTmpToCurrentPackageFile(String packageName) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent == null) {
            return;
        }
        String currentEventIdentifier = currentEvent.getIdentifier();
        File currentEventSubpackageDir = PackageManager.getInstance().getSubpackageDirectory(currentEventIdentifier, packageName);
        File tmpFile = new File(currentEventSubpackageDir + "_tmp");
        // renameTo signals failure only through its boolean result, so a failed rename leaves the
        // _tmp directory in place and the method still returns normally.
        tmpFile.renameTo(currentEventSubpackageDir);
    }

    /**
     * "android_app_config" maps to
     * "com.sollezo.eventsmanager.configurations.AppConfigConfiguration". Every "android_"
     * occurrence is removed, not only a leading one, and empty segments between underscores are
     * skipped.
     */
    static String getConfigurationClassName(String packageName) {
        StringBuilder className = new StringBuilder("com.sollezo.eventsmanager.configurations.");

        String packageNameWithoutPrefix = packageName.replace("android_", "");
        StringTokenizer tokens = new StringTokenizer(packageNameWithoutPrefix, "_");

        while (tokens.hasMoreElements()) {
            StringBuilder element = new StringBuilder(tokens.nextToken());
            // StringTokenizer never yields empty tokens, so charAt(0) always exists; only the
            // first character is upper-cased, so "android_app_i18n" yields AppI18nConfiguration,
            // and a bare "android_" leaves no tokens and yields plain Configuration.
            element.setCharAt(0, Character.toUpperCase(element.charAt(0)));
            className.append(element.toString());
        }

        return className.append("Configuration").toString();
    }
}
