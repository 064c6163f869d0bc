/*
 * Pairs a package version with the DownloadAndExtractPackageUpdateTask for it; both are set by the
 * constructor and have no setters.
 */
package com.sollezo.eventsmanager;

import com.sollezo.eventsmanager.tasks.DownloadAndExtractPackageUpdateTask;

public class PackageUpdateInfo
{

    /**
     * Package-private, so classes in this package can read these fields without the getters.
     */
    int packageVersion;
    DownloadAndExtractPackageUpdateTask downloadTask;


    public PackageUpdateInfo(int packageVersion, DownloadAndExtractPackageUpdateTask downloadTask)
    {
        this.packageVersion = packageVersion;
        this.downloadTask = downloadTask;
    }

    public DownloadAndExtractPackageUpdateTask getDownloadAndExtractPackageUpdateTask()
    {
        return downloadTask;
    }

    public int getPackageVersion()
    {
        return packageVersion;
    }
}
