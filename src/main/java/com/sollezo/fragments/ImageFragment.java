/*
 * Shows one document image in a zoomable view and drives the host activity's floating action menu
 * for it. newInstance stores the arguments, and onCreateView reads them into the fields, builds
 * the DetailViewActionListenerManager and starts loading the image from url. onResume rebuilds the
 * menu and onPause hides it, because the menu is obtained from the BaseActivity rather than owned
 * here. onClick dispatches on the clicked view's string tag to email the local file, resolve the
 * download link in the background, or toggle the favorite and note buttons. Background results
 * come back through the two AsyncResponse callbacks and are passed to the activity.
 */
package com.sollezo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.jsibbold.zoomage.ZoomageView;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;

@Instrumented
public class ImageFragment extends BaseFragment implements AsyncResponse
{

    /**
     * Filled from the arguments in onCreateView, as are the next four fields; all five stay null
     * when the fragment has no arguments, which is why onClick checks filePath and url before use.
     */
    String filePath = null;
    String url = null;
    String uuid = null;
    String title = null;
    Meglink meglink;
    /**
     * Created in onCreateView for the DOCUMENT alias and this uuid, and null until then; onClick
     * checks it before forwarding favorite and note clicks.
     */
    private DetailViewActionListenerManager actionListenerManager;

    /**
     * Puts every value into the arguments Bundle so they survive a platform re-creation of the
     * fragment; onCreateView reads them back with the same keys.
     */
    public static ImageFragment newInstance(Meglink meglink, String title, String file, String url, String uuid)
    {
        Bundle bundle = new Bundle();
        bundle.putString(ImageFragment.BUNDLE_FILE_PATH, file);
        bundle.putString(ImageFragment.BUNDLE_URL, url);
        bundle.putString(ImageFragment.BUNDLE_UUID, uuid);
        bundle.putString(ImageFragment.BUNDLE_TITLE, title);
        bundle.putParcelable(ImageFragment.BUNDLE_MEGLINK, meglink);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.image_layout, container, false);
        // The fields are only set once the view is created, so nothing may read them earlier in
        // the lifecycle.
        if (getArguments() != null)
        {
            title = getArguments().getString(BUNDLE_TITLE);
            filePath = getArguments().getString(BUNDLE_FILE_PATH);
            url = getArguments().getString(BUNDLE_URL);
            uuid = getArguments().getString(BUNDLE_UUID);
            meglink = getArguments().getParcelable(BUNDLE_MEGLINK);
        }

        actionListenerManager = new DetailViewActionListenerManager(getActivity(), this.isShowSubFragment(), meglink,
                DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid);

