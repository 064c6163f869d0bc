/*
 * Unpacks content archives (.tar, .gz, .tar.gz) on disk and reports progress through broadcasts,
 * and builds paths to packages, subpackages, their config.json and .update directories under a
 * root set by setPackagesRootDirectory. A bundle is extracted in two phases: the outer archive is
 * unpacked into the destination, then each archive found directly in that destination is extracted
 * as a package, and each package's own archives are extracted into its directory. Bundle progress
 * lives in a shared field across these steps, while each package reports its own progress starting
 * from progressBase. Each archive is passed to FileUtils.deleteFile once unpacked.
 */
package com.sollezo.packagemanager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.ArchiveException;
import org.json.JSONObject;

@Instrumented
public class PackageManager {

    /**
     * Created on the first getInstance call and shared after that; setContext and
     * setPackagesRootDirectory configure this one instance.
     */
    private static PackageManager instance;
    /**
     * Held weakly so the manager does not keep a Context alive; the error paths of
     * extractPackagesBundleToDirectory call contextRef.get(), so setContext must run first.
     */
    private WeakReference<Context> contextRef;
    /**
     * Progress a package reports once its own archive is extracted; its subarchives share the
     * remaining 0.75.
     */
    private static float progressBase = 0.25f;
    private File packagesRootDirectory;

    /**
     * Bundle-wide progress: reset to 0 per bundle, 0.25 after the outer archive, then raised per
     * extracted package.
     */
    private float progress; // 0 - 1f

    public static PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void setPackagesRootDirectory(File packagesRootDirectory) {
        this.packagesRootDirectory = packagesRootDirectory;
    }

    /**
     * <p>Extract archive to destination directory.<p/>
     * @param packageArchive Compressed file.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private static void extractArchive(File packageArchive, File destinationDirectory) throws IOException, ArchiveException {
        File tarFile = packageArchive;

        // ungzip if file is gzipped
        if (packageArchive.getName().endsWith(".gz")) {
            FileUtils.unGzip(packageArchive, destinationDirectory);
            // unGzip writes the tar into the destination, named after the archive minus ".gz", for
            // example a.tar.gz gives <destination>/a.tar.
            tarFile = new File(destinationDirectory, packageArchive.getName().substring(0, packageArchive.getName().length() - 3));
            FileUtils.deleteFile(packageArchive);

        }

        // The tar, which is the input itself when it was not gzipped, is deleted after untarring,
        // so on both paths the input does not remain.
        FileUtils.unTar(tarFile, destinationDirectory);


        // delete the extracted tar
        FileUtils.deleteFile(tarFile);
    }

    /**
     * <p>Get package identifier.<p/>
     * <p>This will strip out all the file extensions known by the app.</p>
     *
     * @param packageArchive Compressed file.
     * @return identifier
     */
    private static String getPackageIdentifier(File packageArchive) {
        // known extensions
        if (packageArchive.getName().endsWith(".tar.gz")) {
            // The .tar.gz check has to come before .gz, otherwise a.tar.gz would give a.tar
            // instead of a.
            return packageArchive.getName().substring(0, packageArchive.getName().length() - ".tar.gz".length());
        } else if (packageArchive.getName().endsWith(".gz")) {
            return packageArchive.getName().substring(0, packageArchive.getName().length() - ".gz".length());
        } else if (packageArchive.getName().endsWith(".tar")) {
            return packageArchive.getName().substring(0, packageArchive.getName().length() - ".tar".length());
        }
        // Any other name, such as a.zip, gives null.
        return null;
    }

