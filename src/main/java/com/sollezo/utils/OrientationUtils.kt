/*
 * Sets activity screen orientation from configuration flags and classifies the device as phone or
 * tablet. Each configure method first sets a free user orientation, then locks to portrait when
 * landscape is disabled for the current device class. Tablet detection measures the physical
 * screen diagonal, so every method that calls it needs an Activity as its context.
 */
package com.sollezo.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Resources
import android.util.DisplayMetrics
import com.sollezo.eventsmanager.AppConfigurationProvider
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider

object OrientationUtils {

    /**
     * True only for a non-tablet device whose current configuration is landscape.
     */
    fun isSmallScreenInLandscapeMode(context: Context) = !isTablet(context) && isInLandscapeMode(context)

    @JvmOverloads
    fun configureApplicationOrientation(context: Context, orientation: Int = -1) {
        val activity = context as Activity
        activity.requestedOrientation = SCREEN_ORIENTATION_USER

        // -1 means no orientation was passed; it is also the value of
        // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so passing that constant is read the same
        // way.
        if (orientation == -1) { // used to check if the orientation is specified in the invoker method

            val isLandscapeModeForPhoneEnabled = AppConfigurationProvider.isLandscapeModeForPhoneEnabled()
            val isLandscapeModeForTabletEnabled = AppConfigurationProvider.isLandscapeModeForTabletEnabled()

            val isTabletAndLandscapeForTabletNotEnabled = isTablet(context) && !isLandscapeModeForTabletEnabled
            val isPhoneAndLandscapeForPhoneNotEnabled = !isTablet(context) && !isLandscapeModeForPhoneEnabled

            // Portrait is forced when landscape is disabled for this device class; otherwise the
            // user orientation set above is kept.
            if (isTabletAndLandscapeForTabletNotEnabled || isPhoneAndLandscapeForPhoneNotEnabled) {
                activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            } else {
                activity.requestedOrientation = SCREEN_ORIENTATION_USER
            }

        } else {
            // Any explicit value is applied as given and the configuration flags are ignored.
            activity.requestedOrientation = orientation
        }
    }

    /**
     * Follows the same portrait-or-user rule, using the current event's home screen flags instead
     * of the app-wide flags.
     */
    fun configureHomeScreenOrientation(context: Context): Int {
        val activity = context as Activity
        activity.requestedOrientation = SCREEN_ORIENTATION_USER

        val isLandscapeModeForPhoneEnabled = CurrentEventConfigurationProvider.isHomescreenPhoneLandscapeEnabled()
        val isLandscapeModeForTabletEnabled = CurrentEventConfigurationProvider.isHomescreenTabletLandscapeEnabled()

        val isTabletAndLandscapeForTabletNotEnabled = isTablet(context) && !isLandscapeModeForTabletEnabled
        val isPhoneAndLandscapeForPhoneNotEnabled = !isTablet(context) && !isLandscapeModeForPhoneEnabled

        if (isTabletAndLandscapeForTabletNotEnabled || isPhoneAndLandscapeForPhoneNotEnabled) {
            activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = SCREEN_ORIENTATION_USER
        }

        // Returns the orientation just applied, either portrait or user.
        return activity.requestedOrientation
    }

    fun forceUserOrientation(context: Context) {
        (context as Activity).requestedOrientation = SCREEN_ORIENTATION_USER
    }

    fun isInLandscapeMode(context: Context): Boolean {
        val resources: Resources = context.resources
        val config = resources.configuration
        return config.orientation == ORIENTATION_LANDSCAPE
    }

    /**
     * Divides pixel counts by the physical pixels per inch on each axis, then takes the diagonal.
     * For example, 1080x1920 at 420 dpi gives about 2.57 by 4.57 inches, a diagonal of about 5.25,
     * so it counts as a phone.
     */
    fun isTablet(context: Context): Boolean {
        val mDisplayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(mDisplayMetrics)

        val mWidthPixels = mDisplayMetrics.widthPixels.toFloat()
        val mHeightPixels = mDisplayMetrics.heightPixels.toFloat()
        val mWidthDpi = mDisplayMetrics.xdpi
        val mHeightDpi = mDisplayMetrics.ydpi

        val mWidthInches = mWidthPixels / mWidthDpi
        val mHeightInches = mHeightPixels / mHeightDpi
        val mDiagonalInches = Math.sqrt((mWidthInches * mWidthInches + mHeightInches * mHeightInches).toDouble())

        // Only screens whose diagonal is strictly greater than 7 inches count as tablets.
        return mDiagonalInches > 7
    }
}
