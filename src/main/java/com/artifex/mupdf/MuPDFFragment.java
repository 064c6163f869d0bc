/*
 * Shows a PDF or image file inside a fragment. The file at filePath is opened into a document core
 * chosen by its extension, wrapped in a ReaderView that gets its pages from a MuPDFPageAdapter,
 * and the view is rebuilt on each resume. The page being viewed is saved per file path in the
 * event's shared preferences on pause, and half a second after resume it is offered back through a
 * dialog. A floating action menu is built after the same delay; its buttons are told apart by tag
 * in onClick. On destroy the core's release is delayed through a handler, so reopening the
 * document before it runs cancels it.
 */
package com.artifex.mupdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.GetFinalRedirectLinkAsyncTask;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.map.MapUtils;
import com.sollezo.map.MapViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.meglinks.MeglinkParameterUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.provider.CachedFileProvider;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;

import unnamed.PageResult;

@Instrumented
public class MuPDFFragment extends BaseFragment implements View.OnClickListener, AsyncResponse {
    /**
     * Passed to every ReaderView built by createReaderView.
     */
    public MapViewFragment.OnReaderViewOnTouchFinished delegate = null;
    public String filePath;
    /**
     * Created the first time openDocument runs. It schedules and cancels the delayed release;
     * while it is null, onDestroyPdfViewer releases the core at once.
     */
    Handler handler;
    View rootView;
    private MuPDFPageAdapter pageAdapter;
    /**
     * The open document shared by the page adapter and the reader view. It is null until
     * openDocument succeeds, and again after release or a failed open.
     */
    MEGMapsCoreInterface core;

    /**
     * Holds the previous view so that getView can move its focus rectangle onto the next one;
     * after getView it points to the same view as currentReaderView.
     */
    private ReaderView readerView;
    private ReaderView currentReaderView;

    /**
     * Set only by newInstance and not stored in the arguments, so after the fragment is recreated
     * it is null and getView falls back to the activity.
     */
    private Context context;

    String url;
    String uuid;
    DetailViewActionListenerManager detailViewManager;
    /**
     * The delayed release task, kept so openDocument or a later destroy can remove it from the
     * handler.
     */
    Runnable pendingRunnable;
    /**
     * Zero-based page index last read from the reader view, handed to the full-screen activity.
     */
    int currentPage = 0;
    /**
     * The three strings go into the arguments and survive recreation; context and delegate are
     * plain fields and do not.
     */
    public static MuPDFFragment newInstance(Context context, MapViewFragment.OnReaderViewOnTouchFinished delegate, String filePath, String url, String uuid) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("url", url);
        bundle.putString("uuid", uuid);

        MuPDFFragment mupdfFragment = new MuPDFFragment();
        mupdfFragment.setArguments(bundle);
        mupdfFragment.context = context;
        mupdfFragment.delegate = delegate;

