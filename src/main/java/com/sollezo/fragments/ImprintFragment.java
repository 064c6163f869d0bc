/*
 * Builds an imprint screen with a header block and an optional footer block, each filled from one
 * of two hard-coded contact sets. initFragment must run before the view is created: it reads the
 * identifier and title, loads the content list from the event configuration, and picks HeaderType
 * and FooterType from them. onCreateView fills the header, and the footer only when its type is
 * not None, with logo, localized labels, contact rows and coloured buttons. Clicks carry their
 * target in the view tag and dial, start an email or hand a link to FragmentLauncher, each after
 * logging an event.
 */
package com.sollezo.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.ShareUtils;

import java.util.ArrayList;

public class ImprintFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * Keys that initFragment reads from the Bundle it is given.
     */
    public static String IDENTIFIER_BUNDLE_KEY = "identifier";
    public static String TITLE_BUNDLE_KEY = "title";
    /**
     * Event-configured list; for the "meg" and "about_this_app" identifiers its first entry can
     * pick the header and its second the footer.
     */
    ArrayList<String> imprintContent;
    /**
     * Has no default and is set only by selectHeaderType, so populateHeader and the colour getters
     * rely on initFragment having run.
     */
    HeaderType headerType;

    // contact data
    String redBrandName = "globit";
    /**
     * The two names are matched trimmed and case-insensitively against the content entries; the
     * red fields fill Globit blocks and the teal fields Sollezo blocks.
     */
    String tealBrandName = "sollezo";
    String redBrandEmail = "info@agency.example";
    String redBrandWebsite = "www.agency.example";
    /**
     * Website is the text shown in the contact rows, while WebsiteUrl is the link put into the
     * website button tags.
     */
    String redBrandWebsiteUrl = "http://www.agency.example";
    /**
     * Each phone has a display form and a digits-only Dial form; the Dial form becomes the phone
     * view's tag and is what onClick dials.
     */
    String redBrandPhone = "+00 00 1111111-0";
    String redBrandPhoneDial = "00000011111110";
    String redBrandFax = "+00 00 1111111-9";
    String redBrandStreet = "Sample Street 1";
    String redBrandCity = "00000 Sample City";
    String redBrandCountry = "Germany";
    String tealBrandEmail = "eventapp@publisher.example";
    String tealBrandWebsite = "www.publisher.example";
    String tealBrandWebsiteUrl = "http://www.publisher.example";
    String tealBrandContactPerson = "Jane Doe";
    String tealBrandPhone = "+00 00 222222222";
    String tealBrandPhoneDial = "0000000222222222";
    String tealBrandStreet = "Example Avenue 2";
    String tealBrandCity = "11111 Example Town";
    String tealBrandCountry = "Germany";

    // color settings
    String redBrandColor = "#850000";
    /**
     * Every colour passes through Color.parseColor, so each must stay in a form it accepts such as
     * #RRGGBB, or it throws IllegalArgumentException.
     */
    String tealBrandColor = "#005461";
    String whiteColor = "#ffffff";

    /**
     * None is the default, so without initFragment, or for identifiers other than "meg" and
     * "about_this_app", no footer is drawn.
     */
    FooterType footerType = FooterType.None;

    //fragment content
    String identifier = null;
    String title = null;


    /**
     * The platform re-creates fragments through this public no-argument constructor.
     */
    public ImprintFragment()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.imprint_fragment_layout, container, false);
        populateHeader(view);
        if (footerType != null && !footerType.equals(FooterType.None))
        {
            populateFooter(view);
        }

        return view;
    }

    @Override
    public void onResume()
    {
        // title is treated as a localization key, falling back to "about_this_app_label" when
        // initFragment gave none; the localized text replaces the field and becomes the activity
        // title.
        title = LocalizationManager.getString(title != null ? title : "about_this_app_label");
        getActivity().setTitle(title);
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        // Each branch logs with this link, so without a meglink every click is ignored.
        Meglink meglink = this.getMegLink();
        if (meglink == null)
        {
            return;
        }

        if (v.getId() == R.id.imprint_phone)
        {
            LoggingUtils.logEvent(getActivity(), meglink.getLink(), "export",
                    "phone_call",
                    "imprint");

            // The tag is the digits-only dial string that fillContactInfo stored on the phone
            // view.
            ShareUtils.callPhone(getActivity(), (String) v.getTag());
        }
        else if (v.getId() == R.id.btnEmail || v.getId() == R.id.btnEmailText)
        {
            LoggingUtils.logEvent(getActivity(), meglink.getLink(), "export",
                    "send_email",
                    "imprint");

            // The email background and its text view carry the same address tag from
            // styleEmailButton, so either one starts the email.
            String email = (String) v.getTag();
            ShareUtils.sendEmail(getActivity(), email, null);
        }
        else if (v.getId() == R.id.btnWebsite || v.getId() == R.id.btnWebsiteText)
        {
            LoggingUtils.logEvent(getActivity(), meglink.getLink(), "navigation",
                    "visit_website",
                    "imprint");

            // The tapped url is wrapped as a Meglink and handed to FragmentLauncher with this
            // screen's title rather than opened directly.
            Bundle webBundle = new Bundle();
            webBundle.putString("TITLE_BUNDLE", getTitle());
            webBundle.putParcelable("MEGLINK_BUNDLE", new Meglink((String) v.getTag()));
            FragmentLauncher.handleMeglink(getActivity(), webBundle);
        }
    }

    /**
     * Needs a non-null bundle and identifier, since a switch on a null String throws
     * NullPointerException; loadContentList runs first because both selectors read imprintContent.
     */
    public void initFragment(Bundle bundle)
    {
        identifier = bundle.getString(IDENTIFIER_BUNDLE_KEY);
        title = bundle.getString(TITLE_BUNDLE_KEY);
        this.loadContentList();
        this.selectHeaderType(identifier);
        this.selectFooterType(identifier);
    }

    private void loadContentList()
    {
        this.imprintContent = CurrentEventConfigurationProvider.getContentList();
    }

    /**
     * Returns the stored list itself, and null before loadContentList has run.
     */
    public ArrayList<String> getImprintContent()
    {
        return this.imprintContent;
    }

    private boolean hasFooter()
    {
        // True when the configuration enables the footer or the list has at least two entries.
        // Example: flag off and a one-entry list gives false, so selectFooterType keeps None.
        return CurrentEventConfigurationProvider.isShowFooterEnabled()
                || (this.getImprintContent() != null && this.getImprintContent().size() > 1);
    }

    private void selectHeaderType(String identifier)
    {
        // Identifiers not listed here get the Sollezo header.
        switch (identifier)
        {
            case "globit":
                headerType = HeaderType.Globit;
                break;
            case "sollezo":
                headerType = HeaderType.Sollezo;
                break;
            // The first content entry chooses the header. It is Globit when it matches
            // redBrandName, otherwise Sollezo, including when the list is null or empty.
            case "meg":
            case "about_this_app":
                headerType = HeaderType.Sollezo;
                if (this.getImprintContent() == null)
                {
                    return;
                }
                if (this.getImprintContent().size() > 0 &&
                        this.getImprintContent().get(0).trim().equalsIgnoreCase(redBrandName))
                {
                    headerType = HeaderType.Globit;
                }
                break;
            default:
                headerType = HeaderType.Sollezo;
                break;
        }

    }

    private void selectFooterType(String identifier)
    {
        // Only "meg" and "about_this_app" can end with a footer; every path first resets
        // footerType to None.
        switch (identifier)
        {
            case "meg":
            case "about_this_app":
                footerType = FooterType.None;
                if (!this.hasFooter())
                {
                    return;
                }
                // Reached when the footer flag is on but no list was loaded. Example: with the
                // flag on and the list ["x"], the size is 1, footerType stays None and
                // onCreateView skips the footer.
                if (this.getImprintContent() == null)
                {
                    return;
                }
                // The second entry chooses the footer, and any other value keeps None. For
                // example, [redBrandName, tealBrandName] gives a Globit header with an Sollezo
                // footer.
                if (this.getImprintContent().size() > 1)
                {
                    if (this.getImprintContent().get(1).trim().equalsIgnoreCase(redBrandName))
                    {
                        footerType = FooterType.Globit;
                    }
                    else if (this.getImprintContent().get(1).trim().equalsIgnoreCase(tealBrandName))
                    {
                        footerType = FooterType.Sollezo;
                    }
                }
                break;
            default:
                footerType = FooterType.None;
                break;
        }
    }

    /**
     * Both this and isRedBrandFooter throw NullPointerException on a null type, so they depend on
     * initFragment.
     */
    private boolean isRedBrandHeader()
    {
        return headerType.equals(HeaderType.Globit);
    }

    private boolean isRedBrandFooter()
    {
        return footerType.equals(FooterType.Globit);
    }

    private void populateHeader(View view)
    {
        if (view == null)
        {
            return;
        }
        // The header colour is set on the root view, so it shows behind everything except the
        // footer, which gets its own background in populateFooter.
        int headerColor = getHeaderBackgroundColor();
        view.setBackgroundColor(headerColor);
        int imageResorce = isRedBrandHeader() ? R.drawable.globit_logo : R.drawable.sollezo_logo;
        setImageResource(view, R.id.imprint_image, imageResorce);
        String label = isRedBrandHeader() ? "imprint_globit_label" : "imprint_sollezo_label";
        label = LocalizationManager.getString(label);
        setTextById(view, R.id.imprint_title, label);

        // Contact rows and buttons are looked up inside the header's own sub-views, which lets
        // header and footer reuse the same child ids.
        View header = view.findViewById(R.id.imprint_info);
        fillContactInfo(header, isRedBrandHeader());
        View headerButtons = view.findViewById(R.id.imprint_buttons);
        setupButtons(headerButtons, isRedBrandHeader());
    }

    private void populateFooter(View view)
    {
        if (view == null)
        {
            return;
        }
        View footer = view.findViewById(R.id.imprint_footer);
        // This is the only place the footer view is made visible; onCreateView calls it only for a
        // Globit or Sollezo footer.
        footer.setVisibility(View.VISIBLE);
        footer.setBackgroundColor(getFooterBackgroundColor());

        int imageResource = isRedBrandFooter() ? R.drawable.globit_logo : R.drawable.sollezo_logo;
        setImageResource(view, R.id.footer_image, imageResource);
        String label = isRedBrandFooter() ? "imprint_globit_label" : "imprint_sollezo_label";
        label = LocalizationManager.getString(label);
        setTextById(view, R.id.footer_title, label);

        View footerInfo = view.findViewById(R.id.footer_info);
        fillContactInfo(footerInfo, isRedBrandFooter());
        View footerButtons = view.findViewById(R.id.footer_buttons);
        setupButtons(footerButtons, isRedBrandFooter());
    }

    /**
     * The lookup is scoped to owner, so the same id can name different views in the header and the
     * footer.
     */
    private void setImageResource(View owner, int viewId, int resource)
    {
        ImageView imageView = (ImageView) owner.findViewById(viewId);
        imageView.setImageDrawable(getActivity().getResources().getDrawable(resource));
    }

    private void setTextById(View owner, int viewId, String value)
    {
        TextView textView = (TextView) owner.findViewById(viewId);
        textView.setText(value);
    }

    /**
     * Fills one block's contact rows. The contact person row is switched on only for the Sollezo
     * block and the website row only for Globit, and neither is hidden for the other brand; the
     * fax row is set explicitly either way.
     */
    private void fillContactInfo(View headerView, boolean isRedBrand)
    {
        if (!isRedBrand)
        {
            TextView contactPerson = (TextView) headerView.findViewById(R.id.contact_person);
            contactPerson.setVisibility(View.VISIBLE);
            contactPerson.setText(tealBrandContactPerson);
        }

        TextView address = (TextView) headerView.findViewById(R.id.imprint_address);
        address.setText(isRedBrand ? redBrandStreet : tealBrandStreet);

        TextView city = (TextView) headerView.findViewById(R.id.imprint_city);
        city.setText(isRedBrand ? redBrandCity : tealBrandCity);
        TextView country = (TextView) headerView.findViewById(R.id.imprint_country);
        country.setText(isRedBrand ? redBrandCountry : tealBrandCountry);

        TextView phoneLabel = (TextView) headerView.findViewById(R.id.imprint_phone_label);
        phoneLabel.setText(LocalizationManager.getString("imprint_phone_label"));
        TextView phone = (TextView) headerView.findViewById(R.id.imprint_phone);
        String phoneText = isRedBrand ? redBrandPhone : tealBrandPhone;
        String tag = isRedBrand ? redBrandPhoneDial : tealBrandPhoneDial;
        phone.setText(phoneText);
        phone.setTag(tag);
        // Within the contact rows only the phone is clickable; email and website clicks come from
        // the buttons.
        phone.setOnClickListener(this);
        if (!isRedBrand)
        {
            headerView.findViewById(R.id.imprint_fax_layout).setVisibility(View.GONE);
        }
        else
        {
            headerView.findViewById(R.id.imprint_fax_layout).setVisibility(View.VISIBLE);
            TextView faxLabel = (TextView) headerView.findViewById(R.id.imprint_fax_label);
            faxLabel.setText(LocalizationManager.getString("imprint_fax_label"));
            TextView fax = (TextView) headerView.findViewById(R.id.imprint_fax);
            fax.setText(redBrandFax);
        }

        TextView emailLabel = (TextView) headerView.findViewById(R.id.imprint_email_label);
        emailLabel.setText(LocalizationManager.getString("imprint_email_label"));
        TextView email = (TextView) headerView.findViewById(R.id.imprint_email);
        email.setText(isRedBrand ? redBrandEmail : tealBrandEmail);

        if (isRedBrand)
        {
            TextView websiteLabel = (TextView) headerView.findViewById(R.id.imprint_website_label);
            websiteLabel.setVisibility(View.VISIBLE);
            websiteLabel.setText(LocalizationManager.getString("imprint_website_label"));
            TextView website = (TextView) headerView.findViewById(R.id.imprint_website);
            website.setVisibility(View.VISIBLE);
            website.setText(redBrandWebsite);
        }
    }

    /**
     * Draws an outlined button: LayerDrawable paints its layers in array order, so the white fill
     * goes under the 5-pixel brand-coloured stroke. The empty state set matches every state, so
     * pressed and normal look the same.
     */
    private void styleEmailButton(View buttons, String email, String color)
    {
        View emailBg = buttons.findViewById(R.id.btnEmail);
        emailBg.setTag(email);
        emailBg.setOnClickListener(this);
        StateListDrawable stateDrawable = new StateListDrawable();

        ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
        sd1.getPaint().setColor(Color.parseColor(color));
        sd1.getPaint().setStyle(Paint.Style.STROKE);
        sd1.getPaint().setStrokeWidth(5f);

        ShapeDrawable sd2 = new ShapeDrawable(new RectShape());
        sd2.getPaint().setColor(Color.parseColor(whiteColor));

        LayerDrawable ld = new LayerDrawable(new Drawable[]{sd2, sd1});
        stateDrawable.addState(new int[]{}, ld);
        emailBg.setBackground(stateDrawable);

        TextView emailText = (TextView) buttons.findViewById(R.id.btnEmailText);
        emailText.setTag(email);
        emailText.setText(LocalizationManager.getString("imprint_email_button"));
        emailText.setTextColor(Color.parseColor(color));
        emailText.setOnClickListener(this);

        // mutate gives this view its own copy of the arrow, so the SRC_IN filter, which turns
        // every opaque pixel into the brand colour, does not recolour other uses of the same
        // resource.
        Drawable d = getActivity().getResources().getDrawable(R.drawable.arrow_left_bold).mutate();
        d.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);

        emailText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    /**
     * The inverse of the email button: a solid brand background with white text and a white arrow,
     * and the url tagged on both views for onClick.
     */
    private void styleWebsiteButton(View buttons, String url, String color)
    {
        View websiteBg = buttons.findViewById(R.id.btnWebsite);
        websiteBg.setTag(url);
        websiteBg.setOnClickListener(this);
        websiteBg.setBackgroundColor(Color.parseColor(color));

        TextView websiteText = (TextView) buttons.findViewById(R.id.btnWebsiteText);
        websiteText.setTag(url);
        websiteText.setText(LocalizationManager.getString("imprint_website_button"));
        websiteText.setTextColor(Color.parseColor(whiteColor));
        websiteText.setOnClickListener(this);

        Drawable d = getActivity().getResources().getDrawable(R.drawable.arrow_left_bold).mutate();
        d.setColorFilter(Color.parseColor(whiteColor), PorterDuff.Mode.SRC_IN);

        websiteText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    private void setupButtons(View buttons, boolean isRedBrand)
    {
        // Each block's buttons use that brand's address, url and colour together, chosen by the
        // same flag as its contact rows.
        styleEmailButton(buttons, isRedBrand ? redBrandEmail : tealBrandEmail, isRedBrand ? redBrandColor : tealBrandColor);
        styleWebsiteButton(buttons, isRedBrand ? redBrandWebsiteUrl : tealBrandWebsiteUrl, isRedBrand ? redBrandColor : tealBrandColor);
    }

    private int getHeaderBackgroundColor()
    {
        // The header is grey only for a Globit header with an Sollezo footer, so the two blocks
        // differ. For example, Globit over Sollezo gives a #eaeaea header and a white footer.
        if (headerType.equals(HeaderType.Globit) && footerType.equals(FooterType.Sollezo))
        {
            return Color.parseColor("#eaeaea");
        }
        return getActivity().getResources().getColor(android.R.color.white);
    }

    private int getFooterBackgroundColor()
    {
        // The footer is grey only when it is Globit. For example, an Sollezo header with a Globit
        // footer gives a white header and a #eaeaea footer.
        if (footerType.equals(FooterType.Globit))
        {
            return Color.parseColor("#eaeaea");
        }
        return getActivity().getResources().getColor(android.R.color.white);
    }

    /**
     * Every identifier maps to one of these two header looks.
     */
    public enum HeaderType
    {
        Sollezo, Globit
    }

    /**
     * None means no footer block: onCreateView skips populateFooter and the footer view keeps the
     * visibility it has in the layout.
     */
    public enum FooterType
    {
        Sollezo, Globit, None
    }

}
