/*
 * Provides the screen where the logged-in attendee edits profile fields and photo, then sends the
 * result to the server. onCreate fetches the profile and prepares a photo file, and onCreateView
 * starts a contextual action mode with done and cancel. redirectToLogin builds the form from
 * attendee, and each field's SectionTextWatcher writes its text into sectionValues and sets the
 * change flags. buildAttendee turns that map into a new Attendee for the update call. Photos pass
 * through camera or gallery, an optional crop step and resizeImage, and are then saved to
 * imageFile and shown. Every way out ends the action mode, and onDestroyActionMode unlocks the
 * drawer, pops this fragment and opens the next screen.
 */
package com.sollezo.nativenetworking.editprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Allows the user to edit his profile.</p>
 */
@Instrumented
public class EditProfileFragment extends NetworkingBaseFragment implements ActionMode.Callback,
        View.OnClickListener, View.OnTouchListener {

    /**
     * Name of the JPEG that the picked or captured photo is written to inside the event assets
     * storage directory; createImageFile and saveBitmap both use it, so every pick reuses and
     * overwrites the same file.
     */
    public static String EDIT_PROFILE_IMAGE_FILENAME = "edit_profile_image.jpg";

    /**
     * Keys for every editable field, used both as view tags and as sectionValues keys.
     * buildAttendee walks them through a TreeSet, which orders enum values by declaration order,
     * so WEBSITE1, WEBSITE2 and WEBSITE3 always reach the websites list in that order.
     */
    public enum EditProfileSection {
        TITLE, FIRST_NAME, LAST_NAME, FULL_NAME, COMPANY, POSITION, ABOUT_ME, ABOUT_MY_COMPANY,
        PHONE, EMAIL, WEBSITE1, WEBSITE2, WEBSITE3, TWITTER, XING, LINKEDIN, INSTAGRAM, YOUTUBE
    }

    /**
     * Inflated once and kept across view recreation; onCreateView reattaches it instead of
     * inflating again.
     */
    View rootView;
    View mainLayout;
    ImageView profileImage;
    Button addPhotoButton;
    /**
     * Container for headers and field rows; each row is inserted at index 0, so rows appear in the
     * reverse of the order they are added.
     */
    ViewGroup sectionLayout;
    /**
     * Profile being edited, set in newInstance and replaced from NetworkingManager after each
     * successful fetch. buildAttendee copies its uuid, URLs, flags and tags, and setProfileImage
     * reads its initials, so both need it non-null.
     */
    Attendee attendee;
    ProgressBar progressBar;

    /**
     * Hosts the done and cancel items; set to null once destroyed, which redirectToOptOutScreen
     * checks before finishing it.
     */
    private ActionMode actionMode;
    /**
     * Current text per field. getSectionValue seeds it from the attendee, the websites row seeds
     * three website slots, and SectionTextWatcher overwrites entries as the user types;
     * areNamesMissing and buildAttendee read the form only from here.
     */
    private HashMap<EditProfileSection, String> sectionValues = new HashMap<>();
    /**
     * changed is set by any text change and reset after each form build; imageChanged is set by
     * picking, capturing or deleting a photo; the name flags record whether a name field was left
     * empty.
     */
    private boolean changed, firstNameEmpty, lastNameEmpty, imageChanged;
    private LinearLayout notConnectedLayout;
    /**
     * Last known connectivity; decides whether saving sends the update or shows the offline
     * dialog.
     */
    private boolean online;
    /**
     * Target file for the processed photo and the file handed to the update call; null after the
     * delete choice or a failed save.
     */
    private File imageFile;
    /**
     * Optional redirect; with a non-empty link, retryAccessCodeAuthentication navigates there
     * instead of to the profile screen.
     */
    private Meglink meglink;

    /**
     * Creates a new fragment instance for editing the profile of the logged-in attendee.
     *
     * @param context         Android context
     * @param meglink Meglink for a redirect
     * @return Fragment
     */
    public static EditProfileFragment newInstance(final Context context, Meglink meglink) {
        // The attendee is taken at creation and may be null; getSectionValue and loadProfileImage
        // accept a null attendee, and the fetch started in onCreate replaces it.
        EditProfileFragment f = new EditProfileFragment();
        f.attendee = NetworkingManager.getInstance(context).getLoggedAttendee();
        f.meglink = meglink;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root is detached from its old parent first, because a view can have only one
        // parent and adding it again would throw.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.nn_edit_profile_layout, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // This fragment is the callback, so onCreateActionMode builds the done and cancel menu and
        // onDestroyActionMode later leaves the screen.
        actionMode = getActivity().startActionMode(this);
        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        final TextView notConnectedText = (TextView) notConnectedLayout
                .findViewById(R.id.txt_not_connected);
        notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
        sectionLayout = (ViewGroup) rootView.findViewById(R.id.section_layout);
        mainLayout = rootView.findViewById(R.id.main_edit_profile_layout);
        // Touches on the background hide the soft keyboard, see onTouch.
        mainLayout.setOnTouchListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Builds the photo controls and all field rows from attendee.
        redirectToLogin();
        // Filling the fields fires every SectionTextWatcher, which sets changed; clearing it
        // afterwards makes an untouched form count as unchanged.
        setChanged(false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideNavigationUI();
        setMarginsToFragmentContainer(false);

        // Any state other than Offline counts as online here, while handledNetworkStateChange only
        // reacts to exactly Online or Offline.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            online = false;
        } else {
            notConnectedLayout.setVisibility(View.GONE);
            online = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getView is null before the view is created or after it is destroyed, so the keyboard is
        // hidden only when a window token exists.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation drawer stays locked closed while editing; retryAccessCodeAuthentication
        // unlocks it on exit.
        DrawerLayout drawerView = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        if (null != drawerView) {
            drawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // The fetch starts before the view exists; if it returns first, redirectToLogin stops
        // early because rootView is still null, and onCreateView later builds the form from the
        // updated attendee.
        startFetch();

        // The directory must exist because createImageFile creates the photo file inside it.
        File cacheDir = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/");
        cacheDir.mkdirs();

        // Creating the file up front gives the camera intent a target URI.
        createImageFile();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_photo) {
            showImagePicker();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyBoard(v.getWindowToken());
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the three codes of the photo pipeline: 54321 for a gallery pick, 4321 for a
        // camera capture and 321 for a crop result. Pick and capture hand off to startCrop, whose
        // result comes back here as 321; when cropping cannot start, the image is decoded directly
        // instead. Any bitmap obtained is then resized, saved to imageFile and shown.
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = null;
        if (resultCode == Activity.RESULT_OK) {
            // Gallery pick: crop the picked URI, or when no crop activity starts decode the picked
            // image straight from its URI.
            if (requestCode == 54321) {
                imageChanged = true;
                boolean started = startCrop(data);
                if (!started) {
                    photo = getBitmapFromIntent(data);
                }
            } else if (requestCode == 4321) {
                // Capture: the camera wrote to imageFile through EXTRA_OUTPUT, so startCrop(null)
                // crops that file; the fallback uses the bitmap delivered in the "data" extra when
                // there is one.
                imageChanged = true;
                boolean started = startCrop(null);
                if (!started) {
                    if (data != null && data.getExtras() != null) {
                        Bundle extras = data.getExtras();
                        photo = (Bitmap) extras.get("data");
                    }
                }
            } else if (requestCode == 321) {
                // Crop result: with no extras the image is read from the returned URI, first as a
                // file path and then through the content resolver; otherwise the "data" extra
                // bitmap is used. imageChanged was already set by the pick or capture step.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        try {
                            final Uri imageUri = data.getData();
                            if (imageUri != null) {
                                photo = Utils.getDecodedBitmapFromFile(imageUri.getPath());
                                if (photo == null) {
                                    photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A read failure returns here, which also skips setting
                            // returnFromAnotherActivity below.
                            return;
                        }
                    } else {
                        photo = extras.getParcelable("data");
                    }
                }
            }
        }

        // Example: a 150x150 crop is scaled up to 512x512 by resizeImage, written as a JPEG over
        // imageFile and then displayed.
        if (photo != null) {
            photo = resizeImage(photo);
            saveBitmap(photo);
            setProfileImage(photo);
        }

        if (getActivity() == null) {
            return;
        }
        // Set on every result, cancelled ones included, whenever the host is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).returnFromAnotherActivity = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only 987 is handled here. When the first result is granted, it launches the same camera
        // capture as choice 0 in onImagePickerItemClicked, with request code 4321. A denial does
        // nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 987:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    try
                    {
                        // The capture target is imageFile exposed as a URI through FileUtils;
                        // every activity matching the capture intent gets read and write access to
                        // it so the camera app can write there.
                        final Uri uri = FileUtils.getUriFromFile(getActivity(), getImageFile());
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            final String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        camera.putExtra("return-data", true);
                        startActivityForResult(camera, 4321);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* Called when the action mode is created. This is called by startActionMode(). */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Without an activity there is no menu inflater; returning true still lets the mode start,
        // with an empty menu.
        if (getActivity() == null) {
            return true;
        }

        // Inflate a menu resource providing context menu items
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.edit_profile_menu, menu);

        if (menu == null) {
            return true;
        }

        // Both icons are tinted opaque white with SRC_IN, which keeps their shapes and replaces
        // their colour.
        MenuItem doneItem = menu.findItem(R.id.done);
        Drawable doneIcon = doneItem.getIcon();
        doneIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        MenuItem cancelItem = menu.findItem(R.id.cancel);
        Drawable cancelIcon = cancelItem.getIcon();
        cancelIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        return true;
    }

    /*
     * Called to refresh the action mode's menu whenever it is invalidated.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /* Called when an action mode is about to be exited and destroyed. */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Every exit ends here, whether redirectToOptOutScreen finished the mode or the system
        // closed it. Clearing the field keeps redirectToOptOutScreen from finishing the mode
        // again, then retryAccessCodeAuthentication leaves the screen.
        actionMode = null;
        retryAccessCodeAuthentication();
    }

    /*
     * Called to report a user click on an action button.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Respond to clicks on the actions in the CAB
        if (areNamesMissing()) {
            // While either name is missing, both items only show this toast, so even cancel cannot
            // leave until both names are filled.
            Toast.makeText(getActivity(),
                    LocalizationManager.getString("edit_profile_empty_fields_message"),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Handles go back to Profile view Action
            if (item.getItemId() == R.id.cancel) {
                // Cancel with edits asks whether to save first; without edits it finishes the
                // mode, which navigates away.
                if (isChanged() || isImageChanged()) {
                    showSaveBeforeExitDialog();
                } else {
                    redirectToOptOutScreen();
                }
            }
            if (item.getItemId() == R.id.done) {
                // Done with edits runs the save step; done without edits exits like cancel.
                if (isChanged() || isImageChanged()) {
                    getDefaultCredentialsErrorMessage();
                } else {
                    redirectToOptOutScreen();
                }
            }
        }
        return true;
    }

    @Override
    public void updateFragment() {
        // No op.
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        // The progress bar is hidden for every event, before any filtering.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (event == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction eventAction = event.getBroadcastEventAction();

        if (eventAction == null) {
            return;
        }


        // Outcome of a profile update; a refetch and the toast depend on the result carried under
        // BROADCAST_PARAM.
        if (eventAction == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
            dismissProgressDialog();
            Bundle bundle = event.getBundle();
            if (bundle == null) {
                return;
            }
            final NetworkingConstants.NetworkResult result =
                    (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
            // Refetches the profile after an update so the form matches the server state. After a
            // failed one the form keeps the user's edits for a retry.
            if (result != NetworkingConstants.NetworkResult.RequestFailed) {
                requestProfile(true);
            }
            // Succeeded removes the local photo file and leaves, Invalid clears the session token
            // before leaving, and RequestFailed only reports and stays on the form.
            switch (result) {
                case Succeeded:
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_success"), Toast.LENGTH_SHORT).show();
                    deleteImageFile();
                    redirectToOptOutScreen();
                    break;
                case Invalid:
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    NetworkingManager.getInstance(getActivity()).setSessionToken(null);
                    redirectToOptOutScreen();
                    break;
                case RequestFailed:
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // Reached for every event that passes the null checks above; a missing event, action or
        // bundle returns without calling the superclass.
        super.handleBroadcastEvent(event);
    }

    /**
     * Rebuilds the whole form: it removes old rows, reloads the photo from attendee, styles the
     * add-photo button with the event primary colour and a matching text colour, then adds all
     * rows. An exception while adding rows is logged and reported with a toast, and the rows added
     * so far stay.
     */
    private void redirectToLogin() {
        // Clearing first makes repeat calls, such as after each profile fetch, replace rows
        // instead of duplicating them.
        if (sectionLayout != null)
            sectionLayout.removeAllViews();

        // Before onCreateView there is no view tree to fill.
        if (rootView == null) {
            return;
        }
        loadProfileImage();

        addPhotoButton = (Button) rootView.findViewById(R.id.btn_add_photo);
        addPhotoButton.setOnClickListener(this);
        addPhotoButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        addPhotoButton.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor()));
        addPhotoButton.setText(LocalizationManager.getString("edit_profile_add_photo"));

        try {
            redirectToAccessCodeScreen();
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds rows bottom to top, because addSection and addHeader insert at index 0. The resulting
     * order from the top is: personal information header, TITLE, FIRST_NAME, LAST_NAME, COMPANY,
     * POSITION, ABOUT_ME, ABOUT_MY_COMPANY, contact details header, PHONE, EMAIL, the websites
     * row, social networks header, TWITTER, XING, LINKEDIN. The header indices 0, 1 and 2 drive
     * their shading.
     */
    private void redirectToAccessCodeScreen() {
        // Add Important Sections
        addSection(EditProfileSection.LINKEDIN, LocalizationManager.getString("edit_profile_linkedin"), false,
                1, InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.XING, LocalizationManager.getString("edit_profile_xing"), false,
                1, InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.TWITTER, LocalizationManager.getString("edit_profile_twitter"), false,
                1, InputType.TYPE_CLASS_TEXT);
        addHeader(LocalizationManager.getString("edit_profile_social_networks"), 2);

        redirectToAccessCodeScreenWithLink();
        addSection(EditProfileSection.EMAIL, LocalizationManager.getString("edit_profile_email"), false,
                1, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addSection(EditProfileSection.PHONE, LocalizationManager.getString("edit_profile_phone"), false,
                1, InputType.TYPE_CLASS_PHONE);
        addHeader(LocalizationManager.getString("edit_profile_contact_details"), 1);

        // Add more Sections
        addSection(EditProfileSection.ABOUT_MY_COMPANY,
                LocalizationManager.getString("edit_profile_about_my_company"), true,
                3, InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.ABOUT_ME,
                LocalizationManager.getString("edit_profile_about_me"), true,
                3, InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.POSITION, LocalizationManager.getString("edit_profile_position"),
                false, 1,
                InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.COMPANY, LocalizationManager.getString("edit_profile_company"),
                false, 1,
                InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.LAST_NAME,
                LocalizationManager.getString("edit_profile_last_name") + " *", true,
                1, InputType.TYPE_CLASS_TEXT);
        // Passing true for the names and the about fields makes updateCharCounter show the
        // required label or the character counter under them.
        addSection(EditProfileSection.FIRST_NAME,
                LocalizationManager.getString("edit_profile_first_name") + " *", true,
                1, InputType.TYPE_CLASS_TEXT);
        addSection(EditProfileSection.TITLE, LocalizationManager.getString("edit_profile_title"), false,
                1, InputType.TYPE_CLASS_TEXT);

        addHeader(LocalizationManager.getString("edit_profile_personal_information"), 0);
    }

    /**
     * Adds a header view to the layout.</p>
     *
     * @param text    Header text.
     * @param sectionIndex Index of the header.
     */
    private void addHeader(final String text, int sectionIndex) {
        final View headerView = View.inflate(getActivity(), R.layout.nn_edit_profile_header, null);
        final RelativeLayout groupLayout = (RelativeLayout) headerView.findViewById(R.id.layoutGroup);
        final MegTextView groupTitle = (MegTextView) headerView.findViewById(R.id.txt_vw_group_title);
        final ImageView groupSeparator = (ImageView) headerView.findViewById(R.id.img_vw_group_separator);

        // 255 is fully opaque. With header shading enabled, the alpha comes from ColorUtils for
        // this header index and the separator is hidden; otherwise the background stays opaque and
        // the separator shows.
        int opacity = 255;
        if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
            opacity = ColorUtils.getGroupBackgroundAlpha(sectionIndex, 0);
            groupSeparator.setVisibility(View.GONE);
        } else {
            groupSeparator.setVisibility(View.VISIBLE);
        }

        groupLayout.setBackground(ColorUtils.getGroupBackground(opacity));
        groupTitle.setText(text);
        groupTitle.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor()));
        // Inserted at the top, above the rows added just before it, so each header sits over its
        // group.
        sectionLayout.addView(headerView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates one labelled field row, tags the row and its EditText with the section, seeds the
     * text from getSectionValue and inserts the row at the top. allowCurrentProfile only decides
     * whether updateCharCounter runs. Nothing is added when the fragment is detached.
     */
    private void addSection(final EditProfileSection section,
                            String hint,
                            boolean allowCurrentProfile,
                            int numberOfLines,
                            int inputType) {
        if (getActivity() == null) {
            return;
        }

        final View sectionLayout = View.inflate(getActivity(),
                R.layout.nn_edit_profile_section_layout, null);

        // The watcher receives the row, not the EditText, and reads the section from this tag;
        // updateCharCounter reads it as well to choose the label.
        sectionLayout.setTag(section);

        final EditText editTitle = (EditText) sectionLayout.findViewById(R.id.editTitle);

        editTitle.setLines(numberOfLines);
        editTitle.setTag(section);
        // Added before setText below, so loading the stored value already passes through the
        // watcher and sets changed.
        editTitle.addTextChangedListener(new SectionTextWatcher(sectionLayout));
        editTitle.setInputType(inputType);

        final MegTextInputLayout layout = ((MegTextInputLayout) sectionLayout
                .findViewById(R.id.editTitleLayout));
        layout.setHint(hint);

        // This also records the attendee value in sectionValues, so a field the user never touches
        // is still sent by buildAttendee.
        String sectionValue = getSectionValue(section);

        if (!TextUtils.isEmpty(sectionValue)) {
            // Values are rendered as HTML; the watcher then replaces the map entry with the
            // displayed text, which has no tags.
            editTitle.setText(Html.fromHtml(sectionValue));
        }

        if (allowCurrentProfile) {
            // A null value counts as length 0. For example, a 120-character about text shows 380
            // left.
            updateCharCounter(sectionLayout, sectionValue != null ? sectionValue.length() : 0);
        }

        this.sectionLayout.addView(sectionLayout, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the one row that holds three website fields. Unlike in addSection, each watcher gets
     * its EditText, which carries the WEBSITE tag. Each slot is also written into sectionValues
     * directly, so all three keys exist even when a slot is empty. Values come from
     * redirectToEmailAuthentication, which always returns three entries.
     */
    private void redirectToAccessCodeScreenWithLink() {

        final View sectionLayout = View.inflate(getActivity(),
                R.layout.nn_edit_profile_websites_section_layout, null);

        final ArrayList<String> websiteList = redirectToEmailAuthentication();

        final EditText editTitle1 = (EditText) sectionLayout.findViewById(R.id.editTitle1);

        editTitle1.setLines(1);
        editTitle1.setTag(EditProfileSection.WEBSITE1);
        // The watcher is added before setText, so the initial value also passes through it and
        // sets changed.
        editTitle1.addTextChangedListener(new SectionTextWatcher(editTitle1));

        editTitle1.setText(websiteList.get(0));
        editTitle1.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);

        final MegTextInputLayout layout1 = ((MegTextInputLayout) sectionLayout
                .findViewById(R.id.editTitle1Layout));
        layout1.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        if (sectionValues != null) {
            sectionValues.put(EditProfileSection.WEBSITE1, websiteList.get(0));
        }

        final EditText editTitle2 = (EditText) sectionLayout.findViewById(R.id.editTitle2);

        editTitle2.setLines(1);
        editTitle2.setTag(EditProfileSection.WEBSITE2);
        editTitle2.addTextChangedListener(new SectionTextWatcher(editTitle2));

        editTitle2.setText(websiteList.get(1));
        editTitle2.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);

        final MegTextInputLayout layout2 = ((MegTextInputLayout) sectionLayout
                .findViewById(R.id.editTitle2Layout));
        layout2.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        if (sectionValues != null) {
            sectionValues.put(EditProfileSection.WEBSITE2, websiteList.get(1));
        }

        final EditText editTitle3 = (EditText) sectionLayout.findViewById(R.id.editTitle3);

        editTitle3.setLines(1);
        editTitle3.setTag(EditProfileSection.WEBSITE3);
        editTitle3.addTextChangedListener(new SectionTextWatcher(editTitle3));

        editTitle3.setText(websiteList.get(2));
        editTitle3.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);

        final MegTextInputLayout layout3 = ((MegTextInputLayout) sectionLayout
                .findViewById(R.id.editTitle3Layout));
        layout3.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        if (sectionValues != null) {
            sectionValues.put(EditProfileSection.WEBSITE3, websiteList.get(2));
        }
        this.sectionLayout.addView(sectionLayout, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the attendee value for a section and records it in sectionValues. With no attendee,
     * or for a section with no case here such as the websites, the value is "". A getter may
     * return null, which is stored as is and later counts as missing in areNamesMissing.
     */
    private String getSectionValue(final EditProfileSection section) {
        String value = "";

        if (attendee != null) {
            switch (section) {
                case TITLE:
                    value = attendee.getTitle();
                    break;
                case FIRST_NAME:
                    value = attendee.getFirstName();
                    break;
                case LAST_NAME:
                    value = attendee.getLastName();
                    break;
                case FULL_NAME:
                    value = attendee.getFullName();
                    break;
                case COMPANY:
                    value = attendee.getCompany();
                    break;
                case POSITION:
                    value = attendee.getPosition();
                    break;
                case ABOUT_MY_COMPANY:
                    value = attendee.getAboutMyCompany();
                    break;
                case ABOUT_ME:
                    value = attendee.getAboutMe();
                    break;
                case PHONE:
                    value = attendee.getPhone();
                    break;
                case EMAIL:
                    value = attendee.getEmail();
                    break;
                case TWITTER:
                    value = attendee.getTwitter();
                    break;
                case XING:
                    value = attendee.getXing();
                    break;
                case LINKEDIN:
                    value = attendee.getLinkedIn();
                    break;
                case INSTAGRAM:
                    value = attendee.getInstagram();
                    break;
                case YOUTUBE:
                    value = attendee.getYoutube();
                    break;
                default:
                    value = "";
            }
        }
        if (sectionValues != null) {
            sectionValues.put(section, value);
        }
        return value;
    }

    /**
     * Returns exactly three website strings, padded with "" and filled from the attendee list in
     * order; entries beyond the third are ignored. Example: ["x", "y"] gives ["x", "y", ""].
     */
    private ArrayList<String> redirectToEmailAuthentication() {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add(0, "");
        fields.add(1, "");
        fields.add(2, "");

        if (attendee != null) {
            ArrayList<String> webSiteList = attendee.getWebSites();
            if (webSiteList != null) {
                for (int i = 0; i < webSiteList.size() && i < fields.size(); i++) {
                    // Removing and then adding at the same index keeps the list at three items, so
                    // the loop bound on fields.size() stays fixed.
                    fields.remove(i);
                    fields.add(i, webSiteList.get(i));
                }
            }
        }
        return fields;
    }

    /**
     * Keeps sectionValues and the form flags in step with one field. The view it receives must
     * carry an EditProfileSection tag: for ordinary rows that is the row, which also holds the
     * counter TextView, and for website fields it is the EditText itself.
     */
    private class SectionTextWatcher implements TextWatcher {

        private View sectionLayout;

        private SectionTextWatcher(final View sectionLayout) {
            this.sectionLayout = sectionLayout;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the whole current text on every change, keyed by the tag.
            sectionValues.put((EditProfileSection) sectionLayout.getTag(), s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change, including programmatic setText while the form is built, marks the form
            // changed.
            setChanged(true);
            EditProfileSection tag = (EditProfileSection) sectionLayout.getTag();
            // Only the about fields refresh their counter while typing; name rows keep the label
            // set when they were built, and website fields, which have no counter view, never get
            // here.
            if (tag.equals(EditProfileSection.ABOUT_ME) || tag.equals(EditProfileSection.ABOUT_MY_COMPANY)) {
                updateCharCounter(sectionLayout, s.length());
            }
            if (tag.equals(EditProfileSection.FIRST_NAME)) {
                // Tracked while typing so that areNamesMissing blocks both action items as soon as
                // a name is cleared.
                firstNameEmpty = (s.length() == 0);
            }
            if (tag.equals(EditProfileSection.LAST_NAME)) {
                lastNameEmpty = (s.length() == 0);
            }
        }
    }

    /**
     * Sets the label under a row from its tag and hides it for all other sections. About fields
     * show the characters left out of 500; for example, 120 characters gives "380 " followed by
     * the localized characters_left text. Name fields show an asterisk with the required-field
     * text. The row layout must contain txtEditCharsLeft.
     */
    private void updateCharCounter(View layout, int currentLength) {
        final TextView charsLeft = (TextView) layout.findViewById(R.id.txtEditCharsLeft);

        charsLeft.setVisibility(View.GONE);
        switch ((EditProfileSection) layout.getTag()) {
            case ABOUT_MY_COMPANY:
            case ABOUT_ME:
                charsLeft.setVisibility(View.VISIBLE);
                charsLeft.setText((500 - currentLength) + " " + LocalizationManager.getString("characters_left"));
                break;
            case FIRST_NAME:
            case LAST_NAME:
                charsLeft.setVisibility(View.VISIBLE);
                charsLeft.setText("* " + LocalizationManager.getString("edit_profile_field_required"));
                break;
        }
    }

    /**
     * Leaving always goes through finishing the action mode, so the navigation in
     * onDestroyActionMode runs; when the mode is already gone nothing happens.
     */
    private void redirectToOptOutScreen() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void retryAccessCodeAuthentication() {
        if (rootView != null) {
            hideKeyBoard(rootView.getWindowToken());
        }

        if (getActivity() == null) {
            return;
        }

        DrawerLayout drawerView = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        drawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Popped before deciding, so getLastFragmentFromStack below sees the screen that was under
        // this one.
        FragmentUtils.removeLastFragmentFromStack(getActivity());

        if (CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled()) {
            if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
                NetworkingFragmentUtils.openAvailabilityScreen(getActivity(), meglink);
                return;
            }
        }

        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("MEGLINK_BUNDLE", meglink);
            bundle.putParcelable("REDIRECT_MEGLINK", meglink);
            FragmentLauncher.handleMeglink(getActivity(), bundle);
        } else {
            Fragment previousFragment = FragmentUtils.getLastFragmentFromStack(getActivity());

            if (!(previousFragment instanceof DetailViewFragment
                    && ((DetailViewFragment) previousFragment).getAttendee() != null)) {
                NetworkingFragmentUtils.openMyProfileScreen(getActivity());
            }
        }
    }

    /**
     * Save step. Online, it sends the buildAttendee result together with imageFile and the
     * imageChanged flag through the inherited sendAttendeeDetailsUpdateToServer. Offline, it shows
     * a toast and a dialog whose OK leaves the screen, so the edits are not kept.
     */
    private void getDefaultCredentialsErrorMessage() {
        if (online) {
            sendAttendeeDetailsUpdateToServer(buildAttendee(), getImageFile(), isImageChanged(), false);
        } else {
            Toast.makeText(getActivity(), LocalizationManager.getString("attendee_update_failed"),
                    Toast.LENGTH_SHORT).show();
            showNoInternetConnectionDialog();
        }
    }

    /**
     * Asks whether to keep unsaved edits: Save runs the same save step as done, and Discard
     * finishes the mode and leaves. The dialog is shown only while the activity is not finishing.
     */
    private void showSaveBeforeExitDialog() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog dialog;
        dialog = new AlertDialog.Builder(getActivity())
                .setMessage(LocalizationManager.getString("save_before_exit"))
                .setPositiveButton(LocalizationManager.getString("save"),
                        (dialog1, which) -> onSaveClicked(dialog1, which))
                .setNegativeButton(LocalizationManager.getString("discard"),
                        (dialog1, which) -> onDiscardClicked(dialog1, which))
                .create();

        if (dialog != null) {
            if (!dialog.isShowing() && !getActivity().isFinishing()) {
                dialog.show();
            }
        }
    }

    private void onDiscardClicked(DialogInterface dialog, int which) {
        redirectToOptOutScreen();
    }

    private void onSaveClicked(DialogInterface dialog, int which) {
        getDefaultCredentialsErrorMessage();
    }

    /**
     * Its OK button finishes the action mode, which leaves the screen.
     */
    public void showNoInternetConnectionDialog() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog dialog;
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.getString("no_internet_connection"))
                .setMessage(LocalizationManager.getString("profile_changes_not_saved"))
                .setPositiveButton(LocalizationManager.getString("ok"),
                        (dialog1, which) -> onOkClicked(dialog1, which))
                .create();

        if (dialog != null) {
            if (!dialog.isShowing() && !getActivity().isFinishing()) {
                dialog.show();
            }
        }
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        redirectToOptOutScreen();
    }

    private boolean isChanged() {
        return changed;
    }

    private void setChanged(boolean changed) {
        this.changed = changed;
    }

    private boolean isImageChanged() {
        return imageChanged;
    }

    /**
     * A name counts as missing when its watcher flag says empty, when it is absent or null in
     * sectionValues, when it is empty, or when it is the text "null" in any letter case, so "NULL"
     * blocks saving.
     */
    private boolean areNamesMissing() {
        String firstName = null;
        if (sectionValues != null && sectionValues.containsKey(EditProfileSection.FIRST_NAME)) {
            firstName = sectionValues.get(EditProfileSection.FIRST_NAME);
        }
        String lastName = null;
        if (sectionValues != null && sectionValues.containsKey(EditProfileSection.LAST_NAME)) {
            lastName = sectionValues.get(EditProfileSection.LAST_NAME);
        }
        return firstNameEmpty || lastNameEmpty || firstName == null ||
                TextUtils.isEmpty(firstName) || firstName.equalsIgnoreCase("null") ||
                lastName == null || TextUtils.isEmpty(lastName) || lastName.equalsIgnoreCase("null");
    }

    /**
     * Builds a new Attendee from sectionValues plus the identity, URL, visibility and tag fields
     * of attendee, which must be non-null. Fields absent from the map stay null, and the
     * name-empty flags are refreshed along the way. It returns null only when the map is null.
     */
    private Attendee buildAttendee() {

        if (sectionValues == null) {
            return null;
        }

        // A TreeSet of enum keys sorts by declaration order, so FIRST_NAME comes before LAST_NAME
        // and the website slots are added as 1, 2, 3.
        final Set<EditProfileSection> keys = new TreeSet<>(sectionValues.keySet());

        String firstName = null;
        String lastName = null;
        String fullName = null;
        String company = null;
        String position = null;
        String phone = null;
        String email = null;
        String aboutMe = null;
        String aboutMyCompany = null;
        String title = null;
        String linkedIn = null;
        String xing = null;
        String twitter = null;
        String youtube = null;
        String instagram = null;
        ArrayList<String> webSites = new ArrayList<>();

        for (final EditProfileSection section : keys) {
            switch (section) {
                case TITLE:
                    title = sectionValues.get(EditProfileSection.TITLE);
                    break;
                case FIRST_NAME:
                    firstName = sectionValues.get(EditProfileSection.FIRST_NAME);
                    firstNameEmpty = TextUtils.isEmpty(firstName);
                    break;
                case LAST_NAME:
                    lastName = sectionValues.get(EditProfileSection.LAST_NAME);
                    lastNameEmpty = TextUtils.isEmpty(lastName);
                    break;
                case COMPANY:
                    company = sectionValues.get(EditProfileSection.COMPANY);
                    break;
                case POSITION:
                    position = sectionValues.get(EditProfileSection.POSITION);
                    break;
                case ABOUT_MY_COMPANY:
                    aboutMyCompany = sectionValues.get(EditProfileSection.ABOUT_MY_COMPANY);
                    break;
                case ABOUT_ME:
                    aboutMe = sectionValues.get(EditProfileSection.ABOUT_ME);
                    break;
                case PHONE:
                    phone = sectionValues.get(EditProfileSection.PHONE);
                    break;
                case EMAIL:
                    email = sectionValues.get(EditProfileSection.EMAIL);
                    break;
                case TWITTER:
                    twitter = sectionValues.get(EditProfileSection.TWITTER);
                    break;
                case XING:
                    xing = sectionValues.get(EditProfileSection.XING);
                    break;
                case LINKEDIN:
                    linkedIn = sectionValues.get(EditProfileSection.LINKEDIN);
                    break;
                case INSTAGRAM:
                    instagram = sectionValues.get(EditProfileSection.INSTAGRAM);
                    break;
                case YOUTUBE:
                    youtube = sectionValues.get(EditProfileSection.YOUTUBE);
                    break;
                case WEBSITE1:
                case WEBSITE2:
                case WEBSITE3:
                    // Every website key adds an entry, empty ones included, so once the websites
                    // row exists the list has three items.
                    webSites.add(sectionValues.get(section));
                    break;
            }
            // Checked on each pass and set once both names are known; for example, "Jo" and "Lee"
            // give "Jo Lee". If either name is absent, fullName stays null.
            if (firstName != null && lastName != null) {
                fullName = firstName.concat(" ").concat(lastName);
            }
        }

        // The image URLs come from attendee, which the delete choice sets to null, so a removed
        // photo is sent as null URLs.
        return new Attendee(attendee.getUuid(),
                title,
                fullName,
                firstName,
                lastName,
                company,
                position,
                attendee.getUrl(),
                attendee.getTableImageUrl(),
                attendee.getEtag(),
                attendee.isOptedOut(),
                attendee.isHidden(),
                attendee.getImageUrl(),
                attendee.getDetailImageUrl(),
                aboutMe,
                aboutMyCompany,
                phone,
                email,
                webSites,
                twitter,
                xing,
                linkedIn,
                instagram,
                youtube,
                attendee.getTags());
    }

    private void startFetch() {

        // Called from onCreate, so the toast appears while the screen opens.
        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_fetching"), Toast.LENGTH_SHORT).show();
        requestProfile(true);
    }

    /**
     * Sends a MeRequest through the inherited Volley queue, and nothing is sent when the queue is
     * null. The refresh flag goes both to the request and to the callbacks, which update the form
     * only when it is true.
     */
    private void requestProfile(final boolean refresh) {
        MeRequest request = MeRequest.newRequest(getActivity(), refresh,
                jsonResponse -> onProfileResponse(refresh, jsonResponse),
                error -> onProfileError(refresh, error));
        if (getVolleyNetworkQueue() != null) {
            getVolleyNetworkQueue().sendJSONRequest(request);
        }
    }

    private void onProfileResponse(boolean refresh, JSONObject jsonResponse) {
        // Superclass handling runs first; the form then reads the logged-in attendee back from
        // NetworkingManager instead of parsing the JSON here.
        super.onResponse(jsonResponse);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!refresh) {
            return;
        }
        attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        // A null attendee leaves the previous form in place. After a rebuild the flags are reset,
        // because setText fired every watcher.
        if (attendee != null) {
            redirectToLogin();
            setChanged(false);
            firstNameEmpty = false;
            lastNameEmpty = false;
        }
    }

    private void onProfileError(boolean refresh, VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!refresh) {
            return;
        }
        // The toast is shown only on the main thread and with an attached activity.
        if (getActivity() == null || !MainUtils.inMainThread()) {
            return;
        }
        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_fetch_failed"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();
        // Only exact Online or Offline states change the banner and the online flag; any other
        // state leaves both as they were.
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);
            online = true;
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            online = false;
        }
    }

    /**
     * Loads the user's profile image.</p>
     */
    private void loadProfileImage() {
        profileImage = (ImageView) rootView.findViewById(R.id.image);
        profileImage.setVisibility(View.VISIBLE);

        String profileImageUrl = null;
        String initials = null;
        // Without an attendee, the image helper gets a null URL and null initials.
        if (attendee != null) {
            profileImageUrl = attendee.getDetailImageUrl();
            initials = attendee.getInitials();
        }
        NetworkingUtils.setupItemImageUrlWithPlaceHolder(getActivity(), profileImage, initials,
                profileImageUrl, 42);
    }

    /**
     * Decodes the image behind a gallery URI, used when cropping cannot start. URIs whose text
     * contains "com.google" are read through a file descriptor at full size. Others are resolved
     * to a file path through the MediaStore DATA column and decoded with down-sampling. Returns
     * null when any step yields nothing or throws.
     */
    private Bitmap getBitmapFromIntent(Intent data) {

        Bitmap bitmap = null;
        Uri imageURI = data.getData();

        if (imageURI == null) {
            return null;
        }

        if (imageURI.toString().contains("com.google")) {
            ParcelFileDescriptor parcelFileDescriptor;
            try {
                // Load the bitmap from the photo URI.
                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageURI, "r");

                if (parcelFileDescriptor == null) {
                    return null;
                }

                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                if (fileDescriptor == null) {
                    return null;
                }

                bitmap = BitmapFactoryInstrumentation.decodeFileDescriptor(fileDescriptor);

                parcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(imageURI, filePath, null, null, null);

            if (cursor == null) {
                return null;
            }

            // An empty cursor has no row to read, so it is closed and null is returned.
            boolean moveToFirst = cursor.moveToFirst();

            if (!moveToFirst) {
                cursor.close();
                return null;
            }
            int columnIndex = cursor.getColumnIndex(filePath[0]);
            String imageFilePath = cursor.getString(columnIndex);

            cursor.close();
            bitmap = decodeBitmapFromPath(imageFilePath);
        }
        return bitmap;
    }


    /**
     * Two-pass decode. With inJustDecodeBounds the first pass reads only the image size; the
     * second decodes at a sample size chosen from the current size of profileImage, which must
     * already be laid out. Example: a 4000x3000 image for a 400x400 view gives min(10, 7) = 7, and
     * the decoder rounds this down to a power of two, so it decodes at 4 to about 1000x750.
     */
    private Bitmap decodeBitmapFromPath(String filePath) {
        final int reqWidth = profileImage.getWidth();
        final int reqHeight = profileImage.getHeight();
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        final int inSampleSize = Math.min(width / reqWidth, height / reqHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;

        return BitmapFactoryInstrumentation.decodeFile(filePath, options);
    }

    private void setProfileImage(final Bitmap bitmap) {
        // The old background and bitmap are cleared before the helper draws; after the delete
        // choice the bitmap passed on is null, together with the initials.
        profileImage.setBackground(null);
        profileImage.setImageBitmap(null);
        NetworkingUtils.setupItemImageBitmapWithPlaceHolder(getActivity(), bitmap, profileImage, attendee.getInitials(), 42);
    }

    private void showImagePicker() {

        // The list positions 0, 1 and 2 are handled in onImagePickerItemClicked as take photo,
        // gallery and delete.
        String[] titles = {LocalizationManager.getString("edit_profile_take_photo"),
                LocalizationManager.getString("edit_profile_gallery"),
                LocalizationManager.getString("edit_profile_delete")};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(LocalizationManager.getString("image_picker_choose"))
                .setNegativeButton(LocalizationManager.getString("cancel"),
                        (dialog, which) -> onPickerCancelled(dialog, which))
                .setItems(titles, (dialog, which) -> onImagePickerItemClicked(dialog, which));

        builder.show();
    }

    private static void onPickerCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Choices 0 and 1 recreate imageFile first, because a delete sets it to null. Choice 0
     * launches the camera only when permission is already granted; the 987 branch of
     * onRequestPermissionsResult repeats the launch after a grant. Choice 2 removes the photo
     * locally by dropping the file, setting imageChanged and clearing all three attendee image
     * URLs, so buildAttendee sends none.
     */
    private void onImagePickerItemClicked(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                createImageFile();
                if (!AndroidPermissionsUtils.isCameraPermissionGranted(getActivity(), this)) {
                    break;
                }
                try
                {
                    final Uri uri = FileUtils.getUriFromFile(getActivity(), getImageFile());
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    camera.putExtra("return-data", true);
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(camera, 4321);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                createImageFile();
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The pick result arrives as 54321 in onActivityResult.
                startActivityForResult(intent, 54321);
                break;
            case 2:
                setImageFile(null);
                setProfileImage(null);
                imageChanged = true;
                attendee.setImageUrl(null);
                attendee.setDetailImageUrl(null);
                attendee.setTableImageUrl(null);
                break;
        }
    }

    /**
     * Called after a successful update; does nothing when there is no file.
     */
    private void deleteImageFile() {
        if (imageFile == null) {
            return;
        }
        if (!imageFile.exists()) {
            return;
        }

        imageFile.delete();
    }

    private void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    private File getImageFile() {
        return imageFile;
    }

    /**
     * Points imageFile at the fixed file in the event assets directory and creates the file when
     * it is absent. Returns false if creation fails or throws; once the path is built, imageFile
     * stays set even when creating the file fails.
     */
    private boolean createImageFile() {
        boolean output = true;
        try {
            setImageFile(new File(StorageUtils.getInstance().getEventAssetsStoragePath(),
                    EDIT_PROFILE_IMAGE_FILENAME));
            if (!imageFile.exists()) {
                if (!imageFile.createNewFile()) {
                    output = false;
                }
            }
        } catch (Exception e) {
            output = false;
        }
        return output;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 over imageFile and inserts a copy into the
     * MediaStore image collection. Any failure, including on flush or close, sets imageFile to
     * null, so the update then gets no file.
     */
    private void saveBitmap(Bitmap bitmap) {
        final File image = getImageFile();
        if (image == null) {
            return;
        }
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                    image.getAbsolutePath(), image.getName(), image.getName());
        } catch (Exception e) {
            e.printStackTrace();
            setImageFile(null);
        } finally {
            try {
                if (fOut != null) {
                    fOut.flush();
                    fOut.close();
                }
            } catch (IOException e) {
                setImageFile(null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the crop action with request code 321. With an intent it crops the picked URI, and
     * with null it crops imageFile, where the camera wrote its capture. It asks for a square
     * 150x150 JPEG written to the cache crop file and also returned as data. If launching throws,
     * for example because no activity handles the action, it shows a toast and returns false so
     * the caller falls back to the uncropped image.
     */
    private boolean startCrop(final Intent data) {

        try {
            Uri imageURI = (data != null) ? data.getData() : null;

            Uri cropOutputUri = getCropOutputUri();

            Intent takeCropPictureIntent = new Intent("com.android.camera.action.CROP");

            takeCropPictureIntent.setType("image/*");
            takeCropPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeCropPictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (data != null) {
                takeCropPictureIntent.setDataAndType(imageURI, "image/*");
            } else {
                takeCropPictureIntent.setData(FileUtils.getUriFromFile(getActivity(), getImageFile()));
            }

            takeCropPictureIntent.putExtra("crop", true);
            takeCropPictureIntent.putExtra("aspectX", 1);
            takeCropPictureIntent.putExtra("aspectY", 1);
            takeCropPictureIntent.putExtra("outputX", 150);
            takeCropPictureIntent.putExtra("outputY", 150);
            takeCropPictureIntent.putExtra("return-data", true);
            takeCropPictureIntent.putExtra("scale", true);
            takeCropPictureIntent.putExtra("scaleUpIfNeeded", true);
            takeCropPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
            takeCropPictureIntent.putExtra("outputFormat", "JPG");

            List<ResolveInfo> itemsList = getActivity().getPackageManager().queryIntentActivities(takeCropPictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each matching crop activity gets read and write access to the output URI so it can
            // write the result there.
            for (ResolveInfo resolveInfo : itemsList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, cropOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(takeCropPictureIntent, 321);
            return true;
        } catch (Exception anfe) {
            anfe.printStackTrace();
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_crop_not_supported"), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Scales the longer side to 512 pixels and keeps the aspect ratio, enlarging small images too.
     * Examples: 2000x1500 gives 512x384; 1000x3000 gives 170x512, because 512 times 0.333
     * truncates to 170; a 150x150 crop gives 512x512. Filtering is off in createScaledBitmap.
     */
    public Bitmap resizeImage(Bitmap bitmap) {
        final int maxSize = 512;
        int outWidth;
        int outHeight;
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
        if (inWidth > inHeight) {
            outWidth = maxSize;
            outHeight = (int) (maxSize * ((float) inHeight / inWidth));
        } else if (inHeight > inWidth) {
            outHeight = maxSize;
            outWidth = (int) (maxSize * ((float) inWidth / inHeight));
        } else {
            outHeight = maxSize;
            outWidth = maxSize;
        }
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false);
    }

    /**
     * The crop output is crop.jpg in the app cache directory, exposed as a URI through FileUtils
     * and registered for deletion when the VM exits normally.
     */
    private Uri getCropOutputUri() {
        File file = new File(getActivity().getCacheDir() + File.separator + "crop.jpg");
        file.deleteOnExit();
        return FileUtils.getUriFromFile(getActivity(), file);
    }
}
