/*
 * Shows one HTML description, taken from a configurable column of the cursor's first row, as a
 * single list item. It loads the description into a WebView two seconds after binding and can add
 * a "read more" footer button. getView keeps one inflated view in itemView and binds it again only
 * when the converted description or the entity UUID changes. The delayed loader and onClick both
 * read the shared description, entityUuid and itemView fields. Taps on links in the page and on
 * the footer are turned into Meglinks and passed to FragmentLauncher, except mailto: and tel:
 * links, which go to a system VIEW intent.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.widget.MegTextView;

public class DescriptionWebSectionAdapter extends MegCursorAdapter implements View.OnClickListener{

    // ARG
    boolean webviewVisible = true;
    /**
     * Both display flags are read only inside getView when a bind happens. Changing them later has
     * no effect until the description or UUID changes.
     */
    boolean readMoreVisible = true;

    // VAR
    Context context;
    /**
     * The one view this adapter hands out. It is replaced only by a non-null convertView, and the
     * delayed WebView loader reads it when it runs.
     */
    View itemView;
    WebView webView;
    String descriptionColumn;
    /**
     * The last bound description after HtmlUtils conversion. It is null when the cursor has no
     * readable row, and onClick reads it.
     */
    String description;
    String entityUuid;

    private boolean showAsSubFragment;

    // -------------------------------------------------------------------------------------------- //
    // CONSTRUCTOR

    public DescriptionWebSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String descriptionKey) {
        // descriptionKey is the cursor column whose value becomes the description.
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.descriptionColumn = descriptionKey;
    }

    @Override
    public int getCount() {
        Cursor c = getCursor();
        // Collapses any number of rows into one section item; for example, a cursor with 3 rows
        // still gives a count of 1.
        if(c != null && c.getCount() > 0) return 1;
        else return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The view is built once and reused. It is bound again only when the first row's
        // description or entityUuid differs from the last bind.
        boolean bound = convertView != null || itemView != null;
        // Snapshots of the last bound values, taken before they are overwritten below, so the
        // change check can compare old and new.
        String previousDescription = description;
        String previousUuid = entityUuid;
        if(convertView != null) itemView = convertView;
        else if(itemView == null) itemView = View.inflate(context, R.layout.detail_view_section_description_web_item, null);

        // Cleared so that a closed or empty cursor yields null, which stops binding at the empty
        // check. entityUuid is not cleared and keeps its last value.
        description = null;

        Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.getCount() > 0 && c.moveToFirst()) {

            ContentValues entity = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(c, entity);

            entityUuid = entity.getAsString(EntityColumns.UUID);

            description = entity.getAsString(descriptionColumn);
            // The converted string, not the raw column value, is what gets compared, loaded into
            // the WebView and sent from onClick.
            description = HtmlUtils.getDescriptionToSupportedHtmlFormat(context, description);
        }

        // TextUtils.equals treats two nulls as equal, so an empty cursor seen twice in a row
        // returns the cached view without rebinding.
        if (bound && TextUtils.equals(description, previousDescription) && TextUtils.equals(entityUuid, previousUuid)) return itemView;

        if (TextUtils.isEmpty(description)) return itemView;

        // Each bind posts its own runnable on the calling thread's looper. The runnable reads
        // itemView and description when it runs, so a newer bind within the two seconds changes
        // what gets loaded.
        if (webviewVisible) {
            // Delay for the load of the WebView
            new Handler().postDelayed(this::loadWebviewDelayed, 2000L);
        }

        if (readMoreVisible) {
            setupReadMoreButton(itemView);
        }

        return itemView;
    }
    private void loadWebviewDelayed() {
        setupWebView(itemView, description);
    }

    // -------------------------------------------------------------------------------------------- //
    // Listeners

    @Override
    public void onClick(View view) {
        // With no description there is nothing to open, so the tap is ignored.
        if (TextUtils.isEmpty(description)) return;

        // The detail link is built for the MORE_TAB alias with the current entity UUID, and the
        // converted HTML travels inside the Meglink.
        Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB, entityUuid));
        meglink.setHtml(description);
        meglink.setShowAsFullScreen(!showAsSubFragment);

        Bundle args = new Bundle();
        args.putParcelable("MEGLINK_BUNDLE", meglink);
        args.putBoolean("DRAWER_INDICATOR_VISIBLE", false);

        // The cast requires that the adapter was created with an Activity as its context.
        FragmentLauncher.handleMeglink((Activity) context, args);
    }

    public boolean isShowAsSubFragment() {
        return showAsSubFragment;
    }

    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }

    // -------------------------------------------------------------------------------------------- //
    // ARGUMENT

    public void displayWebview (boolean boolDisplay){
        this.webviewVisible = boolDisplay;
    }

    public void displayReadMore (boolean boolDisplay){
        this.readMoreVisible = boolDisplay;
    }

    // -------------------------------------------------------------------------------------------- //
    // UTILS

    private void setupWebView(View v, String text){

        // Runs again on every delayed load, so settings and the client are reapplied to the same
        // WebView each time.
        webView = (WebView)v.findViewById(R.id.webview);

        // JavaScript enabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // Hide vertical scrollbar
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(true);

        // Not focusable, not a scroll container
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setScrollContainer(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true for every URL means the WebView never navigates itself. A mailto:
                // or tel: URL with no app to handle it is only logged.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Every other URL, including plain web addresses, goes through the app's
                    // Meglink routing.
                    Meglink meglink = new Meglink(url);
                    FragmentLauncher.handleMeglink((Activity) context, meglink);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                if (context == null) return;

                MegDialogManager megDialogManager = new MegDialogManager(context);
                // Both the view and the SslErrorHandler are passed to the dialog, which decides
                // whether the page proceeds.
                megDialogManager.showOnReceivedSslErrorDialog(view, handler);
            }

        });

        // With a null base URL the HTML is loaded as UTF-8 text/html directly from the string.
        webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    private void setupReadMoreButton(View v){

        int eventColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        View readMoreLayout = v.findViewById(R.id.detail_view_card_footer_right_button);
        readMoreLayout.setVisibility(View.VISIBLE);
        // The adapter itself handles the footer tap through onClick.
        readMoreLayout.setOnClickListener(this);

        ImageView readMoreIv = (ImageView) v.findViewById(R.id.right_button_icon);
        readMoreIv.setImageResource(R.drawable.action_view);
        readMoreIv.setColorFilter(eventColor);

        MegTextView readMoreTv = (MegTextView) readMoreLayout.findViewById(R.id.right_button_text);
        readMoreTv.setTextColor(eventColor);
        readMoreTv.setText(LocalizationManager.getString("news_read_more"));
    }

}
