/*
 * Shows either a web page or an HTML string in an ObservableWebView, with a progress bar, an
 * action-bar item that opens the current URL in a browser, and share or link floating controls for
 * event-news entities. Callers set the link, HTML, social-login, legal and floating-button flags
 * through the setters before the fragment resumes. onResume then configures and loads the page,
 * installs the WebViewClient, and posts setupDetailViewManager 500 ms later on the main looper.
 * onPause cancels that post and hides the floating controls. The client sends mailto and tel URLs
 * to intents, PDFs through the Google Docs viewer, meglink and meg- URLs to FragmentLauncher, and
 * loads any other URL in place while keeping link in step.
 */
package com.sollezo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.meglinks.MeglinkParameterUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.ObservableWebView;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.util.ArrayList;

public class WebviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set to null in onDestroyView, so onKey and onOptionsItemSelected check for null before using
     * it.
     */
    ObservableWebView webView;
    /**
     * Built only by setupDetailViewManager for event-news entities and stays null otherwise, so
     * onClick checks it before forwarding a click.
     */
    DetailViewActionListenerManager actionListenerManager;
    /**
     * Takes priority over htmlString in setupWebView, and is rewritten in shouldOverrideUrlLoading
     * for ordinary URLs so the spinner rule and the stored link follow the page being shown.
     */
    private Meglink link = null;
    private String title = null;
    private String htmlString = null;
    /**
     * When true, the drawer indicator and the open-in-browser item are hidden, and onDestroyView
     * resets social authorization unless a meglink was opened first.
     */
    private boolean isSocialLoginWebsite = false;
    private boolean isLegalWebsite = false;
    /**
     * Set when a social-login page navigates to a meglink, which stops onDestroyView from
     * resetting the authorization in progress.
     */
    private boolean meglinkOpened = false;
    /**
     * Decides in setupDetailViewManager between the floating menu with share and link buttons and
     * the single share floating button.
     */
    public boolean showLinkFloatingButton = true;
    ProgressBar progressBar;
    private final Handler detailViewHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in onResume and onPause can cancel the
     * exact post made earlier.
     */
    private final Runnable setupDetailViewRunnable = this::setupDetailViewManager;

    /**
     * Only the title goes into the arguments; link, HTML and flags must be set through the setters
     * on the returned instance.
     */
    public static WebviewFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.webview_fragment, container, false);

        if (getArguments() != null) {
            // The title is a localization key; it is resolved through LocalizationManager in
            // onResume.
            title = getArguments().getString(BUNDLE_TITLE);
        }

        progressBar = v.findViewById(R.id.progress_bar);
        // The bar is tinted with the primary colour and starts hidden; onResume and onPageStarted
        // show it, onPageFinished hides it.
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getPrimaryColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.GONE);

        webView = v.findViewById(R.id.webview);

        // Without this call onCreateOptionsMenu is not invoked and the open-in-browser item never
        // appears.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {

        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(LocalizationManager.getString(title));
        }

        super.onResume();

        // isLoadingDisabled returns true when there is no link, so an HTML-only page never shows
        // the spinner.
        if (progressBar != null && !isLoadingDisabled()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Social-login and legal pages always hide the drawer indicator, whatever
        // isDrawerIndicatorVisible returns.
        configureDrawerIndicatorVisibility(!isSocialLoginWebsite && !isLegalWebsite && isDrawerIndicatorVisible());

        // Runs on every resume, so the link or HTML is loaded again each time the fragment comes
        // back to the foreground.
        setupWebView();
        setupWebViewClient();

        // ADJUST_RESIZE lets the keyboard shrink the web view while this fragment is visible;
        // onPause switches the window back to ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Removing any pending post first means repeated resumes inside 500 ms still run
        // setupDetailViewManager only once.
        detailViewHandler.removeCallbacks(setupDetailViewRunnable);
        detailViewHandler.postDelayed(setupDetailViewRunnable, 500);
    }

    @Override
    public void onDestroyView() {
        // Replacing the anonymous client with a plain WebViewClient means later page callbacks no
        // longer reach this fragment's fields.
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient());
        }
        webView = null;
        super.onDestroyView();

        // A social-login page left without opening a meglink resets every social authorization
        // still marked in progress.
        if (isSocialLoginWebsite && !meglinkOpened) {
            NetworkingManager.getInstance(getActivity()).resetAllSocialAuthorizationInProgress(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the delayed setup so floating controls are not configured after the fragment has
        // paused.
        detailViewHandler.removeCallbacks(setupDetailViewRunnable);
        handleFloatingButtonVisibility(View.GONE);
        handleFloatingActionsMenuVisibility(View.GONE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only the key-up of Back is handled; the key-down and other keys return false and pass
        // on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (webView == null) {
                // Returning false when there is no view or no history lets the host handle Back,
                // for example by leaving the fragment.
                return false;

            } else if (!webView.canGoBack()) {
                return false;

            } else {
                webView.goBack();

                String actualWebViewUrl = webView.getUrl();

                // With a non-empty htmlString, a back step to about:blank reloads the HTML. A page
                // loaded with a null base URL is recorded in history as about:blank, so going back
                // to it would otherwise show an empty page.
                if (!TextUtils.isEmpty(htmlString)
                        && (actualWebViewUrl == null || actualWebViewUrl.equalsIgnoreCase("about:blank"))) {
                    webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item is added only when link has a non-empty URL, Chrome Custom Tabs are supported
        // and the page is not social login; HTML-only pages get no item.
        if (link == null) {
            return;
        }

        if (TextUtils.isEmpty(link.getLink())) {
            return;
        }

        if (!MainUtils.isChromeCustomTabsSupported(getActivity())) {
            return;
        }

        if (isSocialLoginWebsite) {
            return;
        }

        int backgroundColor = ColorUtils.getPrimaryColor();
        int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(backgroundColor);

        // The id openURLButton is what onOptionsItemSelected matches on.
        MenuItem saveLink = menu.add(Menu.NONE, R.id.openURLButton, 0, LocalizationManager.getString("open"));

        saveLink.setIcon(ActionBarUtils.getMenuIconWithFilter(
                getActivity(),
                getResources(),
                R.drawable.action_open_in_browser,
                foregroundColor));

        saveLink.setTitle(LocalizationManager.getString("open"));

        saveLink.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.openURLButton) {
            if (webView == null) {
                return false;
            }
            // Opens the URL currently shown by the web view, which after in-page navigation can
            // differ from the first link set.
            MainUtils.openInBrowser(getActivity(), webView.getUrl());
        }
        return true;
    }

    public boolean isShowLinkFloatingButton() {
        return showLinkFloatingButton;
    }

    public void setShowLinkFloatingButton(boolean showFloatingButton) {
        this.showLinkFloatingButton = showFloatingButton;
    }

    /**
     * Rewrites the session parameter, then passes the link and its parameter list to the base
     * class; setupWebView and shouldOverrideUrlLoading call this again on each load.
     */
    public void setLink(Meglink link) {

        this.link = link;
        addSessionIdParameter(this.link);

        setMeglink(this.link);

        setMegLinkParameters(this.link.getParameters());
    }

    /**
     * Returns unchanged when the link or its parameter list is null or when there is no
     * meg_uid_parameter entry.
     */
    private void addSessionIdParameter(Meglink link) {

        if (link == null) {
            return;
        }

        if (link.getParameters() == null) {
            return;
        }

        if (!link.hasParameter("meg_uid_parameter")) {
            return;
        }

        //noinspection ConstantConditions
        MeglinkParameter parameter = link.getMeglinkParameter("meg_uid_parameter");

        link.getParameters().remove(parameter);

        // The replacement parameter is built from the old parameter's value and the session ID
        // held by NetworkingManager at this moment.
        MeglinkParameter newParameter = new MeglinkParameter(parameter.getValue(), NetworkingManager.getInstance(getActivity()).getSessionId());

        link.getParameters().add(newParameter);

        // Rebuilds the link string from the path and the updated list, so the next loadUrl sends
        // the new parameter.
        link.setLink(MeglinkUtils.getLinkWithMeglinkParameters(link.getPath(), link.getParameters()));
    }

    public void setLegalWebsite(boolean isLegalWebsite) {
        this.isLegalWebsite = isLegalWebsite;
    }

    public void setIsSocialLoginWebsite(boolean isSocialLoginWebsite) {
        this.isSocialLoginWebsite = isSocialLoginWebsite;
    }

    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    private void setupWebView() {
        // JavaScript and DOM storage are on, pinch zoom works without on-screen buttons, and no
        // cached content is used.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (link != null) {
            // For links on the networking host, cookies and all web storage are cleared before
            // setCustomAgentAndCookie is called for the URL below.
            if (NetworkUtils.isNetworkingHost(link.getLink(), false)) {
                Utils.clearCookies(getActivity());
                WebStorage.getInstance().deleteAllData();
            }
        }

        // A non-empty link wins: with both link and htmlString set, the URL is loaded and the HTML
        // is ignored.
        if (!TextUtils.isEmpty(link != null ? link.getLink() : null)) {
            // Define the zoom control
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

            if (link != null && !TextUtils.isEmpty(link.getLink())) {

                // Runs setLink again so the session parameter and base-class link state are
                // current before the URL is loaded.
                setLink(link);

                NetworkUtils.setCustomAgentAndCookie(getActivity(), webView, link.getLink());

                webView.loadUrl(link.getLink());
            }

        } else if (!TextUtils.isEmpty(htmlString)) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            // A null base URL makes this page appear as about:blank in history, which onKey relies
            // on to reload the HTML.
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        }
    }

    private void setupWebViewClient() {

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Called before any branch, so the agent and cookie step also runs for mailto, tel
                // and meglink URLs.
                NetworkUtils.setCustomAgentAndCookie(getActivity(), view, url);

                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivityForResult(mIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle this URL.
                    }
                } else if (url.endsWith("pdf") || url.endsWith("PDF")) {
                    if (url.startsWith("http://docs.google") || url.startsWith("https://docs.google")) {
                        view.loadUrl(url);
                    } else {
                        // Any other PDF URL is percent-encoded by Uri.encode and passed as the url
                        // query value of the Google Docs viewer, so it shows inline.
                        String google = "http://docs.google.com/gview?embedded=true&url=";
                        String full = google + Uri.encode(url);
                        view.loadUrl(full);
                    }

                } else if (url.startsWith("meglink") || url.startsWith("meg-")) {

                    if (isSocialLoginWebsite) {
                        meglinkOpened = true;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
                    bundle.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());
                    FragmentLauncher.handleMeglink(getActivity(), bundle);
                } else {
                    // The stored link is replaced by the new URL and its parameters and run
                    // through setLink, so the spinner rule and session parameter follow the new
                    // page.
                    if (link != null) {
                        link.setLinkWithParameters(url);
                        setLink(link);
                    }
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each page start shows the spinner again unless the link's show_loading parameter
                // turns it off.
                if (progressBar != null && !isLoadingDisabled()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                           SslError error) {

                // The dialog manager gets the handler and decides whether to proceed or cancel; a
                // detached fragment has no activity to show it on, so it returns first.
                if (getActivity() == null) {
                    return;
                }

                MegDialogManager manager = new MegDialogManager(getActivity());

                manager.showOnReceivedSslErrorDialog(view, handler);
            }
        });
    }

    /**
     * Returns true, so no spinner, when there is no progress bar or no link. A null list or a
     * missing show_loading keeps loading on. Otherwise the value is parsed: show_loading=true
     * gives false, and false or any non-boolean text such as yes gives true.
     */
    private boolean isLoadingDisabled() {

        if (progressBar == null) {
            return true;
        }

        if (link == null) {
            return true;
        }

        ArrayList<MeglinkParameter> parameters = link.getParameters();

        if (parameters == null) {
            return false;
        }

        if (!MeglinkParameterUtils.hasParameter(parameters, MeglinkUtils.MeglinkParams.show_loading.name())) {
            return false;
        }

        String parameterValue = MeglinkParameterUtils.getParameter(parameters, MeglinkUtils.MeglinkParams.show_loading.name());

        return !Boolean.parseBoolean(parameterValue);
    }

    @Override
    public void onClick(View view) {

        // The floating controls carry the string form of their resource id as tag, and these
        // comparisons use the same Integer.toString form.
        super.onClick(view);

        if (view == null) {
            return;
        }

        if (view.getTag() == null) {
            return;
        }

        if (view.getTag().equals(Integer.toString(R.id.share))) {
            if (actionListenerManager != null) {
                actionListenerManager.onShareClickListener();
            }

        } else if (view.getTag().equals(Integer.toString(R.id.news_view_link))) {
            if (actionListenerManager != null) {
                actionListenerManager.onNewsEventLinkClickListener();
            }
        }
    }

    /**
     * Runs only for an event-news entity that has content values; its UUID and the current link
     * build the action manager before the floating controls are chosen.
     */
    private void setupDetailViewManager() {

        if (getEntity() == null) {
            return;
        }

        if (!DatabaseUtils.isEventNewsEntity(getEntity())) {
            return;
        }

        if (getContentValues() == null) {
            return;
        }

        String uuid = getContentValues().getAsString(EntityColumns.EVENT_NEWS.UUID);

        actionListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(),
                link, DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS, uuid);
        actionListenerManager.setContentValues(getContentValues());

        if (isShowLinkFloatingButton()) {
            configureFloatingMenu();
        } else {
            configureFloatingButton();
        }
    }

    @Override
    public void configureFloatingMenu() {

        if (getActivity() == null) {
            return;
        }

        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        CustomFloatingActionsMenu floatingActionMenu = baseActivity.getFloatingActionsMenu();

        if (floatingActionMenu == null) {
            return;
        }

        // A menu that already holds buttons is reset before this fragment adds its own.
        if (floatingActionMenu.getListOfFloatingButtons().size() > 0) {
            floatingActionMenu.reset();
        }

        FloatingActionButton shareButton = FloatingActionMenuUtils.getFloatingActionMenuButton(
                getActivity(),
                Integer.toString(R.id.share),
                LocalizationManager.getString("share"),
                R.drawable.action_share,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        shareButton.setOnClickListener(this);

        floatingActionMenu.addButton(shareButton);

        // When called from setupDetailViewManager this is always true, because that path only
        // calls this method when the flag is set.
        if (isShowLinkFloatingButton()) {
            FloatingActionButton linkButton = FloatingActionMenuUtils.getFloatingActionMenuButton(
                    getActivity(),
                    Integer.toString(R.id.news_view_link),
                    LocalizationManager.getString("news_view_link"),
                    R.drawable.action_view,
                    CurrentEventConfigurationProvider.getEventPrimaryColor());

            linkButton.setOnClickListener(this);

            floatingActionMenu.addButton(linkButton);
        }

        // The menu is shown only when at least one button ended up in it.
        if (floatingActionMenu.getListOfFloatingButtons().size() == 0) {
            handleFloatingActionsMenuVisibility(View.GONE);
        } else {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
        }
    }

    @Override
    public void configureFloatingButton() {

        if (getActivity() == null) {
            return;
        }

        CustomFloatingActionButton floatingButton = ((MainActivity) getActivity()).getFloatingActionButton();

        if (floatingButton == null) {
            return;
        }

        // The button is hidden while its listener, tag, icon and colours change and is shown again
        // at the end.
        handleFloatingButtonVisibility(View.GONE);

        floatingButton.setOnClickListener(this);

        // The share tag routes a tap on this button to onShareClickListener in onClick.
        floatingButton.setTag(Integer.toString(R.id.share));

        floatingButton.setSize(0);

        Drawable icon = getActivity().getResources().getDrawable(R.drawable.action_share);

        // SRC_IN paints the share icon entirely in the event's primary colour on the white button.
        icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);

        floatingButton.setIconDrawable(icon);

        floatingButton.setColorNormal(getResources().getColor(android.R.color.white));
        floatingButton.setColorPressed(getResources().getColor(android.R.color.darker_gray));

        handleFloatingButtonVisibility(View.VISIBLE);
    }
}
