package com.sollezo.inbox;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The inbox: push, beacon and session reminder messages, conversations and meetings of the current
 * event, newest first, from the user database (MessageManager / MessageQueries). A link naming one
 * kind ("meglink://inbox/push", ".../beacons", ".../reminders", ".../conversations",
 * ".../meetings") lists only that kind. A tap opens the entry and marks it read, which lowers the
 * inbox badge of the menu. A long press, or the edit button, starts the edit mode, where taps
 * select rows and the delete action removes them. Pulling down, and every resume, downloads the
 * push messages sent while the app was away (SyncMessagesManager). The list follows every change
 * of the messages table through the user database's inbox observer.
 */
public class InboxFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback {

    /**
     * All rows come from one query, so the adapter holds them as one group.
     */
    private static final int MESSAGES_MODEL_POSITION = 0;

    /**
     * Row layouts: inbox_generic_list_item (messages), inbox_message_list_item (conversations) and
     * inbox_meeting_list_item (meetings).
     */
    private static final int VIEW_TYPE_COUNT = 3;

    private InboxAdapter adapter;
    private ListView listView;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private ActionMode actionMode;

    /**
     * GenericMessage.TYPE_* of the kind the link names, or NO_TYPE for the whole inbox.
     */
    private int messageType = GenericMessage.NO_TYPE;

