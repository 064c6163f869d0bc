/*
 * Shows a web sign-up page in a WebView and routes its navigations. Every URL the page opens is
 * first recorded into the held meglink; ordinary URLs are then loaded in place, while
 * meglink-scheme URLs either open app screens or continue social sign-up through
 * NetworkingManager. onCreate may start that authorization via updateFragment, a
 * SOCIAL_REGISTRATION_URL broadcast supplies a page to load, and onResume configures the WebView
 * and installs the client, so onCreateView must have set webView before onResume. The
 * meglinkOpened flag, set by the client, tells onDestroyView whether to reset the social
 * authorization flags.
 */
package com.sollezo.fragments;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.ObservableWebView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the sign-up page in a WebView and turns meglink-scheme navigations into either app
 * navigation or an SOLLEZO social sign-up. WebView settings and the WebViewClient are reapplied on
 * every resume; the initial load runs only while the WebView has no page yet.
 */
public class SollezoSignUpWebviewFragment extends NetworkingBaseFragment implements View.OnClickListener {
    /**
     * Set only through setNetworkingAuthenticationType and returned by redirectToLogin; the call
     * in onCreate sees it only if it was set before the fragment was created, otherwise it passes
     * null.
     */
    private NetworkingManager.NetworkingAuthenticationType authenticationType;
    /**
     * Assigned in onCreateView and cleared in onDestroyView; only onKey and onOptionsItemSelected
     * guard against null.
     */
    ObservableWebView webView;
    ProgressBar progressBar;

    /**
     * Current page link and parameters; broadcasts replace it through setLink and the client
     * rewrites it for every navigation, meglink-scheme ones included. While it is null, onResume
     * loads nothing.
     */
    private Meglink meglink = null;

    /**
     * Localization key from the arguments; it becomes the activity title on resume only when
     * non-empty.
     */
    private String title = null;

    // To prevent cancelling social auth if MEGLINK has been opened:
    private boolean meglinkOpened = false;

    /**
     * Puts only the title key into the arguments under BUNDLE_TITLE; the meglink and
     * authentication type come through setLink and setNetworkingAuthenticationType.
     */
    public static SollezoSignUpWebviewFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        SollezoSignUpWebviewFragment fragment = new SollezoSignUpWebviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        // Without arguments the title stays null and onResume leaves the activity title alone.
        if (getArguments()!= null){
            title = getArguments().getString(BUNDLE_TITLE);
        }

        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Visible until the client installed in onResume reports onPageFinished.
        this.progressBar.setVisibility(View.VISIBLE);

        this.webView = (ObservableWebView) view.findViewById(R.id.webview);

