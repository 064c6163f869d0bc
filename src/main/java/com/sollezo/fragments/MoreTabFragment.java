/*
 * Shows one entry of a "more" list inside a web view, chosen by the type that setValues reads from
 * a ContentValues row before the view is built. onCreateView loads a link entry's URL directly. A
 * detail entry's HTML description is first written to a cache file, and that file is loaded. The
 * WebViewClient installed in setupWebView handles every navigation itself: mail and phone links go
 * to other apps, PDFs go through an online document viewer, meglinks go to in-app screens, and all
 * other links load in place. For link entries, a floating button that opens the current page in a
 * browser is set up on resume and hidden on pause.
 */
package com.sollezo.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.ObservableWebView;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MoreTabFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Assigned in onCreateView and read by setupWebView and onClick. It stays null until the view
	 * exists, which is why onClick checks it.
	 */
	ObservableWebView webView;
	public static final String TYPE_DETAIL = "detail";
	public static final String TYPE_LINK = "link";
	public static final String TYPE_PHONE = "phone";
	public static final String TYPE_NEWS_FEED = "newsfeed";
	private String type;
	ContentValues values;
	private String description;
	private String title;
	private String link;
	/**
	 * Read only inside setupWebView, so setUseWideViewPort has to be called before onCreateView
	 * for it to take effect.
	 */
	boolean useWideViewPort =false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.more_tab_item,container,false);
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        webView = (ObservableWebView) view.findViewById(R.id.more_tab_webview);
        // Per WebView's contract, a scale of 0 leaves the initial zoom to the default behaviour,
        // which together with the overview and viewport settings decides the fit.
        webView.setInitialScale(0);
		// For a null type, or a type other than link and detail, nothing is loaded and the
		// progress bar set visible above is left showing.
		if (type!=null)
			if (type.equalsIgnoreCase(TYPE_LINK)) {
                setupWebView(progressBar, link);
			} else if (type.equalsIgnoreCase(TYPE_DETAIL)) {
				if (description != null) {
					setupWebView(progressBar, writeDescriptionToCache(getActivity(), description));
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		return view;
	}

	@Override
	public void onResume() {
		// A non-empty title from the base fragment wins over the one given to setValues. Either is
		// used as a localization key, not as display text.
		if(!TextUtils.isEmpty(getTitle())){
			title = getTitle();
		}
		setEntity(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);
		getActivity().setTitle(LocalizationManager.getString(title));
		super.onResume();
		// The floating button is set up after the base resume has run, and onPause hides it again.
		configureFloatingButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onPause() {
		super.onPause();
		handleFloatingButtonVisibility(View.GONE);
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent evt) {
		// Acts only on key-up. It returns true when the web history could be stepped back, and
		// false otherwise so the caller handles back normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && evt.getAction() == KeyEvent.ACTION_UP) {
			if(getView()==null)
				return false;
			WebView webView = (WebView) getView().findViewById(R.id.more_tab_webview);

			if (webView != null) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		if (view.getTag() == null) {
			return;
		}

		// The tag is the resource id that configureFloatingButton stores, so only that button gets
		// through here.
		if (view.getTag().equals(R.id.openURLButton)) {
			if (webView == null) {
				return;
			}
			// Opens the page currently shown, which can differ from the entry's link after in-page
			// navigation.
			MainUtils.openInBrowser(getActivity(), webView.getUrl());
		}
	}

	public void setUseWideViewPort(boolean useWideViewPort){
		this.useWideViewPort = useWideViewPort;
	}
	/**
	 * Must run before onCreateView, which reads these fields. Any column missing from the row
	 * leaves its field null.
	 */
	public void setValues(String title,final ContentValues values) {
		this.values=values;
        type=values.getAsString(EntityColumns.MORE_TAB.TYPE);
		description=values.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
		this.title=title;
		this.link=values.getAsString(EntityColumns.MORE_TAB.LINK);
    }
	private void setupWebView(final ProgressBar progressBar, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(useWideViewPort);
        webView.setFocusableInTouchMode(true);
        // A wide viewport is paired with the farthest default zoom, and the normal viewport with
        // the medium one.
        if(useWideViewPort)
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        else
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // Cached copies are never used, so each load fetches the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.loadUrl(url);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // If no app can handle the intent, the exception is only logged. Returning true
                // still stops the web view from trying to load the scheme.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivityForResult(i, 0);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                if (url.endsWith("pdf") || url.endsWith("PDF")) {
                    // A URL already on the viewer host is loaded as it is, so it is not wrapped in
                    // the viewer a second time.
                    if (url.startsWith("http://docs.google") || url.startsWith("https://docs.google")) {
                        webView.loadUrl(url);
                    } else {
                        // Otherwise use the Google Docs Viewer
                        String viewerUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                        webView.loadUrl(viewerUrl);
                    }
                    return true;
                }

                // In-app links are wrapped in a Meglink and passed, together with the base
                // fragment's redirect meglink, to the launcher under these bundle keys.
                if (url.startsWith("meglink") || url.startsWith("meg-")) {
                    Bundle extras = new Bundle();
                    extras.putParcelable("MEGLINK_BUNDLE", new Meglink(url));
                    extras.putParcelable("REDIRECT_MEGLINK", getRedirectMeglink());
                    FragmentLauncher.handleMeglink(getActivity(), extras);

                } else {
                    // Loading through the same view and returning true means every navigation
                    // passes through this method.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

                // If the fragment is detached there is no dialog and the handler gets no decision.
                // Otherwise the proceed-or-cancel choice is left to the dialog manager.
                if(getActivity()==null)
                    return;
                new MegDialogManager(getActivity()).showOnReceivedSslErrorDialog(view, handler);
            }
        });

    }

	/**
	 * Always writes to the same file name in the app cache directory. If writing fails, the error
	 * is logged and the path is still returned.
	 */
	private String writeDescriptionToCache(Context context, String description) {
		File file = new File(context.getCacheDir(), "description.html");
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(description);
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return "file://" + file.getAbsolutePath();
	}

    @Override
    public void configureFloatingButton() {
        // The button is configured only for link entries, with an attached activity that supports
        // custom tabs and offers a floating button. Otherwise it is left untouched.
        if (type == null) {
            return;
        }
        if (!type.equalsIgnoreCase(TYPE_LINK)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (!MainUtils.isChromeCustomTabsSupported(getActivity())) {
            return;
        }

        // The cast assumes the hosting activity is MainActivity.
        CustomFloatingActionButton customFloatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        if (customFloatingActionButton == null) {
            return;
        }

        customFloatingActionButton.setOnClickListener(this);
        // This tag is what onClick compares against to recognise the button.
        customFloatingActionButton.setTag(R.id.openURLButton);
        customFloatingActionButton.setSize(0);
        Drawable drawable1 = getActivity().getResources().getDrawable(R.drawable.action_open_in_browser);
        // SRC_IN keeps the icon's shape and paints it in the event's primary colour.
        drawable1.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        customFloatingActionButton.setIconDrawable(drawable1);
        customFloatingActionButton.setColorNormal(getResources().getColor(android.R.color.white));
        customFloatingActionButton.setColorPressed(getResources().getColor(android.R.color.darker_gray));

        handleFloatingButtonVisibility(View.VISIBLE);
    }
}
