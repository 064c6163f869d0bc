/*
 * Routes the user to networking screens by packing a Meglink target under MEGLINK_BUNDLE, usually
 * a REDIRECT_MEGLINK, and sometimes a title or flags into a Bundle, then passing that Bundle to
 * FragmentLauncher.handleMeglink. Each opener builds a fresh Bundle and holds no state between
 * calls. openMyProfileScreen sends a user with no logged attendee through the access code screen,
 * with a redirect back to the profile link. removeAllNetworkingFragmentsFromStack relies on
 * isNetworkingFragment to decide whether the fragment back stack is cleared.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.inbox.InboxFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityFragment;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.editprofile.EditProfileFragment;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.sollezo.nativenetworking.login.EmailAuthenticationFragment;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.OptInFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.login.SignupFragment;
import com.sollezo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.sollezo.nativenetworking.meeting.MeetingsListFragment;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.nativenetworking.profile.EditProfileHeaderBackgroundFragment;

import java.util.Hashtable;
import java.util.List;

/**
 * Stateless holder of static helpers. Every method reads its inputs and returns, and nothing is
 * cached between calls.
 */
public class NetworkingFragmentUtils {

    /**
     * closedNetworking goes into the Bundle under CLOSED_NETWORKING_BUNDLE exactly as passed.
     * openMyProfileScreen always calls this with false.
     */
    public static void openAccessCodeScreen(Activity activity, Meglink redirectMeglink, boolean closedNetworking) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/access_code"));
        // The caller's redirect is stored as given, so a null redirect is put into the Bundle as
        // null.
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_access_code"));
        bundle.putBoolean("CLOSED_NETWORKING_BUNDLE", closedNetworking);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * Same Bundle layout as the login and signup openers. Only the target link and the localized
     * title key differ.
     */
    public static void openAccessCodeResendScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/access_code_resend"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_request_access_code"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * Carries no CLOSED_NETWORKING_BUNDLE flag, unlike the access code opener.
     */
    public static void openPasswordResendScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/password_resend"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_request_password"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    public static void openSignupScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/signup"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_sign_up"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * The title is looked up through LocalizationManager at call time, so it follows the language
     * active when the method runs.
     */
    public static void openLoginScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/login"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_login"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * No redirect is taken from the caller; the attendee collection link is used as both the
     * target and the redirect.
     */
    public static void openAttendeesListScreen(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION));
        bundle.putParcelable("REDIRECT_MEGLINK", new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION));
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("menu_section_networking_attendees"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * The given meglink serves as both target and redirect, and no title is put into the Bundle.
     */
    public static void openScanDetailViewScreen(Activity activity, Meglink meglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        bundle.putParcelable("REDIRECT_MEGLINK", meglink);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * A null activity returns at once, because NetworkingManager.getInstance needs it to find the
     * logged attendee.
     */
    public static void openMyProfileScreen(Activity activity) {
        if (activity == null) return;

        Attendee attendee = NetworkingManager.getInstance(activity).getLoggedAttendee();

        if (attendee != null) {

            // The detail link is built from the ATTENDEES alias and the logged attendee's uuid, so
            // each user opens their own detail view.
            String attendeeLink = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid());

            Bundle bundle = new Bundle();
            bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(attendeeLink));
            // A second Meglink is built from the same string so that target and redirect are
            // separate objects.
            bundle.putParcelable("REDIRECT_MEGLINK", new Meglink(attendeeLink));
            FragmentLauncher.handleMeglink(activity, bundle);
        } else {
            // With no logged attendee, the user is sent to the access code screen instead. The
            // my_profile link is stored as the redirect, and false is passed as closedNetworking.
            openAccessCodeScreen(activity, new Meglink("meglink://networking/my_profile"), false);
        }
    }

    public static void openEmailAuthenticationScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/email_authentication"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_email_verification"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * Targets the opt_in link. The title comes from MainUtils.getAppTitle rather than from a
     * localization key.
     */
    public static void openOptOutScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/opt_in"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putString("TITLE_BUNDLE", MainUtils.getAppTitle());
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * No title is put into the Bundle, and CLOSED_NETWORKING_BUNDLE is always false here.
     */
    public static void openEditProfileScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/edit_profile"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putBoolean("CLOSED_NETWORKING_BUNDLE", false);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * Same layout as openEditProfileScreen; only the target link differs.
     */
    public static void openAvailabilityScreen(Activity activity, Meglink redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/availability"));
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        bundle.putBoolean("CLOSED_NETWORKING_BUNDLE", false);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * Puts only a target and a title; no REDIRECT_MEGLINK is added.
     */
    public static void openChangePasswordScreen(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://networking/change_password"));
        bundle.putString("TITLE_BUNDLE", LocalizationManager.getString("screen_title_change_password"));
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    public static void openConversationScreen(Activity activity, Attendee attendee, boolean cleanSubBackstack) {

        // A null attendee returns silently, and no screen is opened.
        if (attendee == null) return;

        // Hashtable rejects null values, so a null uuid would throw NullPointerException at the
        // put below.
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("attendee_uuid", attendee.getUuid());
        // Booleans travel as link parameters in the strings "true" or "false".
        parameters.put("attendee_opted_out", Boolean.toString(attendee.isOptedOut()));
        parameters.put("attendee_hidden", Boolean.toString(attendee.isHidden()));

        Meglink meglink = new Meglink(MeglinkUtils.getLinkWithParameters("meglink://networking/conversation", parameters));
        // Full screen is the opposite of cleanSubBackstack. For example, passing true cleans the
        // sub back stack and shows the screen without full screen.
        meglink.setShowAsFullScreen(!cleanSubBackstack);

        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        bundle.putParcelable("REDIRECT_MEGLINK", meglink);
        // The same cleanSubBackstack value is also put into the Bundle, next to the full-screen
        // setting on the Meglink.
        bundle.putBoolean("CLEAN_SUB_BACKSTACK", cleanSubBackstack);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    public static void openMeetingDetailViewScreen(Activity activity, String meetingUuid, boolean cleanSubBackstack) {

        // A null meeting uuid returns before any link is built.
        if (meetingUuid == null) return;

        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("meeting_uuid", meetingUuid);

        // The link carries only meeting_uuid, added through MeglinkUtils.getLinkWithParameters.
        Meglink meglink = new Meglink(MeglinkUtils.getLinkWithParameters("meglink://networking/meetings", parameters));
        meglink.setShowAsFullScreen(!cleanSubBackstack);

        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        bundle.putParcelable("REDIRECT_MEGLINK", meglink);
        bundle.putBoolean("CLEAN_SUB_BACKSTACK", cleanSubBackstack);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    /**
     * A null activity is ignored.
     */
    public static void removeAllNetworkingFragmentsFromStack(Activity activity) {

        if (activity == null) return;

        // android.app.FragmentManager.getFragments exists only from API 26 (O). On older devices
        // the fragments can't be inspected, so the back stack is cleared without checking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager == null) return;

            List<Fragment> fragmentList = fragmentManager.getFragments();
            // A null list or fragment manager leaves the stack untouched on API 26 and up.
            if (fragmentList == null) return;

            for (Fragment fragment : fragmentList) {

                // Null entries are skipped rather than ending the scan.
                if (fragment == null) continue;

                // Only BaseFragment instances are classified. A networking type outside that
                // hierarchy would not trigger the clear.
                if (fragment instanceof BaseFragment) {

                    if (NetworkingFragmentUtils.isNetworkingFragment(fragment)) {
                        // One match clears the whole back stack, and the return prevents clearing
                        // again for later matches.
                        FragmentUtils.clearFragmentBackStack(activity);
                        return;
                    }
                }
            }

        } else {
            FragmentUtils.clearFragmentBackStack(activity);
        }
    }

    /**
     * Returns true for fourteen fragment types, plus DetailViewFragment when it holds an attendee.
     * Null and every other fragment give false.
     */
    public static boolean isNetworkingFragment(Fragment fragment) {

        if (fragment == null) return false;

        // instanceof also matches subclasses of the listed types, so a subclass of any of them
        // counts as networking too.
        if (fragment instanceof SignUpLoginParentFragment || fragment instanceof SignupFragment || fragment instanceof LoginFragment || fragment instanceof AccessCodeAuthenticationFragment || fragment instanceof EditProfileFragment || fragment instanceof EditProfileHeaderBackgroundFragment || fragment instanceof InboxFragment || fragment instanceof ConversationFragment || fragment instanceof MeetingsAvailabilityFragment || fragment instanceof AttendeesListFragment || fragment instanceof MeetingDetailViewFragment || fragment instanceof MeetingsListFragment || fragment instanceof EmailAuthenticationFragment || fragment instanceof OptInFragment) {
            return true;
        }

        // An attendee detail view counts as a networking screen
        return (fragment instanceof DetailViewFragment) && ((DetailViewFragment) fragment).getAttendee() != null;
    }
}