        ZoomageView imageView = (ZoomageView) view.findViewById(R.id.expanded_image);
        // The image is loaded from the remote url; filePath is used only when sharing.
        ImageUtils.loadImage(getActivity(), url, null, imageView);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The menu is fetched from the activity and hidden in onPause, so it has to be rebuilt and
        // made visible again on every resume.
        refreshFloatingMenu();
        getActivity().setTitle(title);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Both the single button and the expanded menu are hidden so this screen's actions do not
        // stay on the activity after the fragment leaves the foreground.
        handleFloatingButtonVisibility(View.GONE);
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        // Tags are compared as Integer.toString of a resource id, which is how
        // configureFloatingMenu tags the share and download buttons; untagged views are ignored.
        if (v.getTag() == null)
        {
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.share)))
        {
            try
            {
                File file = null;
                if (filePath != null)
                {
                    file = new File(filePath);
                }
                // A null path or a file absent from disk ends the click silently; sharing needs
                // the stored copy, not the url.
                if (file == null || !file.exists())
                {
                    return;
                }
                ArrayList<Uri> uriList = new ArrayList<>();

                Uri uri = FileUtils.getUriFromFile(getActivity(), file);

                if (uri == null)
                {
                    return;
                }
                uriList.add(uri);
                // The single file Uri is sent in a one-element list together with the event
                // display name; any exception on this path is printed and swallowed.
                ShareUtils.sendEmail(getActivity(), null, CurrentEventConfigurationProvider.getEventDisplayName(), null, uriList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else if (v.getTag().equals(Integer.toString(R.id.open_download_layout)))
        {

            if (url == null)
            {
                return;
            }

            // The fragment is passed as the AsyncResponse, so the task's results arrive in the two
            // callbacks at the end of this class.
            GetFinalRedirectLinkAsyncTask getFinalRedirectLinkAsyncTask =
                    new GetFinalRedirectLinkAsyncTask(getActivity(), url, this);

            getFinalRedirectLinkAsyncTask.execute();
        }
        else if (v.getTag().equals(Integer.toString(R.id.favoriteIndicator)))
        {
            if (actionListenerManager != null)
            {
                actionListenerManager.onFavoritesClickListener();
            }
            // The menu button is flipped from its own current state and redrawn after the manager
            // is told, so the icon toggles even when actionListenerManager is null.
            CustomFloatingActionsMenu floatingActionMenu =
                    ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionMenu.setFavoriteFloatingMenuButtonState(
                    !floatingActionMenu.getFavoriteFloatingMenuButtonState());
            floatingActionMenu.updateFavoriteFloatingMenuButton();

        }
        else if (v.getTag().equals(Integer.toString(R.id.note_indicator)))
        {
            if (actionListenerManager != null)
            {
                actionListenerManager.onNotesClickListener(uuid);
            }
            // Same toggle pattern as the favorite branch, with uuid passed to the manager.
            CustomFloatingActionsMenu floatingActionMenu =
                    ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionMenu.setNoteFloatingMenuButtonState(
                    !floatingActionMenu.getNoteFloatingMenuButtonState());
            floatingActionMenu.updateNoteFloatingMenuButton();
        }

    }

    private void refreshFloatingMenu()
    {
        // Both controls start hidden because configureFloatingMenu only switches the menu on when
        // it ends with more than one button.
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);
        configureFloatingMenu();
    }

    @Override
    public void configureFloatingMenu()
    {

        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null)
        {
            return;
        }
        // Clears buttons left from an earlier configuration so repeated resumes do not add
        // duplicates.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0)
        {
            floatingActionsMenu.reset();
        }

        FloatingActionMenuUtils.addMyPlanItem(getActivity(), floatingActionsMenu, uuid, this);
        FloatingActionMenuUtils.addNotesMenuItem(getActivity(), floatingActionsMenu, uuid,this);

        // Share and download are added only when DocumentUtils allows them for this uuid; each
        // button gets the tag string onClick compares and this fragment as its listener.
        if (DocumentUtils.canShareDocument(getActivity(), uuid))
        {
            FloatingActionButton fab =
                    FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share),
                            LocalizationManager.getString("share"), R.drawable.action_share,
                            CurrentEventConfigurationProvider.getEventPrimaryColor());
            fab.setOnClickListener(this);
            floatingActionsMenu.addButton(fab);
        }

        if (DocumentUtils.canDownloadDocument(getActivity(), uuid))
        {
            FloatingActionButton openOrDownloadFAB =
                    FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
                            Integer.toString(R.id.open_download_layout),
                            LocalizationManager.getString("download"), R.drawable.action_download,
                            CurrentEventConfigurationProvider.getEventPrimaryColor());
            openOrDownloadFAB.setOnClickListener(this);
            floatingActionsMenu.addButton(openOrDownloadFAB);
        }
        // Example: if the plan and notes helpers each add a button and sharing is allowed, the
        // count is 3 and the menu is shown; with one or no buttons visibility is left as
        // refreshFloatingMenu set it, which is GONE.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 1)
        {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
            handleFloatingButtonVisibility(View.GONE);
        }
    }

    /**
     * Forwarded unchanged to the host activity, which must be a BaseActivity; dropped once the
     * fragment is detached.
     */
    @Override
    public void onAsyncResponseProcessFinish()
    {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null)
        {
            return;
        }
        activity.onAsyncResponseProcessFinish();
    }

    /**
     * Like the callback above, the resolved url and tag go to the activity unchanged, and a result
     * arriving after detach is dropped.
     */
    @Override
    public void processAsyncResponseFinish(String url, String tag)
    {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null)
        {
            return;
        }
        activity.processAsyncResponseFinish(url, tag);
    }
}
