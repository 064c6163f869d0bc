/*
 * Full-screen PDF viewer for one event document, launched with the file path, document uuid,
 * download URL, start page, an actions flag and a meglink as extras. onCreate loads the file into
 * a MuPDF view and, half a second later, marks it loaded and jumps to the start page. A floating
 * action menu is rebuilt on resume and when the last fragment is removed, offering plan and notes
 * items plus share and download when permitted; clicks return to onClick, matched by button tag.
 * Leaving with back saves the current page under the file path.
 */
package com.sollezo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.ReaderView;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.GetFinalRedirectLinkAsyncTask;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.provider.CachedFileProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Instrumented public class PDFActivity extends BaseActivity implements View.OnClickListener {

    String documentPath;
    String documentUrl;
    String documentUuid;
    Meglink meglink;
    /**
     * Read from the extras in onCreate; a missing extra reads as false, which skips the menu
     * refresh in onResume.
     */
    boolean canShowActions = true;

    /**
     * Overwritten in onCreate from the page_number extra, which defaults to 0 when absent; stays 1
     * only when there are no extras.
     */
    int pageNumber = 1;

    MuPDFActivity pdfViewer;
    private CustomFloatingActionsMenu floatingMenu;
    private CustomFloatingActionButton floatingButton;
    private DetailViewActionListenerManager detailViewActionListenerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_layout);

        // The viewer follows the user's rotation while shown; onPause and onDestroy restore the
        // app's configured orientation, and onResume forces user rotation again.
        OrientationUtils.INSTANCE.forceUserOrientation(this);

        // Without extras nothing is loaded and the menu fields stay null, which
        // refreshFloatingMenu tolerates.
        if(this.getIntent() == null) return;
        if(this.getIntent().getExtras() == null) return;

        try {
            documentPath = this.getIntent().getExtras().getString("path");
            documentUuid = this.getIntent().getExtras().getString("uuid");
            documentUrl = this.getIntent().getExtras().getString("url");
            pageNumber = this.getIntent().getExtras().getInt("page_number", 0);
            canShowActions = this.getIntent().getExtras().getBoolean("can_show_actions");
            meglink =  this.getIntent().getExtras().getParcelable("meglink");

            detailViewActionListenerManager = new DetailViewActionListenerManager(this, false, meglink, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, documentUuid);

            // A failed load only shows the localized error_updating toast; the menu is still set
            // up below.
            try {
                showPdf(documentPath);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(PDFActivity.this, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
            }

            floatingMenu = findViewById(R.id.floating_action_menu);
            floatingMenu.setAddButtonColorNormal(ColorUtils.getPrimaryColor());
            // Pressed color is the primary color at alpha 200 of 255, about 78% opaque.
            floatingMenu.setAddButtonColorPressed(androidx.core.graphics.ColorUtils.setAlphaComponent(ColorUtils.getPrimaryColor(), 200));
            // Both controls start hidden; refreshFloatingMenu decides the menu's visibility once
            // buttons are added.
            floatingMenu.setVisibility(View.GONE);

            floatingButton = findViewById(R.id.floating_action_button);
            floatingButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(canShowActions) {
            refreshFloatingMenu();
        }

        OrientationUtils.INSTANCE.forceUserOrientation(this);
    }

    @Override
    public void onPause() {
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);

        super.onDestroy();

        if (pdfViewer != null) {
            pdfViewer.onDestroyPdfViewer();
            pdfViewer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // An open fragment is closed first and the floating menu shown again; only with no
        // fragments does back leave the viewer.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            getFloatingActionsMenu().setVisibility(View.VISIBLE);
        } else {
            if (pdfViewer != null && pdfViewer.getReaderView() != null) {
                int currentPage = pdfViewer.getReaderView().getmCurrent();
                // The page the reader currently shows is stored in the event's shared preferences
                // keyed by document path, so each file keeps its own last page.
                EventsManager.getEventSharedPreferences(this).edit().putInt(documentPath, currentPage).apply();
            }

            // Finishes with result code 123456 and an empty intent for the launching activity.
            setResult(123456, new Intent());
            finish();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        if(broadcastEvent == null) return;

        BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
        if(broadcastEventAction == null) return;

        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.LAST_FRAGMENT_REMOVED) {
            refreshFloatingMenu();
        }
    }

    private void showPdf(final String documentPath) {
        if (documentPath == null) return;
        ViewGroup viewContainer = findViewById(R.id.viewContainer);
        if (viewContainer == null) return;
        // Clearing the container means repeated calls show one document; the MuPDF viewer object
        // is created once and reused, with setMap(false) and a no-op callback.
        viewContainer.removeAllViews();
        if (pdfViewer == null) {
            pdfViewer = new MuPDFActivity(this, PDFActivity::noOp);
        }
        pdfViewer.setMap(false);
        viewContainer.addView(pdfViewer.getView(documentPath), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Marking the PDF loaded and jumping to the start page run 500 ms later on this thread's
        // looper, after the view has been attached.
        new Handler().postDelayed(this::markPdfLoaded, 500);
    }

    private void markPdfLoaded() {
        try {
            if (pdfViewer != null) {
                pdfViewer.setPDFLoaded(true);
            }
            goToPage(pageNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToPage(int pageNumber) {
        if (pdfViewer == null) return;
        ReaderView readerView = pdfViewer.getReaderView();
        if (readerView == null) return;
        readerView.setSelection(pageNumber);
        readerView.requestLayout();
    }

    @Override
    public void onClick(View view) {
        // Buttons are identified by tags holding the decimal string of a resource id, as passed to
        // the menu helpers; views without a tag are ignored.
        if( view == null || view.getTag() == null ) return;

        if( view.getTag().equals(Integer.toString(R.id.share))) {
            try {
                // Sharing needs a file provider authority, an existing local file and a content
                // URI for it; any missing piece silently does nothing.
                if (CachedFileProvider.getAuthority(this) == null) return;

                File file = null;
                if( this.documentPath != null ) {
                    file = new File(this.documentPath);
                }

                if( file == null || !file.exists() ) return;

                ArrayList<Uri> uris = new ArrayList<>();

                Uri uriFromFile = FileUtils.getUriFromFile(this, file);

                if( uriFromFile == null ) return;

                uris.add(uriFromFile);

                ShareUtils.sendEmail(this, null, CurrentEventConfigurationProvider.getEventDisplayName(), null, uris);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if( view.getTag().equals(Integer.toString(R.id.open_download_layout))) {
            if(documentUrl == null ) return;

            // Resolves the document URL in the background through GetFinalRedirectLinkAsyncTask.
            new GetFinalRedirectLinkAsyncTask(this, documentUrl, this).execute();
        } else if( view.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {
            if(detailViewActionListenerManager != null){
                detailViewActionListenerManager.onFavoritesClickListener();
            }
            CustomFloatingActionsMenu customFloatingActionsMenu = getFloatingActionsMenu();
            // The button's favorite state is simply inverted and redrawn.
            customFloatingActionsMenu.setFavoriteFloatingMenuButtonState(!customFloatingActionsMenu.getFavoriteFloatingMenuButtonState());
            customFloatingActionsMenu.updateFavoriteFloatingMenuButton();
        } else if( view.getTag().equals(Integer.toString(R.id.note_indicator))) {
            if(detailViewActionListenerManager != null){
                detailViewActionListenerManager.onNotesClickListener(documentUuid);
            }
            CustomFloatingActionsMenu customFloatingActionsMenu = getFloatingActionsMenu();
            customFloatingActionsMenu.setNoteFloatingMenuButtonState(!customFloatingActionsMenu.getNoteFloatingMenuButtonState());
            customFloatingActionsMenu.updateNoteFloatingMenuButton();
            // After opening notes the menu is collapsed and hidden; back or a
            // LAST_FRAGMENT_REMOVED event brings it back.
            customFloatingActionsMenu.collapse();
            customFloatingActionsMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Empty callback handed to the MuPDF viewer.
     */
    private static void noOp() {}

    private void refreshFloatingMenu() {
        if(floatingMenu == null) return;
        // Existing buttons are removed first so repeated refreshes don't add duplicates.
        if(floatingMenu.getListOfFloatingButtons().size() > 0)
            floatingMenu.reset();

        FloatingActionMenuUtils.addMyPlanItem(this, floatingMenu, documentUuid, this);
        FloatingActionMenuUtils.addNotesMenuItem(this, floatingMenu, documentUuid, this);

        // Share and download are added only when DocumentUtils allows them for this document, both
        // tinted with the event's primary color and wired to onClick.
        if (DocumentUtils.canShareDocument(this, documentUuid)) {
            final FloatingActionButton shareButton = FloatingActionMenuUtils.getFloatingActionMenuButton(this, Integer.toString(R.id.share), LocalizationManager.getString("share"), R.drawable.action_share, CurrentEventConfigurationProvider.getEventPrimaryColor());
            shareButton.setOnClickListener(this);
            floatingMenu.addButton(shareButton);
        }

        if (DocumentUtils.canDownloadDocument(this, documentUuid)) {
            final FloatingActionButton downloadButton = FloatingActionMenuUtils.getFloatingActionMenuButton(this, Integer.toString(R.id.open_download_layout), LocalizationManager.getString("download"), R.drawable.action_download, CurrentEventConfigurationProvider.getEventPrimaryColor());
            downloadButton.setOnClickListener(this);
            floatingMenu.addButton(downloadButton);
        }

        // An empty menu stays hidden.
        floatingMenu.setVisibility(floatingMenu.getListOfFloatingButtons().size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public CustomFloatingActionsMenu getFloatingActionsMenu(){
        return this.floatingMenu;
    }
}
