/*
 * Drives the app through AppUser, as a person would, to check how the sample events' documents
 * open, download, share and delete. Each test first starts the app fresh and reaches an event
 * through openDocumentsOf or openEvent, which assign the shared user field, so every later step
 * depends on that call coming first. Steps click visible texts and then poll with waitFor until a
 * condition holds on the screen, the dialog, the stored files or the recorded requests. The static
 * helpers dig out the PDF reader, the download dialog's percentage and the DownloadManager
 * requests so the assertions can inspect them.
 */
package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.artifex.mupdf.MuPDFFragment;
import com.artifex.mupdf.ReaderView;
import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.fragments.ImageFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The documents of the sample events as a user meets them, their files from the content server
 * stand-in (stubs.server): a PDF embedded and full screen, paged through; a large download
 * cancelled halfway; the documents password of the summit; an image and a video; several documents
 * downloaded, shared and deleted at once; a document behind a redirect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class DocumentJobsTest {

    /**
     * Set anew by openEvent at the start of every test; the helpers that read it only work after
     * that call.
     */
    private AppUser user;

    @Test
    public void aPdfOpensEmbeddedAndFullScreenAndItsPagesTurn() throws Exception {
        openDocumentsOf("Sample Expo 2027");
        user.click("Venue Guide");
        // Polls instead of asserting at once because the document is fetched and rendered
        // asynchronously; readerIn yields null until the main fragment is a MuPDF one.
        user.waitFor("the embedded PDF", () -> readerIn(mainScreen()) != null);

        ReaderView embedded = readerIn(mainScreen());
        // The venue guide has three pages, so the adapter reports three.
        assertEquals(3, embedded.getAdapter().getCount());
        user.swipeLeft(embedded);
        user.swipeLeft(embedded);
        // Page indexes start at 0: two left swipes from the first page reach index 2, the last of
        // the three.
        assertEquals(2, embedded.getmCurrent());
        // Opening the document also left its file on the device under the event assets storage
        // path.
        assertTrue(assetFile("assets/expo/documents/venue-guide.pdf").isFile());

        // Its Full screen button opens it full screen, at the page shown.
        user.click("+");
        // Lets the menu opened by "+" appear before its entry is looked for.
        user.idle();
        user.click("Full screen");
        // Passes only once the new activity's viewContainer holds a reader that already stands at
        // index 2, the page that was shown embedded.
        user.waitFor("the full-screen PDF", () -> user.top() instanceof PDFActivity
                && readerIn(user.top().findViewById(R.id.viewContainer)) != null
                && readerIn(user.top().findViewById(R.id.viewContainer)).getmCurrent() == 2);
        // Back leaves the full-screen activity.
        user.back();

        // The document's own link opens it full screen, at the page where it was left.
        user.back();
        user.open("meglink://documents/expo-doc-venue");
        user.waitFor("the full-screen PDF at page 3", () -> user.top() instanceof PDFActivity
                && readerIn(user.top().findViewById(R.id.viewContainer)) != null
                && readerIn(user.top().findViewById(R.id.viewContainer)).getmCurrent() == 2);
        // The full-screen reader holds the same three pages as the embedded one.
        ReaderView fullScreen = readerIn(user.top().findViewById(R.id.viewContainer));
        assertEquals(3, fullScreen.getAdapter().getCount());

        // Its share button hands the file to a mail app through the app's file provider.
        user.waitFor("the document's actions", () -> user.shows("+"));
        user.click("+");
        user.idle();
        user.click("Share");
        // outgoing collects the intents the app sent out; the first of them is read below.
        user.waitFor("the mail", () -> !user.outgoing().isEmpty());
        Uri attached = user.outgoing().get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme means the file went out as a provider URI instead of a raw file path.
        assertEquals("content", attached.getScheme());
        assertTrue(attached.toString(), attached.getPath().endsWith("venue-guide.pdf"));
        user.back();
        // Backing out of the full-screen activity must land on MainActivity again.
        user.waitFor("the event again", () -> user.top() instanceof MainActivity);
    }

    @Test
    public void aLargeDownloadIsCancelledHalfway() throws Exception {
        openDocumentsOf("Sample Expo 2027");
        user.click("Exhibitor Catalogue");
        // Waiting for at least 10% makes sure the cancel comes while the download is running.
        user.waitFor("the download under way", () -> progressOf(user.dialog()) >= 10);

        // Back dismisses the progress dialog, and with it the download.
        user.back();
        user.waitFor("the dialog gone", () -> user.dialog() == null);
        // The download runs off the main thread: the pause gives it time to react to the cancel,
        // and idle then runs what it posted back to the main looper.
        Thread.sleep(300);
        user.idle();

        File catalogue = assetFile("assets/expo/documents/exhibitor-catalogue.pdf");
        assertFalse(catalogue.exists());
        // Neither the finished file nor its partial .download file may remain after the cancel.
        assertFalse(new File(catalogue.getPath() + ".download").exists());
        assertTrue(user.shows("Exhibitor Catalogue"));
        // No reader opened, so the cancelled document was never shown.
        assertNull(readerIn(mainScreen()));
    }

    @Test
    public void aDownloadGoesOnWhenTheSystemCreatesTheScreenAgain() throws Exception {
        openDocumentsOf("Sample Expo 2027");
        user.click("Exhibitor Catalogue");
        user.waitFor("the download under way", () -> progressOf(user.dialog()) >= 10);
        // Kept to tell the recreated activity from the old one.
        Activity before = user.top();

        // As on a change of the device's language.
        user.controllerOf(before).recreate();
        // A percentage of 0 or more means the progress dialog shows again on the new activity, not
        // merely that a new activity exists.
        user.waitFor("the download under way again", () -> user.top() != before && progressOf(user.dialog()) >= 0);
        // The download then finishes and the catalogue opens in the recreated screen.
        user.waitFor("the catalogue", () -> readerIn(mainScreen()) != null);
        assertTrue(assetFile("assets/expo/documents/exhibitor-catalogue.pdf").isFile());
    }

    @Test
    public void aLockedDocumentOpensOnlyWithTheRightPassword() throws Exception {
        openEvent("Sample Summit 2027");
        user.open("meglink://documents/smt-doc-agenda");
        // The link to the summit's locked agenda shows the password dialog instead of the
        // document.
        user.waitFor("the password dialog", () -> user.dialog() != null && user.dialog().findViewById(R.id.edtTxtAuthenticationDialogPassword) != null);
        Dialog passwordDialog = user.dialog();

        // A password other than the one the documents accept.
        enterPassword(passwordDialog, "summit2027");
        // The error comes as a separate alert, so the wait is for a newest alert that is not the
        // password dialog and is showing.
        user.waitFor("the wrong password told", () -> ShadowAlertDialog.getLatestAlertDialog() != passwordDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(user.texts().toString(), user.shows("The password is not correct."));
        // Confirming the alert leaves the password dialog open for a second try, and no file was
        // stored for the wrong password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.idle();
        assertFalse(assetFile("assets/summit/documents/summit-agenda.pdf").exists());

        // The same dialog takes the right password; the agenda then opens full screen and its file
        // is stored.
        enterPassword(passwordDialog, "Summit-Docs");
        user.waitFor("the agenda full screen", () -> user.top() instanceof PDFActivity
                && readerIn(user.top().findViewById(R.id.viewContainer)) != null);
        assertTrue(assetFile("assets/summit/documents/summit-agenda.pdf").isFile());
    }

    @Test
    public void anImageAndAVideoDocumentOpenInTheirViewers() throws Exception {
        openDocumentsOf("Sample Expo 2027");
        user.click("Press Photos");
        // The viewer loads the photo through Glide, which decodes it only with androidx's
        // ExifInterface on the class path; the file is on the device.
        user.waitFor("the photo's viewer", () -> mainScreen() instanceof ImageFragment
                && ((ImageView) mainScreen().getView().findViewById(R.id.expanded_image)).getDrawable() != null);
        assertTrue(assetFile("assets/expo/documents/press-photos.jpg").isFile());

        // Back returns from the photo viewer to the documents list.
        user.back();
        user.waitFor("the documents list", () -> user.shows("Expo Trailer"));
        user.click("Expo Trailer");
        user.waitFor("the video", () -> mainScreen() instanceof VideoFragment);
        assertTrue(assetFile("assets/expo/documents/expo-trailer.mp4").isFile());
        // findView searches the fragment's whole view tree, since the VideoView may sit at any
        // depth.
        android.widget.VideoView video = findView(mainScreen().getView(), android.widget.VideoView.class);
        assertNotNull(video);
    }

    @Test
    public void threeDocumentsAreDownloadedTwoSharedAndOneDeletedAtOnce() throws Exception {
        openDocumentsOf("Sample Expo 2027");

        // A long press starts a selection with that row; plain clicks then add rows to it.
        user.longClickRow("Venue Guide");
        user.click("Press Photos");
        user.click("Press Kit");
        user.waitFor("three selected", () -> user.shows("3 selected"));
        user.click("Download");
        // The press kit is stored under go/, the path of its link, while the other two sit under
        // assets/; the size check also requires all three to be handed to DownloadManager.
        user.waitFor("the three files", () -> assetFile("assets/expo/documents/venue-guide.pdf").isFile()
                && assetFile("assets/expo/documents/press-photos.jpg").isFile()
                && assetFile("go/expo/documents/press-kit.pdf").isFile()
                && downloads().size() == 3);
        List<DownloadManager.Request> downloads = downloads();
        // Each goes to the device's downloads from its final address, the redirected one signed.
        assertTrue(shadowOf(downloads.get(0)).getUri().toString().contains("/assets/expo/documents/"));
        assertTrue(downloads.toString(), uris(downloads).stream().anyMatch(uri -> uri.contains("/assets/expo/documents/press-kit.pdf?expires=")));

        // The count of 2 below shows that a fresh selection starts here.
        user.longClickRow("Venue Guide");
        user.click("Press Photos");
        user.waitFor("two selected", () -> user.shows("2 selected"));
        // Share and Delete sit behind the overflow menu in selection mode; idle lets that menu
        // open.
        user.click("More options");
        user.idle();
        user.click("Share");
        user.waitFor("the mail with two files", () -> !user.outgoing().isEmpty());
        Intent mail = user.outgoing().get(0);
        // Two files go in one ACTION_SEND_MULTIPLE intent carrying a list of stream URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        user.longClickRow("Press Kit");
        user.waitFor("one selected", () -> user.shows("1 selected"));
        user.click("More options");
        user.idle();
        user.click("Delete");
        // Only the selected press kit is removed; the venue guide stays.
        user.waitFor("the press kit deleted", () -> !assetFile("go/expo/documents/press-kit.pdf").exists());
        assertTrue(assetFile("assets/expo/documents/venue-guide.pdf").isFile());
    }

    @Test
    public void aDocumentBehindARedirectOpensAndDownloads() throws Exception {
        openDocumentsOf("Sample Expo 2027");
        user.click("Press Kit");
        user.waitFor("the press kit", () -> readerIn(mainScreen()) != null);
        assertEquals(3, readerIn(mainScreen()).getAdapter().getCount());
        // Kept at the path of its link; the file came from the signed address it redirects to.
        assertTrue(assetFile("go/expo/documents/press-kit.pdf").isFile());
        // The recorded requests show both legs: the link's own path first, then the signed assets
        // address it leads to.
        assertTrue(user.requests().toString(), user.requests().stream().anyMatch(request -> request.startsWith("GET /go/expo/documents/press-kit.pdf")));
        assertTrue(user.requests().toString(), user.requests().stream().anyMatch(request -> request.startsWith("GET /assets/expo/documents/press-kit.pdf?expires=")));

        // Its download to the device goes to where the link leads.
        user.waitFor("the document's actions", () -> user.shows("+"));
        user.click("+");
        user.idle();
        user.click("Download");
        // downloads() counts the requests given to DownloadManager; one means this single
        // document.
        user.waitFor("the download handed to the system", () -> downloads().size() == 1);
        assertTrue(uris(downloads()).get(0).contains("/assets/expo/documents/press-kit.pdf?expires="));
    }

    /* HELPERS */

    private void openEvent(String title) throws Exception {
        // Starts the app as on its first run; its first prompt is declined with "No, thanks"
        // before the events list shows.
        user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows(title));
        user.click(title);
        // Both must hold: MainActivity on top and a fragment in its container.
        user.waitFor("the event's home screen", () -> user.top() instanceof MainActivity && mainScreen() != null);
    }

    private void openDocumentsOf(String eventTitle) throws Exception {
        openEvent(eventTitle);
        // The documents link acts on the event opened above; Venue Guide showing marks the list as
        // loaded.
        user.open("meglink://documents/collection");
        user.waitFor("the documents list", () -> user.shows("Venue Guide"));
    }

    private Fragment mainScreen() {
        return user.fragment(R.id.fragment_container);
    }

    /**
     * Fills the field and clicks verify directly on the dialog's views, then idles so the result
     * of the check is processed.
     */
    private void enterPassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edtTxtAuthenticationDialogPassword)).setText(password);
        dialog.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        user.idle();
    }

    private static File assetFile(String path) {
        // Paths are relative to the event assets storage path, e.g.
        // assets/expo/documents/venue-guide.pdf.
        return new File(StorageUtils.getInstance().getEventAssetsStoragePath(), path);
    }

    /** The percentage the download dialog shows, or -1. */
    private static int progressOf(Dialog dialog) {
        // Any other dialog, or none, gives -1, so waits on >= 0 or >= 10 keep polling.
        if (!(dialog instanceof ProgressDialog)) {
            return -1;
        }
        // Takes the first number followed by % in the message: "Downloading 42%" gives 42; a null
        // message turns into "null" and gives -1.
        java.util.regex.Matcher percent = java.util.regex.Pattern.compile("(\\d+)%").matcher(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
        return percent.find() ? Integer.parseInt(percent.group(1)) : -1;
    }

    private List<DownloadManager.Request> downloads() {
        // Reads the top activity's DownloadManager, whose Robolectric shadow records the requests
        // it was given.
        DownloadManager manager = (DownloadManager) user.top().getSystemService(Context.DOWNLOAD_SERVICE);
        List<DownloadManager.Request> requests = new ArrayList<>();
        // Ids are tried from 0 up to the request count plus one, keeping those that have a
        // request, so all are found whether ids start at 0 or 1: with three requests numbered 1 to
        // 3, ids 0 to 4 are tried and 0 and 4 are empty.
        for (long id = 0; id <= shadowOf(manager).getRequestCount() + 1; id++) {
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            if (request != null) {
                requests.add(request);
            }
        }
        return requests;
    }

    private static List<String> uris(List<DownloadManager.Request> requests) {
        List<String> uris = new ArrayList<>();
        for (DownloadManager.Request request : requests) {
            Uri uri = shadowOf(request).getUri();
            // String.valueOf turns a null URI into "null" instead of failing.
            uris.add(String.valueOf(uri));
        }
        return uris;
    }

    private static ReaderView readerIn(Fragment fragment) {
        // Null for a null or non-MuPDF fragment, so waits can poll it before the reader exists.
        return fragment instanceof MuPDFFragment ? ((MuPDFFragment) fragment).getReaderView() : null;
    }

    private static ReaderView readerIn(View view) {
        // Looks through a view tree for the reader, as inside the full-screen viewContainer.
        return findView(view, ReaderView.class);
    }

    /**
     * Depth-first in child order, checking the view itself before its children and returning the
     * first match; a null view or a leaf of another type gives null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