        // Lets menu selections reach onOptionsItemSelected; onCreateOptionsMenu inflates no items
        // here.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate precedes onCreateView, so updateFragment may only start the network flow and
        // must not use webView.
        updateFragment();
    }

    @Override
    public void onResume() {
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(LocalizationManager.getString(title));
        }
        super.onResume();

        configureDrawerIndicatorVisibility(true);

        // Both steps assume onCreateView has already set webView. The first configures the WebView
        // and loads the current meglink if no page is loaded yet. The second installs a fresh client.
        redirectToAccessCodeScreen();
        // Unlike the login screen, this one leaves the window's soft input mode untouched.
        redirectToAccessCodeScreenWithLink();
    }

    @Override
    public void onDestroyView() {
        // Replacing the client with a plain WebViewClient drops the anonymous client, which refers
        // to this fragment, before webView is cleared.
        if (this.webView != null) {
            this.webView.setWebViewClient(new WebViewClient());
        }

        this.webView = null;
        super.onDestroyView();

        // Reset auth sharedPref:
        if (!meglinkOpened) NetworkingManager.getInstance(getActivity()).resetAllSocialAuthorizationInProgress(getActivity());
    }

    @Override
    public void onPause(){
        super.onPause();
        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to key-up of BACK so each press steps back a single page; with no history it
        // returns false and the host handles the press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
            if (this.webView != null) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the shown page in an external browser; every other item is reported as handled
        // because the method returns true.
        if (item.getItemId() == R.id.openURLButton) {

            if (this.webView == null) {
                return false;
            }
            MainUtils.openInBrowser(getActivity(), this.webView.getUrl());
        }

        return true;
    }

    @Override
    public void updateFragment() {
        // Only in the SOLLEZO-only configuration does this screen start the flow itself. The
        // authentication type passed is whatever setNetworkingAuthenticationType stored before
        // onCreate, or null.
        if (!AppConfigurationProvider.isSollezoOnly()) {
            return;
        }
        // The preference key is the flag the client later tests with isAuthorizingWithSocial;
        // getRedirectMeglink comes from the base class.
        NetworkingManager.getInstance(getActivity())
                .loginToSocialNetwork(getActivity(),
                        "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS",
                        NetworkingManager.NetworkingAuthenticationService.SOLLEZO,
                        redirectToLogin(),
                        getRedirectMeglink());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // Clears the general authentication-in-progress flag for every event, even null ones or
        // ones with no action, before filtering.
        ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
        if (broadcastEvent == null) {
            return;
        }
        if (broadcastEvent.getBroadcastEventAction() == null) {
            return;
        }
        switch (broadcastEvent.getBroadcastEventAction()) {
            // Only SOCIAL_REGISTRATION_URL is acted on; every event with an action still goes to
            // the base class afterwards.
            case SOCIAL_REGISTRATION_URL:
                Meglink redirectionMeglink = broadcastEvent.getMeglink();
                if (redirectionMeglink == null || TextUtils.isEmpty(redirectionMeglink.getLink())) {
                    break;
                }
                // setLink first, so this.meglink already holds the new link when its user agent
                // and cookie are set.
                setLink(redirectionMeglink);
                NetworkUtils.setCustomAgentAndCookie(getActivity(), this.webView, this.meglink.getLink());
                this.webView.loadUrl(redirectionMeglink.getLink());
                break;
        }
        super.handleBroadcastEvent(broadcastEvent);
    }

    @Override
    public String displaySignupWithEmailPasswordFailedValidationMessage(String errorMessage) {
        // The base class returns the message to show; a non-empty one is toasted here, and null is
        // always returned.
        errorMessage = super.displaySignupWithEmailPasswordFailedValidationMessage(errorMessage);
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    @Override
    public String displaySignupWithAccountFailedValidationMessage(String errorMessage) {
        // Same pattern for account sign-up failures: toast a non-empty message from the base
        // class, then return null.
        errorMessage = super.displaySignupWithAccountFailedValidationMessage(errorMessage);
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Keeps the local field and the base class's meglink and parameters together; the client
     * decides between clearing the flag and starting sign-up from getMegLinkParameters, so every
     * URL change goes through here.
     */
    public void setLink(Meglink link) {
        this.meglink = link;
        setMeglink(link);
        setMegLinkParameters(link.getParameters());
    }

    public void setNetworkingAuthenticationType(NetworkingManager.NetworkingAuthenticationType networkingAuthenticationType) {
        this.authenticationType = networkingAuthenticationType;
    }

    /**
     * Returns the stored authentication type, which may be null.
     */
    private NetworkingManager.NetworkingAuthenticationType redirectToLogin() {
        return authenticationType;
    }

    /**
     * Configures the WebView, then loads the held meglink if it has a non-empty link and the
     * WebView has no page yet.
     */
    private void redirectToAccessCodeScreen() {

        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setLoadWithOverviewMode(true);

        this.webView.setFocusableInTouchMode(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Wide viewport combined with overview mode lays the page out at its viewport width and
        // zooms out to fit the screen.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // Always fetches pages from the network rather than the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Holds only before the first load: after a page is shown getUrl is non-null, so later
        // resumes neither clear storage nor reload.
        if (this.meglink != null && this.webView.getUrl() == null) {

            final String url = this.meglink.getLink();

            // For networking hosts, cookies and the web storage of all origins are deleted so
            // sign-up starts with no earlier session.
            if (NetworkUtils.isNetworkingHost(url, false)) {

                // clear cookies and web storage
                Utils.clearCookies(getActivity());
                WebStorage.getInstance().deleteAllData();
            }
        }
        if (this.meglink != null && !TextUtils.isEmpty(this.meglink.getLink())
                && this.webView.getUrl() == null) {
            // Reapplying setLink pushes the held link's parameters into the base class before
            // loading.
            setLink(this.meglink);
            NetworkUtils.setCustomAgentAndCookie(getActivity(), this.webView, this.meglink.getLink());
            this.webView.loadUrl(this.meglink.getLink());
        }
    }

    private void redirectToAccessCodeScreenWithLink() {

        // A new client is installed on each resume and captures this fragment, so its callbacks
        // read the current meglink and flags.
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sets user agent and cookie for every navigation, including meglink-scheme URLs
                // that are never loaded.
                NetworkUtils.setCustomAgentAndCookie(getActivity(), view, url);
                // Recording the URL before the scheme check means a meglink-scheme URL's own
                // parameters are what getMegLinkParameters returns below.
                meglink.setLinkWithParameters(url);
                setLink(meglink);
                // meglink-scheme URLs are never loaded. Outside SOLLEZO-only mode they go to
                // FragmentLauncher together with the redirect meglink. In SOLLEZO-only mode they
                // act only while the SOLLEZO authorization flag is set.
                if (url.startsWith("meglink") || url.startsWith("meg-")) {

                    if (!AppConfigurationProvider.isSollezoOnly()) {
                        // Tells onDestroyView to keep the social authorization flags, since the
                        // flow continues through the launched meglink.
                        meglinkOpened = true;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
                        bundle.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());
                        FragmentLauncher.handleMeglink(getActivity(), bundle);
                    } else {
                        if (NetworkingManager.getInstance(getActivity())
                                .isAuthorizingWithSocial(getActivity(),
                                        "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS")) {
                            // With no parameters on the recorded URL, the SOLLEZO flag is cleared
                            // unless app-level login is enabled, and no sign-up starts.
                            if (getMegLinkParameters() == null) {
                                if (!AppConfigurationProvider.isAppLevelLoginEnabled()) {
                                    NetworkingManager.getInstance(getActivity())
                                            .setSocialAuthorizationInProgress(getActivity(),
                                                    "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS",
                                                    false);
                                }
                            } else {
                                // The progress dialog appears before signUpOrLoginWithSocial runs
                                // with the base class's current meglink and the stored
                                // authentication type.
                                showProgressDialog();
                                NetworkingManager.getInstance(getActivity())
                                        .signUpOrLoginWithSocial(getActivity(),
                                                getMegLink(),
                                                redirectToLogin(),
                                                NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
                            }
                        }
                    }
                } else {

                    // Ordinary URLs load in this same WebView, so the sign-up flow never leaves it
                    // for an external browser.
                    meglink.setLinkWithParameters(url);
                    setLink(meglink);
                    view.loadUrl(url);

                }
                // Returning true tells the WebView every URL was handled here; ordinary ones were
                // already loaded through view.loadUrl.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of each page load and hidden when it finishes, redirects
                // included.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // When the fragment is detached at that moment, no dialog is shown.
                if (getActivity() == null) {
                    return;
                }
                MegDialogManager megDialogManager = new MegDialogManager(getActivity());

                // The dialog gets the handler, so proceeding or cancelling is decided there.
                megDialogManager.showOnReceivedSslErrorDialog(view, handler);
            }
        });
    }
}