    private final ContentObserver inboxObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Rows must keep their positions while some are selected; the list is reloaded when
            // the edit mode ends.
            if (!isInEditMode()) {
                reloadMessages();
            }
        }
    };

    public static InboxFragment newInstance(Meglink meglink) {
        InboxFragment fragment = new InboxFragment();
        fragment.setMeglink(meglink);

        Bundle args = new Bundle();
        if (meglink != null) {
            args.putString(BUNDLE_MEGLINK, meglink.getLink());
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            messageType = MessageManager.parseMeglinkToInboxMessageType(getArguments().getString(BUNDLE_MEGLINK));
        }

        adapter = new InboxAdapter(getActivity(), VIEW_TYPE_COUNT);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inbox_fragment, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2, R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = rootView.findViewById(R.id.lstVwMessages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        setListView(listView);

        TextView emptyTextView = rootView.findViewById(R.id.txtVwNoMessages);
        String emptyText = getEmptyListText();
        emptyTextView.setText(TextUtils.isEmpty(emptyText) ? LocalizationManager.getString("no_messages") : emptyText);
        listView.setEmptyView(emptyTextView);

        return rootView;
    }

    @Override
    public void onResume() {
        if (TextUtils.isEmpty(getTitle())) {
            setTitle(LocalizationManager.getString("menu_section_general_inbox"));
        }
        super.onResume();

        UserDatabaseHelper.getInstance(getActivity()).registerContentObserver(UserDatabaseHelper.INBOX_OBSERVER, inboxObserver);
        if (!isInEditMode()) {
            reloadMessages();
        }

        syncMessages(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        UserDatabaseHelper.getInstance(getActivity()).unregisterContentObserver(UserDatabaseHelper.INBOX_OBSERVER, inboxObserver);
        setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setAcceptEvents();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent event) {
        super.handleBroadcastEvent(event);

        if (event == null || event.getBroadcastEventAction() == null) {
            return;
        }

        switch (event.getBroadcastEventAction()) {
            case SYNC_MESSAGES_FINISHED:
                setRefreshing(false);
                if (!isInEditMode()) {
                    reloadMessages();
                }
                break;
            case NETWORKING_MESSAGE_RECEIVED:
            case NETWORKING_MEETING_RECEIVED:
                if (!isInEditMode()) {
                    reloadMessages();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        syncMessages(true);
    }

    /* LIST */

    /**
     * Reads the inbox again (deleted push messages stay hidden) and shows it.
     */
    private void reloadMessages() {
        if (getActivity() == null || adapter == null) {
            return;
        }

        Cursor cursor = MessageQueries.getInstance(getActivity()).getInboxMessagesCursor(null, messageType, true);
        // messageCursorToItems closes the cursor.
        List<Inboxable> items = MessageManager.getInstance(getActivity()).messageCursorToItems(cursor, messageType);
        adapter.replaceItems(MESSAGES_MODEL_POSITION, items);
        MessageManager.getInstance(getActivity()).setMessagesModified(false);

        MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(adapter));
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Starts the push history download. The indicator turns when the download started and stops on
     * SYNC_MESSAGES_FINISHED; offline or without push nothing starts.
     */
    private void syncMessages(boolean force) {
        if (getActivity() == null) {
            return;
        }
        boolean started = SyncMessagesManager.getInstance(getActivity()).syncPushMessages(force);
        setRefreshing(started && force);
    }

    private void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isInEditMode()) {
            adapter.toggleSelection(position);
            updateActionModeTitle();
            return;
        }

        Inboxable item = adapter.getItem(position);
        if (item != null) {
            openItem(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.getItem(position) == null) {
            return false;
        }
        if (!isInEditMode()) {
            startEditMode();
        }
        if (isInEditMode()) {
            adapter.toggleSelection(position);
            updateActionModeTitle();
        }
        return true;
    }

    /**
     * Conversations open the chat with the remote attendee (which marks it read), meetings their
     * detail view, messages their link: the message detail, or the session of a reminder.
     */
    private void openItem(Inboxable item) {
        if (getActivity() == null) {
            return;
        }

        if (item.getType() == GenericMessage.TYPE_CONVERSATION && item instanceof NetworkingMessage) {
            NetworkingFragmentUtils.openConversationScreen(getActivity(), ((NetworkingMessage) item).getRemoteAttendee(), isShowSubFragment());

        } else if (item.getType() == GenericMessage.TYPE_MEETING && item instanceof NetworkingMessage) {
            String meetingUuid = ((NetworkingMessage) item).getMeetingUuid();
            if (TextUtils.isEmpty(meetingUuid)) {
                return;
            }
            if (!item.isRead()) {
                MeetingQueries.getInstance(getActivity()).markMeetingAsRead(meetingUuid);
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
            }
            NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid, isShowSubFragment());

        } else if (item instanceof Message) {
            Message message = (Message) item;
            if (!message.isRead()) {
                MessageManager.getInstance(getActivity()).markMessageAsRead(message.getUuid());
            }

            String link = message.getCellMeglink();
            if (TextUtils.isEmpty(link)) {
                return;
            }
            Meglink meglink = new Meglink(link);
            // Opens beside the list in two-pane mode, as the other lists do.
            meglink.setShowAsFullScreen(!isShowSubFragment());
            FragmentLauncher.handleMeglink(getActivity(), meglink);
        }
    }

    /* EDIT MODE */

    public boolean isInEditMode() {
        return adapter != null && adapter.isEditMode();
    }

    private void startEditMode() {
        if (getActivity() == null || actionMode != null || adapter.getCount() == 0) {
            return;
        }
        actionMode = getActivity().startActionMode(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        MenuItem editItem = menu.add(Menu.NONE, R.id.edit, Menu.NONE, LocalizationManager.getString("edit"));
        editItem.setIcon(R.drawable.action_edit_list);
        editItem.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            startEditMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.inbox_edit_mode, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null) {
                menu.getItem(i).getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        menu.findItem(R.id.delete).setTitle(LocalizationManager.getString("delete"));
        menu.findItem(R.id.select_all).setTitle(LocalizationManager.getString("select_all"));

        adapter.clearSelection();
        adapter.setEditMode(true);

        // No refresh while rows are selected: a sync would move them.
        setRefreshing(false);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
        hideNavigationUI();
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);

        actionMode = mode;
        updateActionModeTitle();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            deleteSelectedItems();
            mode.finish();
            return true;
        } else if (item.getItemId() == R.id.select_all) {
            // Selects every row, or clears the selection when every row is selected already.
            boolean selectAll = getSelectedCount() < adapter.getCount();
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.setSelected(i, selectAll);
            }
            updateActionModeTitle();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.setEditMode(false);
        adapter.clearSelection();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
        showNavigationUI(true);

        reloadMessages();
    }

    /**
     * Deletes the selected rows: push messages keep a deleted mark (so the history download does
     * not bring them back), the other kinds are removed. The menu badge is updated, as unread rows
     * may be among them.
     */
    private void deleteSelectedItems() {
        if (getSelectedCount() == 0) {
            return;
        }
        adapter.deleteSelectedItems();
        adapter.clearSelection();

        UserDatabaseHelper.getInstance(getActivity()).notifyObserversOnUIThread(UserDatabaseHelper.INBOX_OBSERVER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
    }

    private int getSelectedCount() {
        SparseBooleanArray selectedItems = adapter.getSelectedItems();
        int count = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    private void updateActionModeTitle() {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(getSelectedCount()));
        }
    }
}
