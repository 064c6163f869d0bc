/*
 * Lets the logged-in attendee pick one of five built-in header backgrounds and save the choice to
 * the server, inside a contextual action mode whose done and cancel items drive the screen.
 * Creation fetches the attendee once. The view is built once and reused, and each successful fetch
 * rebuilds the list adapter while keeping the current selection. Done checks the selection and
 * connectivity and sends the update; an ATTENDEE_DETAILS_UPDATE_FINISHED broadcast then reports
 * the result and, on success or an invalid session, finishes the action mode. However the action
 * mode ends, this fragment is removed from the stack and may follow a meglink redirect.
 */
package com.sollezo.nativenetworking.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EditProfileHeaderBackgroundFragment extends NetworkingBaseFragment implements ActionMode.Callback, View.OnClickListener {

    /**
     * Kept across view recreation so the same inflated tree is returned again; onCreateView
     * detaches it from any earlier parent first.
     */
    View rootView;
    /**
     * Cleared in onDestroyActionMode, so finishActionMode does nothing once the mode has ended.
     */
    private ActionMode actionMode;
    // Set once the screen is leaving: a view rebuilt by that exit's pop starts no new action mode.
    private boolean leaving;
    ProgressBar progressBar;

    private LinearLayout notConnectedLayout;

    /**
     * Read by canSaveChanges. It is false until the first onResume and is then set from the
     * network state there and on each Online or Offline change.
     */
    private boolean isOnline;

    /**
     * Replaced on each setupRecyclerView run; the tap handler reads this field when a tap happens,
     * so it reaches the newest adapter.
     */
    private ProfileImageAdapter adapter;
    private RecyclerView recyclerView;

    private Meglink meglink;
    /**
     * Used as the selection only when no earlier adapter held one.
     */
    private ProfileImage preSelectedProfileImage;

    public void setPreSelectedProfileImage(ProfileImage preSelectedProfileImage) {
        this.preSelectedProfileImage = preSelectedProfileImage;
    }

    /**
     * The same list object is handed to every adapter, so loadProfileImages refills it in place
     * rather than replacing it.
     */
    private List<ProfileImage> profileImages = new ArrayList<>();

    /**
     * Captures the attendee known at creation and the optional redirect meglink. No arguments
     * bundle is used, so these fields are set only through this factory.
     */
    public static EditProfileHeaderBackgroundFragment newInstance(Context packageContext, Meglink meglink) {
        EditProfileHeaderBackgroundFragment fragment = new EditProfileHeaderBackgroundFragment();

        fragment.attendee = NetworkingManager.getInstance(packageContext).getLoggedAttendee();
        fragment.meglink = meglink;

        return fragment;
    }

    /**
     * Each entry pairs a name, later written as the attendee's header background name, with its
     * bundled drawable.
     */
    private void loadProfileImages() {
        // refill the list the adapter already holds
        profileImages.clear();
        profileImages.add(new ProfileImage("profile_header_background_1", R.drawable.profile_header_background_1));
        profileImages.add(new ProfileImage("profile_header_background_2", R.drawable.profile_header_background_2));
        profileImages.add(new ProfileImage("profile_header_background_3", R.drawable.profile_header_background_3));
        profileImages.add(new ProfileImage("profile_header_background_4", R.drawable.profile_header_background_4));
        profileImages.add(new ProfileImage("profile_header_background_5", R.drawable.profile_header_background_5));
    }

    Attendee attendee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetch starts before any view exists, so progressBar can still be null when a
        // callback arrives; the callbacks check for that.
        startFetch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so a reused tree must be removed from its old container
        // before the framework attaches it again.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.profile_header_background_layout, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        if (!leaving) {
            // Each new view starts a fresh action mode with this fragment as its callback.
            actionMode = getActivity().startActionMode(this);
        }

        // onResume and handledNetworkStateChange use this layout without a null check, so it must
        // be found here first.
        notConnectedLayout = rootView.findViewById(R.id.layout_not_connected);

        TextView notConnectedTextView = notConnectedLayout.findViewById(R.id.txt_not_connected);
        notConnectedTextView.setText(LocalizationManager.getString("no_internet_connection"));

        progressBar = rootView.findViewById(R.id.progress_bar);

        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        hideNavigationUI();

        setMarginsToFragmentContainer(false);

        // Any state other than Offline counts as online here, while handledNetworkStateChange
        // reacts only to Online and Offline.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            isOnline = false;
        } else {
            notConnectedLayout.setVisibility(View.GONE);
            isOnline = true;
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_photo: {
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        // Returning true still lets the mode start, just with an empty menu.
        if (getActivity() == null) {
            return true;
        }

        getActivity().getMenuInflater().inflate(R.menu.edit_profile_menu, menu);

        if (menu == null) {
            return true;
        }

        Drawable closeDrawable = menu.findItem(R.id.done).getIcon();
        // SRC_IN keeps the icon's shape and replaces its colour with white.
        closeDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        Drawable cancelDrawable = menu.findItem(R.id.cancel).getIcon();
        cancelDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.cancel) {
            // Ending the mode leads to onDestroyActionMode and so to leaving the screen.
            finishActionMode();
        }

        if (menuItem.getItemId() == R.id.done) {
            // A true result keeps the mode open while the update is in flight;
            // handleBroadcastEvent finishes it later. A false result (no adapter, no selection or
            // offline) ends the mode and leaves the screen, as cancel does.
            if (!canSaveChanges()) finishActionMode();
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Cleared first so nothing later tries to finish a mode that has already ended.
        this.actionMode = null;

        // Every way the mode ends comes here: cancel, done, the result broadcast, the offline
        // dialog and the system close control.
        handleExit();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {

        // Hidden for every event, before the null checks.
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        if (event == null)
            return;

        BroadcastEvent.BroadcastEventAction broadcastEventAction = event.getBroadcastEventAction();

        if (broadcastEventAction == null)
            return;

        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {

            dismissProgressDialog();

            // The attendee is fetched again whatever the result; its response rebuilds the list
            // and keeps the selection.
            requestAttendee(true);

            Bundle extras = event.getBundle();

            if (extras == null)
                return;

            NetworkingConstants.NetworkResult networkResult = (NetworkingConstants.NetworkResult) extras.getSerializable("BROADCAST_PARAM");

            // Succeeded and Invalid end the mode and so the screen, and Invalid also clears the
            // session token. RequestFailed only shows a message, so the user can press done again.
            // Other values do nothing.
            switch (networkResult) {
                case Succeeded: {
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_success"), Toast.LENGTH_SHORT).show();
                    finishActionMode();
                    break;
                }
                case Invalid: {
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    NetworkingManager.getInstance(getActivity()).setSessionToken(null);
                    finishActionMode();
                    break;
                }
                case RequestFailed: {
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }

        // Runs for every event, including the one handled above.
        super.handleBroadcastEvent(event);
    }

    @Override
    public void updateFragment() {
    }

    /**
     * This runs from onCreateView and again after each successful fetch. The touch listener is
     * added once per list view; each run creates a new adapter and keeps the current selection.
     */
    private void setupRecyclerView() {

        RecyclerView listView = rootView.findViewById(R.id.profile_header_recycler_view);
        // When rootView is reused, the lookup returns the stored RecyclerView. This test is then
        // false, so a second listener is not stacked, which would run each tap twice.
        if (listView != recyclerView) {
        recyclerView = listView;

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                if (profileImages == null)
                    return;

                // -1 is reported for a child that is no longer bound to the adapter;
                // profileImages.get(-1) would throw.
                if (position == -1)
                    return;

                ProfileImage image = profileImages.get(position);
                adapter.setSelectedImage(image);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        }

        // Read before the adapter is replaced; on the first run there is no adapter, so this is
        // null.
        ProfileImage previousSelection = adapter != null ? adapter.getSelectedImage() : null;

        adapter = new ProfileImageAdapter(getActivity(), profileImages);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Filled after setAdapter. Because the adapter holds this same list, the notify below
        // shows all five rows. Clearing inside loadProfileImages keeps repeated runs from growing
        // the list to 10, 15 and so on.
        loadProfileImages();

        // A choice the user has already made survives a refetch, and the preset applies only when
        // nothing was chosen. Example: the preset is background_2 and the user taps background_4;
        // when the fetch completes, background_4 stays selected.
        if (previousSelection != null) {
            adapter.setSelectedImage(previousSelection);
        } else if (preSelectedProfileImage != null) {
            adapter.setSelectedImage(preSelectedProfileImage);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when no mode is active; otherwise the finish triggers onDestroyActionMode and
     * so handleExit.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void handleExit() {

        // When detached it returns early: leaving stays false and nothing is popped.
        if (getActivity() == null)
            return;

        leaving = true;
        FragmentUtils.removeLastFragmentFromStack(getActivity());

        // Only a meglink with a non-empty link is followed. It is passed under both keys, after
        // this screen is removed from the stack.
        if (meglink != null && !TextUtils.isEmpty(meglink.getLink())) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("MEGLINK_BUNDLE", meglink);
            bundle.putParcelable("REDIRECT_MEGLINK", meglink);
            FragmentLauncher.handleMeglink(getActivity(), bundle);
        }
    }

    private void startFetch() {
        // Shown from onCreate, so the message appears before the view exists.
        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_fetching"), Toast.LENGTH_SHORT).show();
        requestAttendee(true);
    }

    /**
     * The flag is passed to MeRequest and captured for both callbacks, where it also gates the
     * list rebuild and the error toast. Nothing is sent, and no callback runs, when the network
     * queue is unavailable.
     */
    private void requestAttendee(boolean showFetchErrors) {

        final boolean showError = showFetchErrors;
        MeRequest getMeRequest = MeRequest.newRequest(getActivity(),
                showFetchErrors,
                response -> onMeResponse(showError, response),
                error -> onMeError(showError, error));

        if (getVolleyNetworkQueue() != null) {
            getVolleyNetworkQueue().sendJSONRequest(getMeRequest);
        }
    }

    private void onMeResponse(boolean showError, JSONObject response) {
        // The base handler runs first for every response.
        super.onResponse(response);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // With the flag false, only the progress bar is hidden. Otherwise the logged attendee is
        // read again and, if present, the list is rebuilt with the selection kept.
        if (!showError) return;

        attendee = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        if (attendee != null)
            setupRecyclerView();
    }

    private void onMeError(boolean showError, VolleyError error) {
        super.onErrorResponse(error);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (!showError) return;

        if (getActivity() == null) return;

        // A callback off the main thread shows no toast.
        if (MainUtils.inMainThread()) {
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handledNetworkStateChange() {

        super.handledNetworkStateChange();

        // States other than Online and Offline leave the banner and isOnline unchanged.
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();

        if (networkState == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);
            isOnline = true;
        } else if (networkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
            isOnline = false;
        }
    }

    /**
     * Shown from canSaveChanges when offline. OK ends the action mode and with it the screen. It
     * is not shown while the activity is finishing.
     */
    public void showNoInternetConnectionDialog() {

        if (getActivity() == null)
            return;

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.getString("no_internet_connection"))
                .setMessage(LocalizationManager.getString("profile_changes_not_saved"))
                .setPositiveButton(LocalizationManager.getString("ok"), this::onDialogPositiveClicked)
                .create();

        if (dialog != null && !dialog.isShowing())
            if (!getActivity().isFinishing())
                dialog.show();
    }

    private void onDialogPositiveClicked(DialogInterface dialog, int i) {
        finishActionMode();
    }

    /**
     * Order matters: a missing adapter or selection returns false before the offline check, so the
     * offline toast and dialog appear only when an image is chosen. It returns true only after the
     * update is handed to sendAttendeeDetailsUpdateToServer.
     */
    private boolean canSaveChanges() {
        if (adapter == null)
            return false;

        ProfileImage image = adapter.getSelectedImage();
        if (image == null)
            return false;

        if (!isOnline) {
            Toast.makeText(getActivity(), LocalizationManager.getString("attendee_update_failed"), Toast.LENGTH_SHORT).show();
            showNoInternetConnectionDialog();
            return false;
        }

        if (profileImages == null) return false;

        // Writes into the attendee returned now, not into the attendee field captured at creation.
        Attendee attendeeToChange = NetworkingManager.getInstance(getActivity()).getLoggedAttendee();
        attendeeToChange.setHeaderBackgroundName(image.getName());
        sendAttendeeDetailsUpdateToServer(attendeeToChange, null, false, false);

        return true;
    }

    /**
     * Turns raw touches over the list into per-item tap and long-press callbacks by watching
     * events in onInterceptTouchEvent without ever claiming them.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event that ends a single tap, which is when onClick fires.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long-pressed row is found from where the press happened; a press over
                    // empty space reports nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {

            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());

            // The detector is fed only while a child is under the touch, so touches over empty
            // space never reach it. The reported position can be -1, which the fragment's handler
            // ignores.
            if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(childView, recyclerView.getChildPosition(childView));
            }

            // Returning false leaves the gesture to the RecyclerView, so scrolling still works and
            // onTouchEvent below is never called for this listener.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        public interface ClickListener {
            void onClick(View view, int position);

            void onLongClick(View view, int position);
        }
    }
}
