/*
 * Hosts a two-page tabbed screen: page 0 asks for an access code until access code authentication
 * succeeds and then becomes sign-up, and page 1 is login. Each page is a native fragment or a
 * Sollezo webview, depending on AppConfigurationProvider.isSollezoOnly. The starting page comes
 * from the PARENT_TAB argument, unless a redirectScreen parameter on the screen's meglink asks for
 * login. onResume shows a one-time password-reset notice and, while authentication is in progress,
 * resumes a pending social authorization. It picks the authentication type from registerTab, which
 * tab selection keeps in sync. Broadcast events reach the current webview child before this
 * fragment handles them.
 */
package com.sollezo.nativenetworking.login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.fragments.SollezoLoginWebviewFragment;
import com.sollezo.fragments.SollezoSignUpWebviewFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.utils.ColorUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself on its own TabLayout to keep registerTab and the children's authentication
 * types in line with the selected page.
 */
public class SignUpLoginParentFragment extends NetworkingBaseFragment implements TabLayout.OnTabSelectedListener {

    /**
     * ACCESS_CODE and SIGN_UP both map to page 0, and LOGIN maps to page 1.
     */
    public static enum NetworkingRegisterTab {
        ACCESS_CODE,
        SIGN_UP,
        LOGIN;
    }

    /**
     * Both values are stored only in the arguments and read back in onCreateView.
     */
    public static SignUpLoginParentFragment newInstance(Meglink redirectMeglink, NetworkingRegisterTab parentTab) {
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_MEGLINK, redirectMeglink);
        args.putSerializable(PARENT_TAB, parentTab);

        SignUpLoginParentFragment fragment = new SignUpLoginParentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private Meglink redirectMeglink;
    private NetworkingRegisterTab registerTab;
    /**
     * Handed to the access code page when the adapter creates it.
     */
    private String predefinedAccessCode;
    // Determines if the it is a open or closed networking
    private boolean isClosedNetworking;

