package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.main.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs of the networking as a user meets them in the sample expo, against the
 * attendee API of the stand-in: the access code (refused when wrong, mailed on request, then
 * taken), the sign-up with the verification link of its mail, a new password through the mailed
 * link, a blocked slot of the own availability and an edited profile saved with the editing
 * screen's Done (its action mode's item, not the action mode's close button, which leaves without
 * saving), and the logout and the deletion of the account from the own profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class AccountJobsTest {

    private static final String EXPO = "27b6905e-d6df-49ef-a028-de09a420bc45";

    private AppUser user;

    @Test
    public void aWrongAccessCodeIsRefusedAndTheMailedOneOpensTheSignUp() throws Exception {
        openTheRegistration();
        user.fill("Access code", "WRONG");
        user.click("Submit");
        user.waitFor("the refusal", () -> user.shows("This access code is not valid."));

        user.click("Request your access code");
        user.fill("E-mail", "jonas.weber@example.com");
        user.click("Send access code");
        user.waitFor("the mail", () -> mail("access_code", "jonas.weber@example.com") != null);
        assertTrue(mail("access_code", "jonas.weber@example.com").contains("INVITE-7Q4M"));

        user.waitFor("the access code screen again", () -> user.shows("Request your access code"));
        user.fill("Access code", "INVITE-7Q4M");
        user.click("Submit");
        user.waitFor("the sign-up", () -> user.shows("Create account") && "Sign up".contentEquals(user.top().getTitle()));
    }

    @Test
    public void aNewAttendeeSignsUpAndVerifiesTheAddressWithTheMailedLink() throws Exception {
        openTheRegistration();
        user.fill("Access code", "EXPO2027");
        user.click("Submit");
        user.waitFor("the sign-up", () -> user.shows("Create account"));
        user.click(user.top().findViewById(R.id.tabLayout), "Sign up");
        user.fill("E-mail", "eva.lang@example.com");
        user.fill("Choose a password", "secret12");
        user.click("I agree");
        user.click("Create account");
        user.waitFor("the question of the profile's visibility", () -> user.shows("Agree"));
        user.click("Agree");
        user.waitFor("the verification screen", () -> user.shows("I have verified my e-mail"));

        // The user opens the mail's link in the browser.
        AppUser.http("GET", link(mail("verify_email", "eva.lang@example.com")), null, null);
        user.click("I have verified my e-mail");
        user.waitFor("the own profile", () -> user.shows("Edit profile") && user.shows("eva.lang@example.com"));
        assertTrue(NetworkingManager.getInstance(user.top()).isAttendeeLogged());
    }

    @Test
    public void aForgottenPasswordIsSetAnewThroughTheMailedLink() throws Exception {
        openTheRegistration();
        user.click(user.top().findViewById(R.id.tabLayout), "Login");
        user.click("Forgot your password?");
        user.fill("E-mail", "paul.koch@example.com");
        user.click("Send password link");
        user.waitFor("the sign-in again", () -> !user.shows("Send password link") && mail("password_reset", "paul.koch@example.com") != null);

        // The browser: the link's page, and its form sent with the new password.
        String page = AppUser.http("GET", link(mail("password_reset", "paul.koch@example.com")), null, null);
        Matcher token = Pattern.compile("name=\"token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, token.find());
        String saved = AppUser.http("POST", AppUser.getServerUrl() + "/v1/networks/" + AppUser.NETWORK + "/auth/password/new", null,
                "token=" + token.group(1) + "&password=new-secret");
        assertTrue(saved, saved.contains("Your new password is saved."));

        user.signIn("paul.koch@example.com", "new-secret");
    }

    @Test
    public void theLogoutOfTheOwnProfileEndsTheSignIn() throws Exception {
        openTheExpo();
        openTheOwnProfile("paul.koch@example.com", "expo-paul", "Logout");

        user.click("Logout");
        user.waitFor("the question", () -> user.shows("Do you want to log out?"));
        user.click("Yes");
        user.waitFor("the logout", () -> NetworkingManager.getInstance(user.top()).getSessionToken() == null);
        user.open("meglink://networking/attendees/collection");
        user.waitFor("the sign-in again", () -> user.shows("Request your access code"));
    }

    @Test
    public void theAccountIsDeletedFromTheOwnProfile() throws Exception {
        openTheExpo();
        openTheOwnProfile("paul.koch@example.com", "expo-paul", "Delete profile");

        user.click("Delete profile");
        user.waitFor("the question", () -> user.dialog() != null);
        user.click("Delete profile");
        user.waitFor("the logout", () -> NetworkingManager.getInstance(user.top()).getSessionToken() == null);
        assertEquals("401", AppUser.http("POST", AppUser.getServerUrl() + "/v1/networks/" + AppUser.NETWORK + "/auth/login", null,
                "{\"email\":\"paul.koch@example.com\",\"password\":\"expo-paul\"}"));
    }

    @Test
    public void aBlockedSlotOfMyAvailabilityIsSaved() throws Exception {
        openTheExpo();
        openTheOwnProfile("anna.berg@example.com", "expo-anna", "My availability");

        user.click("My availability");
        user.waitFor("the slots", () -> user.shows("10:00 AM - 10:30 AM"));
        user.click("10:00 AM - 10:30 AM");
        user.click(user.top().findViewById(R.id.done), "Done");
        user.waitFor("the blocked slot on the server", () -> me("me/availability?event_uuid=" + EXPO).contains("\"blocked_time_spans\":[{"));
    }

    @Test
    public void myAvailabilityLeftFromAScreenOpenedOverItOpensAgain() throws Exception {
        openTheExpo();
        openTheOwnProfile("anna.berg@example.com", "expo-anna", "My availability");
        user.click("My availability");
        user.waitFor("the slots", () -> user.shows("10:00 AM - 10:30 AM"));

        // Back from the news opened over it leaves the availability for the own profile.
        user.open("meglink://news/collection");
        user.waitFor("the news", () -> !user.shows("10:00 AM - 10:30 AM"));
        user.back();
        user.waitFor("the own profile again", () -> user.shows("My availability"));
        user.click("My availability");
        user.waitFor("the slots again", () -> user.shows("10:00 AM - 10:30 AM"));
    }

    @Test
    public void anEditedPositionOfTheProfileIsSaved() throws Exception {
        openTheExpo();
        openTheOwnProfile("anna.berg@example.com", "expo-anna", "Edit profile");
        openTheProfileForm();
        user.fill("Position", "Head of Robotics");
        user.click(user.top().findViewById(R.id.done), "Done");
        user.waitFor("the new position on the server", () -> me("me").contains("Head of Robotics"));
    }

    @Test
    public void aProfileTheServerRefusesKeepsItsEditsForAnotherTry() throws Exception {
        openTheExpo();
        openTheOwnProfile("anna.berg@example.com", "expo-anna", "Edit profile");
        openTheProfileForm();
        user.fill("Position", "Head of Robotics");
        // A first name of a blank passes the form; the server wants a name.
        user.fill("Anna", " ");
        user.click(user.top().findViewById(R.id.done), "Done");
        user.waitFor("the refusal", () -> ShadowToast.showedToast("Your profile could not be saved. Please try again."));

        int[] rounds = {0};
        user.waitFor("more rounds of the app's work", () -> ++rounds[0] > 10);
        assertTrue(user.texts().toString(), user.shows("Head of Robotics"));
    }

    @Test
    public void aProfileWithFourWebsitesOpensInTheEditingScreen() throws Exception {
        openTheExpo();
        // Another device saved four websites; the form has fields for three.
        user.otherDevice("anna.berg@example.com", "expo-anna", "PUT", "me", "{\"attendee\":{\"websites\":[\"https://one.example.com\","
                + "\"https://two.example.com\",\"https://three.example.com\",\"https://four.example.com\"]}}");
        openTheOwnProfile("anna.berg@example.com", "expo-anna", "Edit profile");
        user.click("Edit profile");
        user.waitFor("the form with the first three websites", () -> user.shows("Add photo") && user.shows("https://three.example.com"));
    }

    /**
     * Opens the editing screen from the own profile. The form is built from the stored profile,
     * then again once the server has answered its request for the profile (a few rounds of the
     * app's work after the server had it).
     */
    private void openTheProfileForm() throws Exception {
        long asked = profileRequests();
        int[] rounds = {0};
        user.click("Edit profile");
        user.waitFor("the form from the server's profile", () -> profileRequests() > asked && ++rounds[0] > 5 && user.shows("Add photo"));
    }

    /** Signs in on the open expo and opens the own profile, until it shows the given text. */
    private void openTheOwnProfile(String email, String password, String shown) throws Exception {
        user.signIn(email, password);
        user.open("meglink://networking/my_profile");
        user.waitFor("the own profile", () -> user.shows(shown));
    }

    private void openTheExpo() throws Exception {
        user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
    }

    /** The networking's screens ask a new user for the access code first (the sample's registration is closed). */
    private void openTheRegistration() throws Exception {
        openTheExpo();
        user.open("meglink://networking/attendees/collection");
        user.waitFor("the access code screen", () -> user.shows("Request your access code"));
    }

    private long profileRequests() {
        return user.requests().stream().filter(request -> request.matches("GET /v1/networks/" + AppUser.NETWORK + "/me(\\?.*)?")).count();
    }

    /** What the attendee API answers the signed-in attendee on the path below the network. */
    private String me(String path) {
        try {
            return AppUser.http("GET", AppUser.getServerUrl() + "/v1/networks/" + AppUser.NETWORK + "/" + path,
                    NetworkingManager.getInstance(user.top()).getSessionToken(), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String mail(String kind, String to) {
        try {
            return user.mail(kind, to);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String link(String mail) {
        Matcher link = Pattern.compile("https?://\\S+").matcher(mail);
        assertTrue(mail, link.find());
        return link.group();
    }
}
