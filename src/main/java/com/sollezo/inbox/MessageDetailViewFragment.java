/*
 * Shows one inbox message in full. The message id is taken from the last path segment of the
 * meglink stored in the arguments, and the row is loaded from the local message table. The icon,
 * time, title, body and link button are then bound from that row. On resume the fragment asks the
 * sync manager to refresh that message's details, passing itself as the callback; when the sync
 * finishes it reloads the row and rebinds only the icon and body. Tapping the button hands the
 * message's URL to the launcher as a new meglink.
 */
package com.sollezo.inbox;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.ImageUtils;

public class MessageDetailViewFragment extends BaseFragment implements View.OnClickListener, AsyncResponse {

    private String messageUuid;

    private Message message;

    /**
     * Attaches the meglink and also stores its link text in the arguments, so onCreateView can
     * recover the message id from there. An existing arguments bundle is reused rather than
     * replaced.
     */
    public static MessageDetailViewFragment newInstance(Meglink meglink) {

        MessageDetailViewFragment mygroupfragment = new MessageDetailViewFragment();
        mygroupfragment.setMeglink(meglink);

        Bundle args;
        if (mygroupfragment.getArguments() == null) {
            args = new Bundle();
        } else {
            args = mygroupfragment.getArguments();
        }
        args.putString(BUNDLE_MEGLINK, meglink.getLink());
        mygroupfragment.setArguments(args);

        return mygroupfragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.message_detail_view_fragment,
                container, false);

        if (getArguments() != null) {
            String meglink = getArguments().getString(BUNDLE_MEGLINK);
            String[] meglinkSubstrings = meglink.split("/");
            messageUuid = meglinkSubstrings[meglinkSubstrings.length - 1];

            message = loadMessage(messageUuid);
        }

        // With no arguments or no matching row, the inflated layout is returned unbound and every
        // bind step that dereferences message is skipped.
        if (message == null) {
            return rootView;
        }

        bindTypeIcon(rootView);
        bindTime(rootView);
        bindTitle(rootView);
        bindBody(rootView);

        bindUrlButton(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        configureDrawerIndicatorVisibility(false);

        if (message == null) {
            return;
        }

        // Requests a fresh copy of this message's details, with this fragment as the callback, so
        // completion lands in onAsyncResponseProcessFinish.
        SyncMessagesManager.getInstance(getActivity()).syncPushMessageDetails(false, message.getUuid(), this);
    }

    @Override
    public void processAsyncResponseFinish(String response, String tag) {
        // do nothing
    }

    @Override
    public void onAsyncResponseProcessFinish() {
        // The sync can finish after the view is gone, and then there is nothing to rebind. Title,
        // time and button keep the values bound in onCreateView.
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        message = loadMessage(messageUuid);

        bindTypeIcon(rootView);
        bindBody(rootView);
    }

    @Override
    public void onClick(View view) {

        if (message == null) {
            return;
        }

        // Only reached through the URL button, which gets this listener only when getUrl is
        // non-null. The target opens full screen unless this fragment is shown as a sub-fragment.
        Meglink meglink = new Meglink(message.getUrl());
        meglink.setShowAsFullScreen(!isShowSubFragment());

        FragmentLauncher.handleMeglink(getActivity(), meglink);
    }

    /**
     * Returns null for a null id or a null cursor. Otherwise it builds the message from the cursor
     * and then closes it, so the returned message no longer depends on the cursor.
     */
    private Message loadMessage(String uuid) {
        if (uuid == null) {
            return null;
        }

        MessageQueries messageQueries = MessageQueries.getInstance(getActivity());
        Cursor messageCursor = messageQueries.getMessageCursor(uuid);

        if (messageCursor == null) {
            return null;
        }

        Message message = new Message(messageCursor);
        messageCursor.close();

        return message;
    }

    /**
     * Skipped until a message is loaded, so the activity title stays unchanged when none is found.
     */
    @Override
    public void updateTitle() {
        if (getActivity() != null && message != null) {
            getActivity().setTitle(message.getDetailViewTitle());
        }
    }

    /**
     * Null, empty and the literal "null" all count as absent and hide the view. A view hidden here
     * is shown again once it is given text.
     */
    public void setOrHide(TextView textView, String text) {
        if (textView == null) {
            return;
        }

        if (text == null || text.equals("") || text.equals("null")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours come from the current event configuration and the label from localization.
     * Message.getUrl turns an empty URL into null, so an empty link hides the button as well.
     */
    private void bindUrlButton(View rootView) {
        Button button = (Button) rootView.findViewById(R.id.messageUrlButton);
        button.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        button.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
        button.setText(LocalizationManager.getString("view"));

        if (message.getUrl() == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(this);
        }
    }

    /**
     * The long text is preferred; when it is null, empty or the literal "null", the short text is
     * used instead. The movement method makes links inside the body tappable.
     */
    private void bindBody(View rootView) {
        TextView messageBody = (TextView) rootView.findViewById(R.id.messageBody);
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        messageBody.setLinksClickable(true);

        String body = message.getLongText();
        if (body == null || body.equals("") || body.equals("null")) {
            body = message.getText();
        }

        setOrHide(messageBody, body);
        HtmlUtils.bindHtmlToTextView(getActivity(), body, messageBody);
    }

    private void bindTitle(View rootView) {
        TextView messageTitle = (TextView) rootView.findViewById(R.id.messageTitle);
        setOrHide(messageTitle, message.getTitle());
    }

    private void bindTime(View rootView) {
        TextView messageTime = (TextView) rootView.findViewById(R.id.messageTime);
        if (message == null) {
            return;
        }
        messageTime.setText(message.getFormattedDate(getActivity()));
    }

    /**
     * Push messages load a remote image, with the tinted built-in icon passed along as the
     * default; the detail image is preferred, with the same absent rule as the body, and the table
     * image is the fallback. Other types show the built-in icon for their type, tinted with the
     * event's primary colour.
     */
    private void bindTypeIcon(View rootView) {

        ImageView messageTypeIcon = (ImageView) rootView.findViewById(R.id.messageTypeIcon);
        if (message == null) {
            return;
        }

        if (message.getType() == GenericMessage.TYPE_PUSH) {
            Drawable defaultIcon = getActivity().getResources().getDrawable(message.getIconLayoutId());
            defaultIcon.setColorFilter(new PorterDuffColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN));

            String imgUrl = message.getDetailImage();
            if (imgUrl == null || imgUrl.equals("") || imgUrl.equals("null")) {
                imgUrl = message.getTableImage();
            }

            ImageUtils.loadImage(getActivity(), imgUrl, defaultIcon, messageTypeIcon);

        } else {
            messageTypeIcon.setImageResource(message.getIconLayoutId());
            messageTypeIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }
}
