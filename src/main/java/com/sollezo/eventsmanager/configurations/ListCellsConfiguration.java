/*
 * Turns the "config" object of the "android_list_cells" package into per-entity lists of
 * BottomLabel for list cells. Each entity kind has a default array of BottomLabelIdentifier names.
 * populateConfigurationValues lets a matching "bottom_labels_*" key replace that array, then
 * converts every array into labels with createBottomLabels. getBottomLabelListForEntity picks one
 * of those built lists by DatabaseEntityAliases value. The label lists stay empty until
 * populateConfigurationValues has run with a non-null configuration, so callers need that call
 * first.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.adapters.listbottomlabel.BottomLabel;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Configuration;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListCellsConfiguration extends Configuration {

    /**
     * Set only when the config holds "bottom_labels_people_separated_enabled"; otherwise it keeps
     * its prior value, which is false on a fresh instance.
     */
    private boolean peopleBottomLabelSeparated;
    /**
     * Label lists start empty and are replaced wholesale on each populate run.
     * getBottomLabelListForEntity hands out these same list objects, so a caller that changes one
     * changes what every later caller sees.
     */
    private ArrayList<BottomLabel> attendeesBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> scanBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> newsBottomLabels=new ArrayList<>();
    private ArrayList<BottomLabel> boothBottomLabels=new ArrayList<>();
    private ArrayList<BottomLabel> sessionBottomLabels=new ArrayList<>();
    private ArrayList<BottomLabel> productBottomLabels=new ArrayList<>();
    private ArrayList<BottomLabel> productCategoryBottomLabels=new ArrayList<>();
    private ArrayList<BottomLabel> documentBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> listBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> brandBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> peopleBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> messageBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> conversationBottomLabels =new ArrayList<>();
    private ArrayList<BottomLabel> meetingBottomLabels =new ArrayList<>();

    /**
     * Default identifier arrays hold enum names, so they go through the same string lookup as
     * values from the config. Each array is overwritten in place when its config key is present,
     * so a later run without the key reuses the last configured value rather than this default.
     */
    private String[] attendeesLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};

    private String[] scanLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name()};

    private String[] newsLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};

    private String[] boothLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] sessionLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.TIME.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] peopleLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.COUNTRY.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] documentLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] productLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] productCategoryLabelIdentifiers = new String[]{
              ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.ROW_BOTTOM.name()};

    private String[] brandLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.EXHIBITOR.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name()};

    /**
     * Empty by default, so list cells get no bottom labels unless "bottom_labels_lists" is
     * configured.
     */
    private String[] listLabelIdentifiers = new String[]{};

    private String[] messageLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};

    private String[] conversationLabelIdentifiers = new String[]{ListViewBottomLabelUtils.BottomLabelIdentifier.POSITION.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.COMPANY.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.DESCRIPTION.name()};

    private String[] meetingLabelIdentifiers = new String[]{
            ListViewBottomLabelUtils.BottomLabelIdentifier.PEOPLE.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.TIME.name(),
            ListViewBottomLabelUtils.BottomLabelIdentifier.LOCATION.name()};

    /**
     * Only sets the event and package name; no labels are built here.
     */
    public ListCellsConfiguration(String eventIdentifier) {
        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_list_cells";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        // Without a configuration nothing is built, so every label list stays empty rather than
        // being filled from the defaults.
        if(this.configuration ==null){

            return;
        }

        // getJSONObject throws JSONException if "config" is missing, which stops population before
        // any list is rebuilt.
        JSONObject config = this.configuration.getJSONObject("config");

        // Each entity follows the same two steps: an optional override of the identifier array,
        // then an unconditional rebuild of its labels. Because of this, the defaults still yield
        // labels when the key is absent.
        if(config.has("bottom_labels_scans")){

            // The config value is a string, converted to an identifier array by the inherited
            // toSegmentsArray.
            this.scanLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_scans"), true);
        }

        this.scanBottomLabels = this.createBottomLabels(this.scanLabelIdentifiers);

        // Read between the label blocks but not used by them; only isPeopleBottomLabelSeparated
        // exposes it.
        if(config.has("bottom_labels_people_separated_enabled")){

            this.peopleBottomLabelSeparated =config.getBoolean("bottom_labels_people_separated_enabled");
        }

        if(config.has("bottom_labels_attendees")){

            this.attendeesLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_attendees"), true);
        }

        this.attendeesBottomLabels = this.createBottomLabels(this.attendeesLabelIdentifiers);


        if(config.has("bottom_labels_news")){

            this.newsLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_news"), true);
        }

        this.newsBottomLabels = this.createBottomLabels(this.newsLabelIdentifiers);

        if(config.has("bottom_labels_booths")){

            this.boothLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_booths"), true);
        }

        this.boothBottomLabels = this.createBottomLabels(this.boothLabelIdentifiers);

        if(config.has("bottom_labels_sessions")){

            this.sessionLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_sessions"), true);
        }

        this.sessionBottomLabels = this.createBottomLabels(this.sessionLabelIdentifiers);

        // One people list serves the PERSON, PEOPLE and RELATED_MODERATORS aliases in
        // getBottomLabelListForEntity.
        if(config.has("bottom_labels_people")){

            this.peopleLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_people"), true);
        }

        this.peopleBottomLabels = this.createBottomLabels(this.peopleLabelIdentifiers);

        if(config.has("bottom_labels_documents")){

            this.documentLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_documents"), true);
        }

        this.documentBottomLabels = this.createBottomLabels(this.documentLabelIdentifiers);

        if(config.has("bottom_labels_products")){

            this.productLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_products"), true);
        }

        this.productBottomLabels = this.createBottomLabels(this.productLabelIdentifiers);

        if(config.has("bottom_labels_productcategories")){

            this.productCategoryLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_productcategories"), true);
        }

        this.productCategoryBottomLabels = this.createBottomLabels(this.productCategoryLabelIdentifiers);

        if(config.has("bottom_labels_brands")){

            this.brandLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_brands"), true);
        }

        this.brandBottomLabels = this.createBottomLabels(this.brandLabelIdentifiers);

        if(config.has("bottom_labels_lists")){

            this.listLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_lists"), true);
        }

        this.listBottomLabels = this.createBottomLabels(this.listLabelIdentifiers);

        if(config.has("bottom_labels_generic_messages")){

            this.messageLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_generic_messages"), true);
        }

        this.messageBottomLabels = this.createBottomLabels(this.messageLabelIdentifiers);

        if(config.has("bottom_labels_conversation_messages")){

            this.conversationLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_conversation_messages"), true);
        }

        this.conversationBottomLabels = this.createBottomLabels(this.conversationLabelIdentifiers);

        // The meeting key ends in "_messages" like the message keys, but it feeds
        // meetingBottomLabels.
        if(config.has("bottom_labels_meeting_messages")){

            this.meetingLabelIdentifiers = toSegmentsArray(config.getString("bottom_labels_meeting_messages"), true);
        }

        this.meetingBottomLabels = this.createBottomLabels(this.meetingLabelIdentifiers);
    }

    /**
     * Maps identifier names to labels in the given order; a null array gives an empty list.
     */
    private ArrayList<BottomLabel> createBottomLabels(String[] identifiersArray){

        ArrayList<BottomLabel> labels = new ArrayList<>();

        if(identifiersArray ==null){

            return labels;
        }
        // Input order is kept, so the order of names in the config sets the order of labels in the
        // cell.
        for(String bottomLabelIdentifierString : identifiersArray){

            // Two-step lookup: the string becomes a BottomLabelIdentifier, then that identifier
            // becomes a BottomLabel instance.
            ListViewBottomLabelUtils.BottomLabelIdentifier identifier = ListViewBottomLabelUtils.
                    getBottomLabelIdentifierFromString(bottomLabelIdentifierString);

            BottomLabel label = ListViewBottomLabelUtils.
                    getBottomLabelFromString(identifier);

            // Names that resolve to no label are dropped, so the result can be shorter than the
            // input. For example, the six default session names give six labels only if each one
            // resolves.
            if(label !=null) {

                labels.add(label);
            }
        }

        return labels;
    }


    /**
     * Returns one of the prebuilt lists, not a copy. A null alias, or an alias with no case, gives
     * a new empty list.
     */
    public ArrayList<BottomLabel> getBottomLabelListForEntity(DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAliases){

        ArrayList<BottomLabel> bottomLabels = new ArrayList<>();

        // Guarded because a switch on a null enum throws NullPointerException.
        if(databaseEntityAliases==null){

            return bottomLabels;
        }

        switch (databaseEntityAliases){

            case Message:

                bottomLabels = this.messageBottomLabels;

                break;

            case Conversation:

                bottomLabels = this.conversationBottomLabels;

                break;

            case Meeting:

                bottomLabels = this.meetingBottomLabels;

                break;

            case SCAN:

                bottomLabels = this.scanBottomLabels;

                break;

            case ATTENDEES:

                bottomLabels = this.attendeesBottomLabels;

                break;

            case EVENT_NEWS:

                bottomLabels = this.newsBottomLabels;

                break;

            case BOOTH:

                bottomLabels = this.boothBottomLabels;

                break;

            case SESSION:

                bottomLabels = this.sessionBottomLabels;

                break;

            // RELATED_MODERATORS and PERSON fall through to PEOPLE and share its list.
            case RELATED_MODERATORS:

            case PERSON:

            case PEOPLE:

                bottomLabels = this.peopleBottomLabels;

                break;

            case DOCUMENT:

                bottomLabels = this.documentBottomLabels;

                break;

            case PRODUCT:

                bottomLabels = this.productBottomLabels;

                break;

            case PRODUCT_CATEGORY:

                bottomLabels = this.productCategoryBottomLabels;

                break;

            case BRAND:

                bottomLabels = this.brandBottomLabels;

                break;

            case LISTS:

                bottomLabels = this.listBottomLabels;

                break;

            // Aliases without a case keep the empty list created above.
            default:

            break;
        }

        return bottomLabels;
    }

    /**
     * Only reports the flag; the label lists above are built the same way whatever its value.
     */
    public boolean isPeopleBottomLabelSeparated(){

        return this.peopleBottomLabelSeparated;
    }
}