    /**
     * Kept per instance, so the reset toast appears on the first matching resume only; a new
     * instance shows it again.
     */
    private boolean passwordResetNotified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.singup_login_parent_fragment, null);

        redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);
        // the login tab's result reaches this screen too, which then finishes with this link
        setRedirectMeglink(redirectMeglink);
        registerTab = (NetworkingRegisterTab) getArguments().getSerializable(PARENT_TAB);
        // For example, SIGN_UP or ACCESS_CODE gives page 0, while LOGIN or a missing argument
        // gives page 1.
        int tab = registerTab != null && (registerTab.equals(NetworkingRegisterTab.SIGN_UP) || registerTab.equals(NetworkingRegisterTab.ACCESS_CODE))
                  ? 0 : 1;

        // A redirectScreen equal to LOGIN, in any case, forces the login page whatever PARENT_TAB
        // said.
        if (getMegLink() != null && getMegLink().hasParameter("redirectScreen")) {
            String redirectScreen = getMegLink().getMeglinkParameterValue("redirectScreen");
            if (!TextUtils.isEmpty(redirectScreen) && redirectScreen.equalsIgnoreCase(NetworkingManager.NetworkingAuthenticationType.LOGIN.name())) {
                tab = 1;
            }
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(ColorUtils.getPrimaryColor());

        int primaryColor = ColorUtils.getPrimaryColor();
        tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.networking_tab_text_unselected), primaryColor);

        // The adapter uses the child fragment manager, so the pages belong to this fragment.
        ParentTabPagerAdapter adapter = new ParentTabPagerAdapter(getActivity(), getChildFragmentManager(), redirectMeglink);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(tab);

        // setupWithViewPager builds the tabs from the adapter's page titles; the starting tab is
        // then selected to match the pager position set above.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        TabLayout.Tab activeTab = tabLayout.getTabAt(tab);
        if (activeTab != null) {
            activeTab.select();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator is hidden inside EventsListActivity unless app-level login is
        // enabled, and shown in any other activity.
        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity) || AppConfigurationProvider.isAppLevelLoginEnabled());

        if (!(TextUtils.isEmpty(getTitle())) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // check for successful password reset megLink and show information only once
        if (!passwordResetNotified) {
            if (getMegLink() != null) {
                // The action is compared case-insensitively.
                if (getMegLink().getAction() != null && getMegLink().getAction().equalsIgnoreCase("password-reset-successful")) {
                    Toast.makeText(getActivity(), LocalizationManager.getString("password_reset_successful"), Toast.LENGTH_SHORT).show();
                    passwordResetNotified = true;
                }
            }
        }

        // Authentication not in progress
        boolean isAuthenticationInProgress = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true);
        // A missing preference reads as true, so only an explicitly stored false returns early.
        if (!isAuthenticationInProgress) return;

        // social auth authorization process; a callback of the login tab (redirectScreen LOGIN)
        // logs in, as onCreateView shows that tab whatever registerTab says
        NetworkingAuthenticationType networkingAuthenticationType = NetworkingAuthenticationType.OPEN_SIGNUP;
        String redirectScreen = getMegLink() != null ? getMegLink().getMeglinkParameterValue("redirectScreen") : null;
        // For example, registerTab SIGN_UP with redirectScreen "login" yields LOGIN, or
        // DYNAMIC_LOGIN when sollezo-only. Otherwise open registration gives OPEN_SIGNUP, closed
        // gives CLOSED_SIGNUP, and sollezo-only overrides both with DYNAMIC_SIGN_UP.
        if (registerTab == NetworkingRegisterTab.LOGIN || NetworkingAuthenticationType.LOGIN.name().equalsIgnoreCase(redirectScreen)) {
            networkingAuthenticationType = NetworkingAuthenticationType.LOGIN;
            if (AppConfigurationProvider.isSollezoOnly()) {
                networkingAuthenticationType = NetworkingAuthenticationType.DYNAMIC_LOGIN;
            }
        } else {
            if (AppConfigurationProvider.isNetworkingRegistrationOpen()) {
                networkingAuthenticationType = NetworkingAuthenticationType.OPEN_SIGNUP;
            } else {
                networkingAuthenticationType = NetworkingAuthenticationType.CLOSED_SIGNUP;
            }

            if (AppConfigurationProvider.isSollezoOnly()) {
                networkingAuthenticationType = NetworkingAuthenticationType.DYNAMIC_SIGN_UP;
            }
        }

        boolean isSocialAuthorizationProcess = isSocialAuthorizationProcess();
        // The type is computed first but used only when a social authorization process is
        // detected; the progress dialog is shown before handling starts.
        if (!isSocialAuthorizationProcess) return;

        showProgressDialog();
        handleSocialAuthorizationProcess(networkingAuthenticationType);
    }

    // Forwards the event to the current child fragment before handling it here
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent message) {

        // Before the pager and adapter exist, events are dropped entirely, including the base
        // handling.
        if (viewPager == null) return;
        if (viewPager.getAdapter() == null) return;

        // instantiateItem returns the fragment already attached for the current page, or builds it
        // through getItem.
        BaseFragment childFragment = (BaseFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        if (childFragment == null) {
           return;
        }

        // A Sollezo webview child (sign-up or login) closes the progress dialog and gets the event
        // before this fragment's own handling.
        if (childFragment instanceof SollezoSignUpWebviewFragment) {
            dismissProgressDialog();

            SollezoSignUpWebviewFragment childASignUpFragment = (SollezoSignUpWebviewFragment) childFragment;
            childASignUpFragment.handleBroadcastEvent(message);
        } else if (childFragment instanceof SollezoLoginWebviewFragment) {
            dismissProgressDialog();

            SollezoLoginWebviewFragment childALoginFragment = (SollezoLoginWebviewFragment) childFragment;
            childALoginFragment.handleBroadcastEvent(message);
        }

        // Call super handleBroadcastEvent
        super.handleBroadcastEvent(message);
    }

    /*
    ============================================================================================================
    OnTabSelectedListener interface methods
    ============================================================================================================
    */

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());

        if (tab.getPosition() == 1) {
            // registerTab follows the selected page; page 0 becomes ACCESS_CODE or SIGN_UP
            // according to access code success, the same test getItem uses.
            registerTab = NetworkingRegisterTab.LOGIN;
        } else {
            boolean isAccessCodeSuccessful = NetworkingManager.getInstance(getActivity()).isAccessCodeAuthenticationSuccessful();
            registerTab = !isAccessCodeSuccessful ? NetworkingRegisterTab.ACCESS_CODE : NetworkingRegisterTab.SIGN_UP;
        }

        // Outside sollezo-only mode the children need no authentication type update.
        if (!AppConfigurationProvider.isSollezoOnly()) {
            return;
        }

        // In sollezo-only mode the current child gets its dynamic authentication type again, and
        // updateFragment is called on it even when it is not a webview.
        BaseFragment childFragment = (BaseFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        if (childFragment == null) {
           return;
        }

        if (childFragment instanceof SollezoSignUpWebviewFragment) {
            SollezoSignUpWebviewFragment childASignupFragment = (SollezoSignUpWebviewFragment) childFragment;
            childASignupFragment.setNetworkingAuthenticationType(NetworkingAuthenticationType.DYNAMIC_SIGN_UP);
        } else if (childFragment instanceof SollezoLoginWebviewFragment) {
            SollezoLoginWebviewFragment childALoginFragment = (SollezoLoginWebviewFragment) childFragment;
            childALoginFragment.setNetworkingAuthenticationType(NetworkingAuthenticationType.DYNAMIC_LOGIN);
        }

        childFragment.updateFragment();
    }

    /**
     * OnTabSelectedListener interface method
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * OnTabSelectedListener interface method
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    // Allows setting the access code from outside
    public void setPredefinedAccessCode(String predefinedAccessCode) {
        // Read in getItem, so it affects only a page 0 built after this call.
        this.predefinedAccessCode = predefinedAccessCode;
    }

    /**
     * Passed to AccessCodeAuthenticationFragment.newInstance when page 0 is built, so it must be
     * set before that.
     */
    public void setIsClosedNetworking(boolean isClosedNetworking) {
        this.isClosedNetworking = isClosedNetworking;
    }

    /*
    ============================================================================================================
    Inner fragment pager adapter
    ============================================================================================================
    */

    class ParentTabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Stores the last fragment built for each position; each getItem call overwrites the entry
         * for its position.
         */
        HashMap<Integer, BaseFragment> fragmentCache = new HashMap<>();

        Context context;
        Meglink meglink;

        /**
         * The legacy FragmentStatePagerAdapter takes an android.app FragmentManager, matching the
         * framework fragments used here.
         */
        ParentTabPagerAdapter(Context context, FragmentManager fm, Meglink meglink) {
            super(fm);

            this.context = context;
            this.meglink = meglink;
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment = null;

            switch (position) {

                case 0: {
                    // The page type is fixed when the fragment is built: access code entry until
                    // authentication succeeds, then sign-up.
                    boolean isAccessCodeSuccessful = NetworkingManager.getInstance(getActivity()).isAccessCodeAuthenticationSuccessful();
                    if (!isAccessCodeSuccessful) {

                        fragment = AccessCodeAuthenticationFragment.newInstance(meglink, isClosedNetworking);
                        // Each child receives this fragment's own meglink and its parameters (null
                        // when there is no meglink), plus the redirect link.
                        fragment.setMeglink(getMegLink());
                        fragment.setMegLinkParameters(getMegLink() != null ? getMegLink().getParameters() : null);
                        fragment.setRedirectMeglink(meglink);

                        if (predefinedAccessCode != null) {
                            ((AccessCodeAuthenticationFragment) fragment).setPredefinedAccessCode(predefinedAccessCode);
                        }
                        // Applied after predefinedAccessCode, so an access_code parameter on the
                        // redirect link wins when both are present.
                        if (meglink != null && meglink.hasParameter("access_code")) {
                            String accessCode = meglink.getMeglinkParameterValue("access_code");
                            ((AccessCodeAuthenticationFragment) fragment).setPredefinedAccessCode(accessCode);
                        }

                    } else {

                        // In sollezo-only mode the sign-up page is a webview set to
                        // DYNAMIC_SIGN_UP; otherwise it is the native SignupFragment.
                        if (AppConfigurationProvider.isSollezoOnly()) {
                            fragment = SollezoSignUpWebviewFragment.newInstance(getTitle());
                            SollezoSignUpWebviewFragment childASignupFragment = (SollezoSignUpWebviewFragment) fragment;
                            childASignupFragment.setNetworkingAuthenticationType(NetworkingAuthenticationType.DYNAMIC_SIGN_UP);
                            fragment.setMeglink(getMegLink());
                            fragment.setMegLinkParameters(getMegLink() != null ? getMegLink().getParameters() : null);
                            fragment.setRedirectMeglink(meglink != null ? meglink : null);
                        } else {
                            fragment = SignupFragment.newInstance(meglink);
                            fragment.setMeglink(getMegLink());
                            fragment.setMegLinkParameters(getMegLink() != null ? getMegLink().getParameters() : null);
                            fragment.setRedirectMeglink(meglink != null ? meglink : null);
                        }
                    }

                    fragmentCache.put(position, fragment);

                    return fragment;
                }

                case 1:
                    // The login page follows the same rule: a webview set to DYNAMIC_LOGIN in
                    // sollezo-only mode, otherwise the native LoginFragment.
                    if (AppConfigurationProvider.isSollezoOnly()) {
                        fragment = SollezoLoginWebviewFragment.newInstance(getTitle());
                        SollezoLoginWebviewFragment childALoginFragment = (SollezoLoginWebviewFragment) fragment;
                        childALoginFragment.setNetworkingAuthenticationType(NetworkingAuthenticationType.DYNAMIC_LOGIN);
                        fragment.setMeglink(getMegLink());
                        fragment.setMegLinkParameters(getMegLink() != null ? getMegLink().getParameters() : null);
                        fragment.setRedirectMeglink(meglink != null ? meglink : null);
                    } else {
                        fragment = LoginFragment.newInstance(meglink);
                        fragment.setMeglink(getMegLink());
                        fragment.setMegLinkParameters(getMegLink() != null ? getMegLink().getParameters() : null);
                        fragment.setRedirectMeglink(meglink);
                    }

                    fragmentCache.put(position, fragment);

                    return fragment;
            }

            // Positions outside 0 and 1 yield null; getCount limits the pager to two pages.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Re-evaluated on each call, so the tab title matches the page getItem would
                    // build now.
                    boolean isAccessCodeSuccessful = NetworkingManager.getInstance(getActivity()).isAccessCodeAuthenticationSuccessful();
                    return (!isAccessCodeSuccessful) ? LocalizationManager.getString("screen_title_access_code") :
                           LocalizationManager.getString("screen_title_sign_up");
                case 1:
                    return LocalizationManager.getString("screen_title_login");
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
