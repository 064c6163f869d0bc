package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.MainActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sign-up with e-mail as a new attendee joins it in the sample expo, against the attendee API
 * stand-in: access code, sign-up, the verification mail; the mail's page links back into the app
 * (meg-sample://networking/email_verification_successful), which opens the expo's networking
 * with the attendee signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class EmailVerificationJobTest {

    @Test
    public void theVerificationMailsAppLinkOpensTheExposNetworkingSignedIn() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo", () -> user.top() instanceof MainActivity && user.fragment(R.id.fragment_container) != null);

        user.open("meglink://networking/attendees/collection");
        user.waitFor("the access code", () -> user.shows("Submit"));
        ((TextView) user.top().findViewById(R.id.edtTxtAccessCode)).setText("EXPO2027");
        user.click("Submit");
        user.waitFor("the sign-up", () -> user.shows("Create account"));
        View signUp = user.top().findViewById(R.id.btnSignupWithEmailAndPassword);
        while (!(signUp.getParent() instanceof ViewPager)) {
            signUp = (View) signUp.getParent();
        }
        ((TextView) signUp.findViewById(R.id.edtTxtEmailOrUsername)).setText("ida.neu@example.com");
        ((TextView) signUp.findViewById(R.id.edtTxtPassword)).setText("ida-secret-1");
        ((Switch) signUp.findViewById(R.id.agree_switch)).setChecked(true);
        user.click("Create account");
        user.waitFor("the profile's consent", () -> user.shows("Agree"));
        user.click("Agree");
        user.waitFor("the e-mail verification", () -> user.shows("I have verified my e-mail"));

        // The browser opens the mail's link, then the page's link back into the app.
        String mail = user.mail("verify_email", "ida.neu@example.com");
        Matcher verification = Pattern.compile("http://\\S+").matcher(mail);
        assertTrue(mail, verification.find());
        String page = new String(new URL(verification.group()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher appLink = Pattern.compile("<a href=\"([^\"]+)\">Open the app</a>").matcher(page);
        assertTrue(page, appLink.find());
        assertEquals("meg-sample://networking/email_verification_successful", appLink.group(1));
        user.open(appLink.group(1));

        // Her e-mail shows once her profile's details have loaded: the sections' list rows carry none.
        user.waitFor("the expo's networking, signed in, with her e-mail", () -> user.top() instanceof MainActivity
                && NetworkingManager.getInstance(user.top()).isAttendeeLogged() && user.shows("Edit profile")
                && user.shows("ida.neu@example.com"));
        assertEquals("expo", EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }
}
