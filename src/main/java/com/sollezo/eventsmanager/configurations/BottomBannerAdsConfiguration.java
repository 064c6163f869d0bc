/*
 * Holds one event's bottom banner ad settings: whether it is enabled, its link, an image read from
 * the package files, and time spans during which the ad is blocked. populateConfigurationValues
 * parses these from the "config" object and registers each valid span's edges with
 * BlockedAdsUtils. isBlocked later asks BlockedAdsUtils about every stored span.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.Utils;
import com.sollezo.utils.blockedtimes.BlockedAdsUtils;
import com.sollezo.utils.blockedtimes.BlockedTime;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomBannerAdsConfiguration extends Configuration {

    private boolean enabled;
    private String link;
    /**
     * Spans from the latest populate call; each populate call replaces the list.
     */
    private ArrayList<BlockedTime> blockedTimes = new ArrayList<>();

    public BottomBannerAdsConfiguration(String eventIdentifier) {
        super();
        setEventIdentifier(eventIdentifier);
        this.packageName = "android_bottom_banner_ads";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if (configuration == null) {
            return;
        }
        JSONObject configJSON = configuration.getJSONObject("config");
        // The list is replaced before enabled is read, so if a required key throws, the earlier
        // spans are already gone and no new ones are added.
        blockedTimes = new ArrayList<>();

        // enabled is required; a missing key throws JSONException out of populate.
        this.enabled = configJSON.getBoolean("enabled");

        this.link = "";
        if (configJSON.has("link")) {
            this.link = configJSON.getString("link");
        }

        if(configJSON.has("blocked_time_spans")) {
            JSONArray blockedTimeSpans = configJSON.getJSONArray("blocked_time_spans");
            if(blockedTimeSpans == null) return;
            for (int i = 0; i < blockedTimeSpans.length(); i++) {
                JSONObject blockedTime = blockedTimeSpans.getJSONObject(i);
                if (blockedTime != null) {
                    long startTime = blockedTime.getLong("start_time");
                    long endTime = blockedTime.getLong("end_time");

                    // A zero start or end marks the span as unusable, so it is neither stored nor
                    // given timers; for example start 0 with end 500 is skipped.
                    if(startTime == 0 || endTime == 0) {
                        //nothing needed to do this is not a valid blocked time span.
                    } else {
                        addBlockedTime(new BlockedTime(startTime, endTime));
                        // Timers are started for both edges of each span, in addition to storing
                        // the span for isBlocked.
                        BlockedAdsUtils.startTimer(startTime);
                        BlockedAdsUtils.startTimer(endTime);
                    }
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns null when the package has no bottom_banner_ad.png for this event; otherwise decodes
     * it through Utils on each call.
     */
    public Bitmap getImage() {
        File imageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "bottom_banner_ad.png");
        if (imageFile == null) {
            return null;
        }

        return Utils.getDecodedBitmapFromFile(imageFile.getAbsolutePath());
    }

    /**
     * Recreates the list if it is null, so adding works even before the first populate.
     */
    void addBlockedTime(BlockedTime blockedTimeSpan) {
        if(blockedTimes == null) {
            blockedTimes = new ArrayList<>();
        }
        blockedTimes.add(blockedTimeSpan);
    }

    /**
     * True as soon as BlockedAdsUtils reports any stored span as blocked. Null entries are
     * skipped, and an empty list gives false.
     */
    public boolean isBlocked() {
        if(blockedTimes == null) return false;

        for(BlockedTime blockedTime : blockedTimes) {
            if(blockedTime == null) continue;

            if(BlockedAdsUtils.isBlocked(blockedTime.getStartTimestamp(), blockedTime.getEndTimestamp())) {
                return true;
            }
        }

        return false;
    }

}
