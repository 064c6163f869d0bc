/*
 * Helpers shared by the networking screens. They turn HTTP response streams and JSON values into
 * strings and lists, join and split separated strings, validate sign-up and login input, and build
 * button and avatar drawables. Each validator first checks an app-configuration switch that can
 * bypass its rules, and then applies bounds on the trimmed length. When no picture is available,
 * the image setters fall back to a round text drawable in the event's primary color. Every method
 * is static and keeps no state between calls.
 */
package com.sollezo.nativenetworking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.TextDrawable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingUtils {

    /**
     * Returns null for a null stream; otherwise it reads with the platform default charset and
     * closes the stream once the read ends or fails.
     */
    public static String getResponseMessageFromInputStream(InputStream responseStream) {
        if (responseStream == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

        StringBuilder jsonBuilder = new StringBuilder();

        String line;

        try {
            // readLine drops line terminators, so a body of the three lines "{", "\"a\":1" and "}"
            // comes back as {"a":1}; after a read error, the text read so far is returned.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                responseStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return jsonBuilder.toString();
    }


    public static String getSessionTokenFromJSONObject(JSONObject jsonObject) {
        String sessionToken = null;

        try {
            // A missing key makes getString throw a JSONException, which is caught, so the method
            // returns null; a non-string value is coerced to text.
            sessionToken = jsonObject.getString("session_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionToken;
    }


    public static ArrayList<String> jsonArrayToArrayListOfStrings(JSONArray jsonArray) {
        // Capacity matches the array length; an element that getString rejects is skipped, so the
        // list can be shorter than the array.
        ArrayList<String> listOfStrings = new ArrayList<String>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                listOfStrings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listOfStrings;
    }


    public static ArrayList<String> stringToArrayList(String str, String separator) {
        ArrayList<String> arrayList = new ArrayList<String>();

        // StringTokenizer treats each character of separator as a delimiter and drops empty
        // tokens, so "a,,b" with "," gives [a, b].
        StringTokenizer st = new StringTokenizer(str, separator);

        while (st.hasMoreTokens()) {
            arrayList.add(st.nextToken());
        }

        return arrayList;
    }


    public static String arrayListToString(ArrayList<String> arrayList, String separator) {
        String str = "";

        // Each element is followed by the separator, so [a, b] with "," builds "a,b," before the
        // strip below.
        for (String s : arrayList) {
            str += s + separator;
        }

        // strip the trailing separator
        if (separator != null && str.endsWith(separator)) {
            // Removes exactly one separator's length, turning "a,b," into "a,b"; an empty list
            // stays "", since "" does not end with a non-empty separator.
            str = str.substring(0, str.length() - separator.length());
        }

        return str;
    }


    public static StateListDrawable getNetworkingButtonSelector(Context context, int color) {
        // State
        StateListDrawable states = new StateListDrawable();

        // Pressed state
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        // The pressed state reuses the given color made partly transparent, at alpha 153 on the 0
        // to 255 scale.
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.getPaint().setAlpha(153);
        states.addState(new int[]{android.R.attr.state_pressed}, shapeDrawable);

        // StateListDrawable uses the first added entry that matches, so pressed must come before
        // enabled; the empty state set added last catches every remaining case, which is the
        // disabled button.
        states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(color));
        states.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(R.color.disabled_button_background)));

        return states;
    }


    private static boolean matchesEmailPattern(CharSequence target) {
        // Null is rejected before the pattern runs, and matches() requires the whole sequence to
        // fit the address pattern.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isEmailValid(String email) {
        boolean emailValid = true;

        // When isGlobitApp() is true, every email is accepted without any check.
        if (AppConfigurationProvider.isGlobitApp()) {
            return emailValid;
        }

        int emailLength = email.trim().length();

        // The length bound of 5 to 50 uses the trimmed text, while the pattern is matched against
        // the string as given.
        if (emailLength < 5 || emailLength > 50 || !NetworkingUtils.matchesEmailPattern(email)) {
            emailValid = false;
        }

        return emailValid;
    }

    public static boolean isFirstNameValid(String firstName) {
        boolean firstNameValid = true;

        // With networking registration closed, any first name is accepted.
        if (AppConfigurationProvider.isNetworkingRegistrationClosed()) {
            return firstNameValid;
        }

        int firstNameLength = firstName.trim().length();

        // The trimmed length must be 2 to 50, so "  A " (trimmed length 1) fails and "Al" passes.
        if (firstNameLength < 2 || firstNameLength > 50) {
            firstNameValid = false;
        }

        return firstNameValid;
    }

    public static boolean isLastNameValid(String lastName) {
        boolean lastNameValid = true;

        // Same bypass and the same 2 to 50 trimmed-length rule as isFirstNameValid.
        if (AppConfigurationProvider.isNetworkingRegistrationClosed()) {
            return lastNameValid;
        }

        int lastNameLength = lastName.trim().length();

        if (lastNameLength < 2 || lastNameLength > 50) {
            lastNameValid = false;
        }

        return lastNameValid;
    }


    public static boolean isPasswordValid(String password, NetworkingManager.NetworkingAuthenticationType networkingAuthenticationType) {
        boolean passwordValid = true;

        // Authentication types that are neither closed nor open sign-up accept any non-blank
        // password, even a single character; the sign-up types need 6 to 50 characters after
        // trimming.
        if (!NetworkingManager.isClosedSignUpAuthenticationType(networkingAuthenticationType)
                && !NetworkingManager.isOpenSignUpAuthenticationType(networkingAuthenticationType)) {
            passwordValid = password.trim().length() > 0;
        }
        else {
            int passwordLength = password.trim().length();

            if (passwordLength < 6 || passwordLength > 50) {
                passwordValid = false;
            }
        }

        return passwordValid;
    }


    public static boolean isPasswordValid(String password) {
        // Unlike the typed overload, a null input is handled here and reported invalid, and the 6
        // to 50 trimmed-length rule applies to every call.
        if (password == null) {
            return false;
        }

        boolean passwordValid = true;

        int passwordLength = password.trim().length();

        if (passwordLength < 6 || passwordLength > 50) {
            passwordValid = false;
        }

        return passwordValid;
    }

    public static boolean isUsernameValid(String username) {
        boolean usernameValid = true;

        // Usernames are checked only when isGlobitApp() is true; otherwise any value passes.
        if (!AppConfigurationProvider.isGlobitApp()) {
            return usernameValid;
        }

        int usernameLength = username.trim().length();

        // The trimmed length must be 1 to 50, so a username made only of spaces fails.
        if (usernameLength < 1 || usernameLength > 50) {
            usernameValid = false;
        }

        return usernameValid;
    }


    public static Bitmap getLoggedOutAttendeeBitmap(Context context) {
        // Decodes the bundled logged-out attendee image from the app resources.
        return Utils.getDecodedBitmapFromResources(context, R.drawable.logged_out_attendee);
    }

    /**
     * Set up attendee placeholder image or logo
     *
     * @param context      the used context
     * @param imageView    the image view to setup
     * @param placeHolder  the placeholder string if bitmap or image not available - usually first name
     * @param imageUrl     the url of the image to load
     */
    public static void setupItemImageUrlWithPlaceHolder(Context context, ImageView imageView, String placeHolder,
                                                        String imageUrl, int placeholderDrawableDpSize) {

        if (imageView == null) {
            return;
        }

        imageView.setVisibility(View.VISIBLE);

        // The placeholder passed to the loader is null when the context is null, because
        // createPlaceholderDrawable returns null in that case.
        ImageUtils.loadImage(context, imageUrl, createPlaceholderDrawable(context, placeHolder, placeholderDrawableDpSize), imageView, true);
    }

    /**
     * Set up attendee placeholder image, logo or image bitmap
     * @param context      the used context
     * @param bitmap       the bitmap to place
     * @param imageView    the image view to setup
     * @param placeHolder  the placeholder string if bitmap or image not available - usually first name
     */
    public static void setupItemImageBitmapWithPlaceHolder(Context context, Bitmap bitmap,
                                                           ImageView imageView,
                                                           String placeHolder,
                                                           int placeholderDrawableDpSize) {

        if (imageView == null) {
            return;
        }

        imageView.setVisibility(View.VISIBLE);

        // The drawable is set as the view's background, not its image content; a null bitmap falls
        // back to the round text placeholder.
        if (bitmap == null) {
            imageView.setBackground(createPlaceholderDrawable(context, placeHolder,
                    placeholderDrawableDpSize));
        }
        else {
            imageView.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private static TextDrawable createPlaceholderDrawable(Context context, String placeHolder,
                                                  int placeholderDrawableDpSize) {
        // Without a context the dp size cannot be converted to pixels, so null is returned.
        if (context == null) {
            return null;
        }

        int eventPrimaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        // The text color is the foreground color that ColorUtils picks for the primary color, and
        // the round background uses that same primary color.
        final int color = ColorUtils.getMatchingForegroundColorForBackgroundColor(eventPrimaryColor);

        // The font size is the given dp value converted to pixels, and the text is bold and
        // upper-cased, so a placeholder "ab" is drawn as "AB".
        return TextDrawable.builder()
                .beginConfig()
                .textColor(color)
                .useFont(Typeface.DEFAULT)
                .fontSize(Utils.dpToPx(placeholderDrawableDpSize, context))
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRound(placeHolder, CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

}