    /**
     * Returns false after logging if either phase throws, and sends EXTRACT_BUNDLE_FINISHED only
     * when both succeed.
     */
    public boolean extractPackagesBundleToDirectory(File packagesBundleArchive, File destinationDirectory) {
        progress = 0f;
        try {
            extractBundleArchive(packagesBundleArchive, destinationDirectory);
        } catch (Exception e) {
            OnScreenLogging.logOnScreen(contextRef.get(), "Error extracting packages bundle root archive");
            Log.i("LOG: ", "Error extracting packages bundle root archive");
            e.printStackTrace();
            return false;
        }

        try {
            // Path of an android_events_content folder inside the destination;
            // extractBundlePackages copies it into the destination only when it exists.
            File copyFromFolder = new File(destinationDirectory.getAbsolutePath().concat("/android_events_content"));
            extractBundlePackages(destinationDirectory, copyFromFolder);
        } catch (Exception e) {
            OnScreenLogging.logOnScreen(contextRef.get(), "Error unziping and extracting bundle event packages. (The app did not crash.)");
            Log.i("LOG: ", "Error unziping and extracting bundle event packages. (The app did not crash.)");
            e.printStackTrace();
            return false;
        }

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLE_FINISHED);
        return true;
    }

    /**
     * Extracts an archive to a directory.
     * Sends broadcast events about the extracting progress.
     * @param packageArchive Compressed file.
     * @param destinationDirectory Extraction path.
     */
    public void extractPackageToDirectory(File packageArchive, File destinationDirectory, boolean checkForSubpackages) throws IOException, ArchiveException {
        // The identifier is null for names without a known extension and is broadcast as is.
        String packageIdentifier = getPackageIdentifier(packageArchive);

        Bundle messageStart = new Bundle();
        messageStart.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_STARTED, messageStart);

        // Passes the archive to FileUtils.deleteFile as a side effect, so the same file cannot be
        // extracted twice.
        extractArchive(packageArchive, destinationDirectory);

        Bundle message = new Bundle();
        message.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        message.putFloat("BROADCAST_PARAM_PROGRESS", PackageManager.progressBase);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_PROGRESS_INFO, message);


        if (checkForSubpackages) {
            // Relies on the archive having unpacked into a directory named after the identifier.
            extractSubpackages(packageArchive, destinationDirectory, packageIdentifier);
        }

        Bundle messageEnd = new Bundle();
        messageEnd.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_FINISHED, messageEnd);
    }

    @Nullable
    public JSONObject getSubpackageConfiguration(String packageIdentifier, String subpackageIdentifier) {
        // A missing file, a read error and invalid JSON all give null; the text is read line by
        // line with newlines restored before parsing.
        String configPath = packagesRootDirectory + File.separator
                + packageIdentifier + File.separator
                + subpackageIdentifier + File.separator
                + "config.json";
        File configJSONFile = new File(configPath);

        if (configJSONFile.exists()) {
            try {
                StringBuilder text = new StringBuilder();
                FileInputStream fIn = new FileInputStream(configJSONFile);
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader buff = new BufferedReader(isr);

                String line;

                while ((line = buff.readLine()) != null) {
                    text.append(line).append("\n");
                }

                buff.close();
                fIn.close();

                return JSONObjectInstrumentation.init(text.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * This and the following directory getters only build paths; they do not check that the
     * directory exists.
     */
    public File getPackageDirectory(String packageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);
        return packageDirectory;
    }

    public File getSubpackageDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);
        File subpackageDirectory = new File(packageDirectory, subpackageIdentifier);
        return subpackageDirectory;
    }

    /**
     * Any existing .update directory is removed with deleteRecursive first so the caller starts
     * from a fresh directory, for example root/pkg/sub.update for pkg and sub.
     */
    public File createSubpackageUpdateDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);
        File subpackageUpdateDirectory = new File(packageDirectory, subpackageIdentifier + ".update");

        if (subpackageUpdateDirectory.exists()) {
            FileUtils.deleteRecursive(subpackageUpdateDirectory);
        }

        subpackageUpdateDirectory.mkdirs();
        return subpackageUpdateDirectory;
    }

    /**
     * Unlike the directory getters, returns null when the file does not exist.
     */
    public File getFile(String packageIdentifier, String subpackageIdentifier, String fileName) {
        String path = packagesRootDirectory + File.separator + packageIdentifier + File.separator + subpackageIdentifier + File.separator + fileName;
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    public File getSubpackageUpdateDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);
        File subpackageUpdateDirectory = new File(packageDirectory, subpackageIdentifier + ".update");
        return subpackageUpdateDirectory;
    }

    private void extractBundleArchive(File packagesBundleArchive, File destinationDirectory) throws IOException, ArchiveException {
        extractArchive(packagesBundleArchive, destinationDirectory);
        // The outer archive counts for the first quarter of the bundle progress.
        progress += 0.25f;
        Bundle message = new Bundle();
        message.putFloat("BROADCAST_PARAM_PROGRESS", progress);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLE_PROGRESS_INFO, message);
    }

    private void extractBundlePackages(File bundlePackagesExtractionDirectory, @Nullable File copyFromFolder) throws IOException, ArchiveException {
        // A null folder skips the whole package phase, not just the copy.
        if (copyFromFolder == null) return;

        if (copyFromFolder.exists()) {
            // Its contents go into the extraction directory through FileUtils.copyFolder before
            // the folder is removed and the directory is listed.
            FileUtils.copyFolder(copyFromFolder, bundlePackagesExtractionDirectory);
            FileUtils.deleteRecursive(copyFromFolder);
        }

        File packageBundle = bundlePackagesExtractionDirectory;
        // The listing is taken once, so directories created by extracting packages in the loop are
        // not revisited.
        File[] packages = packageBundle.listFiles();
        // The remaining progress is divided by every entry listed, not just archives: after the
        // outer archive at 0.25, two archives and one folder give 0.25 each, ending at 0.75.
        float progressPart = (1f - progress) / packages.length;
        for (File file : packages) {
            if (file.isFile() && !file.isHidden() && (file.getName().endsWith(".tar") || file.getName().endsWith(".gz"))) {
                // Packages unpack into the same directory their archives sit in, with subpackages
                // checked.
                extractPackageToDirectory(file, packageBundle, true);
                progress += progressPart;
                Bundle message = new Bundle();
                message.putFloat("BROADCAST_PARAM_PROGRESS", progress);
                BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLE_PROGRESS_INFO, message);
            }
        }
    }

    private void extractSubpackages(File packageArchive, File packagesExtractionDirectory, String packageIdentifier) throws IOException, ArchiveException {
        // Local to each package and independent of the bundle field, starting at 0.25 after the
        // package archive itself.
        float subpacakgesTotalProgress = PackageManager.progressBase;
        File packagesDirectory = new File(packagesExtractionDirectory + File.separator + getPackageIdentifier(packageArchive));
        File[] files = packagesDirectory.listFiles();
        ArrayList<File> archives = new ArrayList<>();

        // go through all the files in the package directory, searching subarchives
        for (File packageFile : files) {
            if (packageFile.isFile() && !packageFile.isHidden() && (packageFile.getName().endsWith(".tar") || packageFile.getName().endsWith(".gz"))) {
                archives.add(packageFile);
            }
        }

        // extract subarchives
        float progressPart = (1f - subpacakgesTotalProgress) / archives.size();

        for (File archive : archives) {
            // Subarchives unpack into the package directory itself and are deleted afterward by
            // extractArchive.
            extractArchive(archive, packagesDirectory);
            subpacakgesTotalProgress += progressPart;

            Bundle message = new Bundle();
            message.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
            message.putFloat("BROADCAST_PARAM_PROGRESS", subpacakgesTotalProgress);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_PROGRESS_INFO, message);
        }
    }
}
