/*
 * Plays a local video in a full-screen, untitled style and, while it is shown, rebuilds the host
 * activity's floating actions menu with plan, notes, share and download entries for the document
 * named by uuid. Callers set videoPath, uuid, url and the welcome flag through setters before the
 * view is created; onCreateView plays only when the path names an existing file, otherwise it runs
 * the completion path at once. Completion, from playback end, the back key or a missing file, goes
 * to an optional outside listener and, for a welcome video, is recorded in event preferences.
 * Clicks on menu buttons are routed by their string tags.
 */
package com.sollezo.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;

@Instrumented
public class VideoFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, AsyncResponse {

    /**
     * Setting the style in the constructor gives every instance, including those built by
     * newInstance, the no-title full-screen black theme.
     */
    public VideoFragment() {
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /**
     * When true, onCompletion marks the welcome video as displayed in the event preferences.
     */
    boolean welcomeVideo = false;
    String title = null;
    /**
     * Read in onCreateView, so it must be set before the view is created; the share button also
     * sends this file.
     */
    String videoPath;
    /**
     * Document id handed to the listener manager, the share/download permission checks and the
     * plan and notes menu helpers.
     */
    String uuid;
    /**
     * Link whose final redirect is resolved on download; while null, the download button does
     * nothing.
     */
    String url;

    private DetailViewActionListenerManager detailViewListenerManager;

    /**
     * Only the title travels in the arguments bundle; the values set through setters live in plain
     * fields, so the framework does not restore them from arguments when it recreates the
     * fragment.
     */
    public static VideoFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, title);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private MediaPlayer.OnCompletionListener completionListener;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu is rebuilt on every resume, so it matches this document each time the fragment
        // returns to the front.
        hideFloatingControls();
        // Title comes from the arguments in onCreateView and stays null when none were given.
        getActivity().setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both floating controls are hidden on destroy so the menu built for this document does
        // not stay visible in the host activity.
        handleFloatingButtonVisibility(View.GONE);
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.welcome_video_fragment, null);

        if (getArguments() != null) {
            title = getArguments().getString(BUNDLE_TITLE);
        }

        boolean showVideo = false;

        // A null or empty path, or one naming a missing file, skips playback: onCompletion(null)
        // runs right away, so the outside listener then receives a null player.
        if (!TextUtils.isEmpty(videoPath)) {
            File videoFile = new File(videoPath);
            if (videoFile.exists()) {
                showVideo = true;
            }
        }

        if (showVideo) {
            VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.parse(videoPath));

            videoView.setOnCompletionListener(this);
            videoView.setMediaController(new MediaController(getActivity()));
            videoView.start();
        } else {
            onCompletion(null);
        }

        // Built after the view is set up and uses uuid, so setUuid must come before this; click
        // handlers null-check it because it exists only after onCreateView.
        detailViewListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), getMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);

        return view;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Every back key event passed here triggers completion, with no check of the key action;
        // the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCompletion(null);
        }
        return super.onKey(view, keyCode, event);
    }

    @Override
    public void onCompletion(MediaPlayer playerMedia) {
        // The outside listener is called before the welcome flag is written.
        if (this.completionListener != null) {
            this.completionListener.onCompletion(playerMedia);
        }

        if (isWelcomeVideo()) {
            SharedPreferences sharedPref = EventsManager.getEventSharedPreferences(getActivity());
            // apply() commits the flag in the background; later reads of this preference in the
            // same process see true.
            sharedPref.edit().putBoolean("EVENT_WELCOME_VIDEO_DISPLAYED", true).apply();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The outside listener hears of the dismissal before the base class handles it.
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Menu buttons carry the string form of a resource id as their tag, as set in
        // configureFloatingMenu; untagged views are left to super.
        if (view.getTag() == null)
            return;

        if (view.getTag().equals(Integer.toString(R.id.share))) {
            try {
                File file;
                // Sharing needs an existing file and a non-null uri from FileUtils; otherwise
                // nothing is sent, and any exception is printed and swallowed.
                if (videoPath != null) {
                    file = new File(videoPath);
                } else {
                    file = null;
                }
                if (file != null && file.exists()) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    Uri uri = FileUtils.getUriFromFile(getActivity(), file);

                    if (uri == null)
                        return;

                    uris.add(uri);
                    // Sends the single file uri along with the event display name.
                    ShareUtils.sendEmail(getActivity(), null, CurrentEventConfigurationProvider.getEventDisplayName(), null, uris);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getTag().equals(Integer.toString(R.id.open_download_layout))) {
            if (url == null)
                return;

            // The redirect lookup runs as an instrumented async task; its results return through
            // processAsyncResponseFinish, which forwards them to the activity.
            AsyncTaskInstrumentation.execute(new GetFinalRedirectLinkAsyncTask(getActivity(), url, this));
        } else if (view.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {
            if (detailViewListenerManager != null) {
                detailViewListenerManager.onFavoritesClickListener();
            }

            // The host activity must be a BaseActivity; the menu button state is flipped here
            // after the manager has been told of the click.
            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
            floatingActionsMenu.updateFavoriteFloatingMenuButton();
        } else if (view.getTag().equals(Integer.toString(R.id.note_indicator))) {
            if (detailViewListenerManager != null) {
                detailViewListenerManager.onNotesClickListener(uuid);
            }

            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setNoteFloatingMenuButtonState(!floatingActionsMenu.getNoteFloatingMenuButtonState());
            floatingActionsMenu.updateNoteFloatingMenuButton();
        }
    }

    @Override
    public void onAsyncResponseProcessFinish() {
        // Async results can arrive after the fragment is detached; with no activity the result is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).onAsyncResponseProcessFinish();
    }

    @Override
    public void processAsyncResponseFinish(String finalUrl, String originalUrl) {
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).processAsyncResponseFinish(finalUrl, originalUrl);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWelcomeVideo(boolean welcomeVideo) {
        this.welcomeVideo = welcomeVideo;
    }

    public boolean isWelcomeVideo() {
        return welcomeVideo;
    }

    private void hideFloatingControls() {
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);

        configureFloatingMenu();
    }


    @Override
    public void configureFloatingMenu() {
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();

        // Without a menu in the host activity nothing is built.
        if (floatingActionsMenu == null) {
            return;
        }

        // Clearing old buttons keeps repeated resumes from stacking duplicate entries.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0) {
            floatingActionsMenu.reset();
        }

        //add my plan
        FloatingActionMenuUtils.addMyPlanItem(getActivity(), floatingActionsMenu, uuid, this);

        //add my notes
        FloatingActionMenuUtils.addNotesMenuItem(getActivity(), floatingActionsMenu, uuid, this);

        if (DocumentUtils.canShareDocument(getActivity(), uuid)) {
            FloatingActionButton fabShare = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share), LocalizationManager.getString("share"), R.drawable.action_share, CurrentEventConfigurationProvider.getEventPrimaryColor());
            fabShare.setOnClickListener(this);
            floatingActionsMenu.addButton(fabShare);
        }

        if (DocumentUtils.canDownloadDocument(getActivity(), uuid)) {
            FloatingActionButton fabDownload = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.open_download_layout), LocalizationManager.getString("download"), R.drawable.action_download, CurrentEventConfigurationProvider.getEventPrimaryColor());
            fabDownload.setOnClickListener(this);
            floatingActionsMenu.addButton(fabDownload);
        }

        // The menu is shown only with more than one button: if plan and notes each add one, the
        // count is 2 and it becomes visible; with one or none, both controls stay hidden from
        // hideFloatingControls.
        int buttonsNumber = floatingActionsMenu.getListOfFloatingButtons().size();

        if (buttonsNumber > 1) {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
            handleFloatingButtonVisibility(View.GONE);
        }
    }
}