        return mupdfFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.mupdf_fragment_layout, container, false);

        // configure the orientation for the document
        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());

        if(getArguments() != null) {
            filePath = getArguments().getString("filePath");
            url = getArguments().getString("url");
            uuid = getArguments().getString("uuid");
        }
        // Reset whenever the view is recreated, so a restored page is offered through the dialog
        // again instead of being jumped to directly.
        firstLoad = true;
        setHasOptionsMenu(true);

        return rootView;
    }

    public ReaderView getReaderView() {
        return currentReaderView;
    }

    @Override
    public void onResume() {
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
        super.onResume();

        // show drawer indicator
        configureDrawerIndicatorVisibility(true);

        // configure the orientation for the document
        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());

        // Rebuilt on each resume with the current meglink, so favorite and note actions use
        // up-to-date state.
        detailViewManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), getMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);

        try {
            ViewGroup main = (ViewGroup) rootView;

            if (main != null) {
                // the root view needs its subviews to be updated
                main.removeAllViews();

                // getView opens the core or reuses it and returns a new ReaderView. Any exception
                // in this block is shown as a localized toast instead of crashing.
                main.addView(getView(filePath), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                //wait to load so we have a reader view
                Handler h = new Handler();

                MuPDFFragment frag = this;
                // The delay lets the new reader view be attached and laid out before
                // restorePageOnLoad selects a page on it.
                h.postDelayed(frag::restorePageOnLoad, 500);
            }
        } catch(Exception ex) {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
        }

        if (MeglinkUtils.canShowActions(getMegLink())) {

            Handler handler = new Handler(Looper.getMainLooper());
            // Built on the main looper after the same delay, because the menu belongs to the
            // hosting activity.
            handler.postDelayed(this::configureFloatingMenu, 500);
        }
    }

    private boolean pdfLoaded;

    /**
     * Reads the page saved under this file path, with 0 as the default. A stored 0 (first page)
     * and a missing entry look the same, so neither is restored. Example: with 5 stored and
     * restoring allowed, the first load shows the dialog; once the user has confirmed, later
     * resumes go straight to the saved page. Exceptions are only printed.
     */
    private void restorePageOnLoad() {
        try {
            setPDFLoaded(true);
            SharedPreferences prefs = EventsManager.getEventSharedPreferences(getActivity());
            int pageToRestore = prefs.getInt(filePath, 0);
            if (pageToRestore != 0 && canRestoreState(getMegLink())) {
                if (firstLoad) {
                    showRestoreDialog(pageToRestore);
                } else {
                    goToPage(pageToRestore);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // setPageNumber dereferences the reader view, so saving is skipped when no view was
        // created.
        if (getReaderView() != null) {
            setPageNumber();
        }

        // Remove all items
        handleFloatingActionsMenuVisibility(View.GONE);
        // Remove the floating button
        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Actions are identified by a tag holding a resource id as a string, the same tags
        // configureFloatingMenu gives its buttons.
        if (view == null) { return; }
        if (view.getTag() == null) { return; }

        //delete
        if (view.getTag().equals(Integer.toString(R.id.delete))) {
            File file = null;
            if(filePath != null) {
                file = new File(filePath);
            }
            // The fragment is popped only if the file really was deleted; a failed delete leaves
            // the screen as it is without any message.
            if (file != null && file.exists()) {
                if (file.delete()) {
                    getActivity().getFragmentManager().popBackStack();
                }
            } //if file exists
            // share
        } else if (view.getTag().equals(Integer.toString(R.id.share))) {
            try {

                // Sharing needs a file provider authority to turn the file into a content URI.
                // Without it, or if no URI can be made, nothing happens.
                if (CachedFileProvider.getAuthority(getActivity()) == null) {
                    return;
                }

                File file = null;
                if(filePath != null) {
                    file = new File(filePath);
                }

                if (file != null && file.exists()) {
                    final ArrayList<Uri> uris = new ArrayList<>();

                    Uri uriToAdd = FileUtils.getUriFromFile(this.getActivity(), file);
                    if (uriToAdd == null) {
                        return;
                    }

                    uris.add(uriToAdd);
                    final String subject = CurrentEventConfigurationProvider.getEventDisplayName();
                    // The event's display name is used as the subject, and the file URI is the
                    // only attachment.
                    ShareUtils.sendEmail(getActivity(), null, subject, null, uris);
                } //if file exists
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // download
        } else if(view.getTag().equals(Integer.toString(R.id.open_download_layout))) {
            if(url == null) { return; }

            // Resolves the final redirect of url in the background; the result comes back through
            // processAsyncResponseFinish.
            GetFinalRedirectLinkAsyncTask ddf = new GetFinalRedirectLinkAsyncTask(getActivity(), url, this);
            if(!(ddf instanceof AsyncTask)) {
                ddf.execute();
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) ddf, new Void[0]);
            }
            // adjust zoom out
        } else if (view.getTag().equals(Integer.toString(R.id.zoom_out))) {

            // Saves the current page first, so the full-screen activity opens on the same page and
            // the stored position stays in step.
            if(url == null) { return; }

            if (getReaderView() != null) {
                setPageNumber();
            }

            FragmentUtils.startPDFActivity(getActivity(), getMegLink(), filePath, uuid, url, currentPage);
        } else if (view.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {

            // The manager changes the stored favorite; the button state is then flipped here so it
            // matches without a reload.
            if (detailViewManager != null) {
                detailViewManager.onFavoritesClickListener();
            }

            CustomFloatingActionsMenu floatingMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingMenu.setFavoriteFloatingMenuButtonState(!floatingMenu.getFavoriteFloatingMenuButtonState());
            floatingMenu.updateFavoriteFloatingMenuButton();
        } else if (view.getTag().equals(Integer.toString(R.id.note_indicator))) {
            if (detailViewManager != null) {
                detailViewManager.onNotesClickListener(uuid);
            }

            // Besides flipping the note state, the menu is collapsed and hidden, because opening
            // notes takes over the screen.
            CustomFloatingActionsMenu floatingMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingMenu.setNoteFloatingMenuButtonState(!floatingMenu.getNoteFloatingMenuButtonState());
            floatingMenu.updateNoteFloatingMenuButton();
            floatingMenu.collapse();
            floatingMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Hides and clears the menu, then adds My Plan, Notes and Delete, then Share and Download when
     * DocumentUtils allows them for this uuid, and Full screen when the PDF library can be loaded.
     * The menu is shown only if it ends up with at least one button.
     */
    @Override
    public void configureFloatingMenu() {

        // Remove all items
        handleFloatingActionsMenuVisibility(View.GONE);
        // Remove the floating button
        handleFloatingButtonVisibility(View.GONE);


        // If the fragment is detached, the menu stays hidden and is not built.
        if (getActivity() == null) {
            return;
        }

        CustomFloatingActionsMenu floatingMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();

        if (floatingMenu == null) {
            return;
        }

        // Clearing old buttons stops them from piling up, since this runs again on each resume.
        if (floatingMenu.getListOfFloatingButtons().size() > 0) {
            floatingMenu.reset();
        }

        // Always add My Plan and Notes
        // Adding 'Add To My Plan'
        FloatingActionMenuUtils.addMyPlanItem(getActivity(), floatingMenu, uuid, this);
        // Adding 'Add Notes'
        FloatingActionMenuUtils.addNotesMenuItem(getActivity(), floatingMenu, uuid, this);

        // delete
        FloatingActionButton floatingActionButtonDelete = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.delete), LocalizationManager.getString("delete"), R.drawable.action_delete, CurrentEventConfigurationProvider.getEventPrimaryColor());
        floatingActionButtonDelete.setOnClickListener(this);
        floatingMenu.addButton(floatingActionButtonDelete);

        // share
        if (DocumentUtils.canShareDocument(getActivity(), uuid)) {
            FloatingActionButton floatingActionButtonShare = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share), LocalizationManager.getString("share"), R.drawable.action_share, CurrentEventConfigurationProvider.getEventPrimaryColor());
            floatingActionButtonShare.setOnClickListener(this);
            floatingMenu.addButton(floatingActionButtonShare);
        }

        // download
        if (DocumentUtils.canDownloadDocument(getActivity(), uuid)) {
            FloatingActionButton floatingActionButtonDownload = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.open_download_layout), LocalizationManager.getString("download"), R.drawable.action_download, CurrentEventConfigurationProvider.getEventPrimaryColor());
            floatingActionButtonDownload.setOnClickListener(this);
            floatingMenu.addButton(floatingActionButtonDownload);
        }
        //adjusting zoom
        if (ApplicationManager.getInstance(getActivity()).canLoadPdfLibrary()) {
            FloatingActionButton floatingActionButtonZoomOut = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.zoom_out), LocalizationManager.getString("full_screen"), R.drawable.zoom_out, CurrentEventConfigurationProvider.getEventPrimaryColor());
            floatingActionButtonZoomOut.setOnClickListener(this);
            floatingMenu.addButton(floatingActionButtonZoomOut);
        }

        handleFloatingActionsMenuVisibility(floatingMenu.getListOfFloatingButtons().size() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAsyncResponseProcessFinish() {
        // The async task can finish after the fragment has left its activity, so the result is
        // dropped in that case.
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).onAsyncResponseProcessFinish();
    }

    @Override
    public void processAsyncResponseFinish(String downloadUrl, String uuid) {
        // Passes the resolved download url and uuid to the activity, which handles the download.
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).processAsyncResponseFinish(downloadUrl, uuid);
    }

    /*--- Meglink and state restoring ---*/
    boolean firstLoad = true;

    /**
     * Does nothing when no reader view exists yet; otherwise selects the page and asks for a new
     * layout so it is shown.
     */
    private void goToPage(int pageToRestore) {
        ReaderView pdfView = getReaderView();
        if (pdfView == null) {

            return;
        }

        pdfView.setSelection(pageToRestore);
        pdfView.requestLayout();
    }

    /**
     * Restoring is allowed by default: with no meglink, no parameters or no restore_state
     * parameter. When the parameter is present, only a value Boolean.parseBoolean reads as true
     * allows it; "TRUE" allows it, while "yes" or "1" blocks it.
     */
    public static boolean canRestoreState(Meglink meglink) {
        if (meglink == null) {
            return true;
        }

        ArrayList<MeglinkParameter> parameters = meglink.getParameters();
        if (parameters == null) {
            return true;
        }

        if (MeglinkParameterUtils.hasParameter(parameters, MeglinkUtils.MeglinkParams.restore_state.name())) {
            String isRestore = MeglinkParameterUtils.getParameter(parameters, MeglinkUtils.MeglinkParams.restore_state.name());
            return Boolean.parseBoolean(isRestore);
        } else {
            return true;
        }
    }

    private void showRestoreDialog(final int pageToRestore) {
        // Choosing cancel only closes the dialog and leaves firstLoad true, so the next resume
        // asks again.
        AlertDialog restoreDialog = new AlertDialog.Builder(this.getActivity())
                .setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> MuPDFFragment.this.onRestoreConfirmed(pageToRestore, dialog, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .setMessage(LocalizationManager.getString("document_restore_state_message"))
                .create();
        // The dialog is not shown over a finishing activity; its message is limited to six lines.
        if (restoreDialog != null && !(restoreDialog.isShowing()) && !(getActivity().isFinishing())) {
            restoreDialog.show();
            if (restoreDialog.findViewById(android.R.id.message) != null) {
                ((TextView)restoreDialog.findViewById(android.R.id.message)).setMaxLines(6);
            }
        }
    }

    /**
     * Clearing firstLoad means later resumes of this view jump to the saved page without asking.
     */
    private void onRestoreConfirmed(int pageToRestore, DialogInterface dialog, int which) {
        goToPage(pageToRestore);
        firstLoad = false;
    }

    /**
     * Builds a new ReaderView over the current core on each call. If the document cannot be
     * opened, the previous view, possibly null, is returned instead.
     */
    public ViewGroup getView(String filePath) {
        if (context == null) {
            context = getActivity();
        }
        LayerDrawable selected = MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.white));

        if (readerView != null) {
            readerView.setBackground(selected);
        }

        if (openDocument(filePath) == null) {
            return readerView;
        }

        // The new view counts as not loaded until restorePageOnLoad runs.
        pdfLoaded = false;

        final ReaderView dView = createReaderView(context);
        dView.setBackground(selected);

        pageAdapter = new MuPDFPageAdapter(context, core);
        dView.setAdapter(pageAdapter);

        // Moves the old view's focus rectangle to the new view. This is posted so it runs after
        // the new view has been returned and attached.
        if (readerView != null) {
            final RectF rectFocus = readerView.getCurrentFocusingRect();

            if (rectFocus != null) {

                new Handler().post(() -> {
                    centerOnFocusRect(dView, rectFocus);
                });
            }
        }

        // Both fields point to the new view; the old one is no longer used.
        currentReaderView = dView;
        readerView = currentReaderView;

        return readerView;
    }

    private static void centerOnFocusRect(ReaderView reader, RectF rectFocus) {
        reader.setCenterAndFocusRect(rectFocus);
    }
    private ReaderView createReaderView(Context context) {
        // The gesture overrides only call the base class; the lifecycle hooks below tie each page
        // view to rendering work.
        return new ReaderView(context, delegate) {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {

                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }

            @Override
            protected void onChildSetup(int i, View v) {
                ((MuPDFPageView)v).setChangeReporter(new Runnable() {
                    public void run() {
                        applyToChildren(new ReaderView.ViewMapper() {
                            @Override
                            void applyToView(View view) {
                                ((MuPDFPageView)view).update();
                            }
                        });
                    }
                });
            }

            @Override
            protected void onMoveToChild(int i) {
                // Page results are tied to the core; without a core there is nothing to clear.
                if (core == null)
                    return;

                // clear a result that belongs to another page
                if (PageResult.get() != null && PageResult.get().page != i) {
                    PageResult.set(null);
                    resetupChildren();
                }
            }

            // High-quality rendering is asked for only once scrolling or zooming has stopped, and
            // is removed as soon as it starts again.
            @Override
            protected void onSettle(View v) {
                // When the layout has settled ask the page to render
                // in HQ
                ((PageView)v).addHq(false);
            }

            @Override
            protected void onUnsettle(View v) {
                // When something changes making the previous settled view
                // no longer appropriate, tell the page to remove HQ
                ((PageView)v).removeHq();
            }

            @Override
            protected void onNotInUse(View v) {
                ((PageView)v).releaseResources();
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the core's alerts while the fragment is not visible.
        if (core != null) {
            core.stopAlerts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The core is not released here; onDestroyPdfViewer may delay that.
        onDestroyPdfViewer();
    }

    /**
     * Needs a non-null reader view. The page is stored under the file path as its key and written
     * with apply, so the write happens in the background.
     */
    public void setPageNumber() {
        currentPage = getReaderView().getmCurrent();

        SharedPreferences prefs = EventsManager.getEventSharedPreferences(getActivity());
        prefs.edit().putInt(filePath, currentPage).apply();

    }

    /**
     * With a handler, any earlier pending release is replaced by one half a second later, which
     * openDocument cancels if the document is reopened first. Without a handler, alerts are
     * stopped and the core is destroyed at once.
     */
    public void onDestroyPdfViewer() {
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = () -> releaseDocument();
            handler.postDelayed(pendingRunnable, 500);
        }
        else {
            if (core != null) {
                onStop();

                if (core != null) {
                    core.onDestroy();
                }
                core = null;
            }
        }

    }

    /**
     * Also clears filePath and handler, so a later getView has no path to open and returns the old
     * reader view.
     */
    private void releaseDocument() {
        onStop();

        if (core != null) {
            core.onDestroy();
        }
        core = null;
        pendingRunnable = null;
        handler = null;
        filePath = null;
    }

    /**
     * Cancels a pending release first, so a core about to be destroyed is kept and returned as it
     * is. Otherwise the extension decides: "guide.PDF" opens a MuPDFCore (case is ignored), and
     * every other extension, such as "map.png", opens a MEGMapImageCore. Any exception leaves core
     * null.
     */
    private MEGMapsCoreInterface openDocument(String filePath) {
        try {

            if (handler == null) {
                handler = new Handler();
            }

            handler.removeCallbacks(pendingRunnable);

            if (core != null) {
                return core;
            }

            if (filePath == null) {
                return null;
            }

            if (core != null) {
                core.stopAlerts();
                core.onDestroy();
            }

            final String FileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);

            if ("pdf".equalsIgnoreCase(FileExtension)) {
                core = new MuPDFCore(filePath);
            } else {
                //it can be an image
                core = new MEGMapImageCore(filePath);
            }

            // Clears the shared outline data when a new core is opened.
            OutlineActivityData.set(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            core = null;
        }

        return core;
    }

    /**
     * Called from restorePageOnLoad once the delayed load step has run.
     */
    public void setPDFLoaded(boolean loaded) {
        pdfLoaded = loaded;
    }

}
