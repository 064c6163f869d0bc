/*
 * Parses a link string into an event identifier, boolean view flags, a path with its
 * slash-separated pieces, an entity, an action and a uuid, and classifies the link with substring
 * predicates. Each constructor and setLinkWithParameters follow the same order: strip spaces, load
 * parameters from the link, set the flags, then parsePath, parseEntity, parseAction and parseUuid.
 * The order matters because parseAllEnabled, parsePreview, parseUpcoming and parseNote cut their
 * markers, such as "/all", out of the link field, so path, entity, action and uuid come from the
 * shortened link. The link field is shared mutable state: the parse steps trim and restore its
 * trailing slash, and isCurrentEventMeglink can rewrite it.
 */
package com.sollezo.meglinks;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class Meglink implements Parcelable {
    private String link;
    private String path; //the meglink without the parameters
    private String[] pathPieces; //the pieces of the path
    /**
     * Taken from an eventIdentifier or event_identifier parameter, otherwise from the first
     * segment after the scheme and an "events/" prefix; stays null when neither yields one.
     */
    private String eventIdentifier;
    /**
     * Reset to NONE on every parse, then resolved from the segment before the last one.
     */
    private DatabaseEntityHelper.DatabaseEntityAliases entity;
    /**
     * The last slash-separated segment of the trimmed link, query string included; empty when the
     * link is null.
     */
    private String action;
    /**
     * Segment after the last slash, cut at the first '?'; parseUuid leaves a non-empty value in
     * place.
     */
    private String uuid;
    /**
     * Only set through setUrl; never parsed from the link and not written to a Parcel.
     */
    private String url;
    private ArrayList<MeglinkParameter> parameters;

    /**
     * allEnabled, preview, upcoming, inbox and note are parsed from the link by the string
     * constructor and setLinkWithParameters; video, socialLoginWebsite and html only ever come
     * from arguments, the parcel or setters.
     */
    private boolean allEnabled=false;
    private boolean preview=false;
    private boolean upcoming=false;
    private boolean inbox=false;
    private boolean video=false;
    private boolean socialLoginWebsite;
    private String html=null;
    private boolean note=false;

    /**
     * Neither of these two fields is written to a Parcel, so an unparcelled copy has null and
     * true.
     */
    private RestrictedItem restrictedItem = null;
    private boolean showAsFullScreen = true;

    /**
     * Reads values in exactly the order writeToParcel writes them. The flags come from the parcel
     * rather than being re-parsed, which matters because the written link has already lost markers
     * such as "/all" or "/note"; parameters, path, entity, action and uuid are rebuilt from that
     * link.
     */
    public Meglink(Parcel source) {
        link = source.readString();
        setLink(link);
        loadParameters();
        eventIdentifier = source.readString();
        allEnabled = source.readInt() == 1;
        preview = source.readInt() == 1;
        upcoming = source.readInt() == 1;
        socialLoginWebsite = source.readInt() == 1;
        inbox = source.readInt() == 1;
        video = source.readInt() == 1;
        note = source.readInt() == 1;
        html = source.readString();

        parsePath();
        parseEntity();
        parseAction();
        parseUuid();
    }

    public Meglink(String link) {
        setLink(link);
        loadParameters();
        parseEventIdentifier();
        parseAllEnabled();
        parsePreview();
        parseUpcoming();
        socialLoginWebsite=false;
        parseInbox();
        setIsVideo(false);
        setHtml(null);
        parseNote();

        parsePath();
        parseEntity();
        parseAction();
        parseUuid();
    }

    /**
     * Takes the flags, identifier and html as given instead of parsing them, so any marker still
     * in the link stays in link, path and action; getSubstructedMeglink uses this to carry a
     * parent's flags onto a shortened link.
     */
    public Meglink(String link, String eventIdentifier, boolean allEnabled, boolean preview, boolean upcoming, boolean socialLoginWebsite, boolean inbox, boolean video, String html, boolean note) {
        setLink(link);
        loadParameters();
        this.eventIdentifier = eventIdentifier;
        this.allEnabled = allEnabled;
        this.preview = preview;
        this.upcoming = upcoming;
        this.socialLoginWebsite = socialLoginWebsite;
        this.inbox = inbox;
        this.video = video;
        this.html = html;
        this.note = note;

        parsePath();
        parseEntity();
        parseAction();
        parseUuid();
    }

    /**
     * Any new field must be written here and read in the Parcel constructor at the same position.
     * uuid and parameters are not written; the Parcel constructor recomputes them from the link.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(eventIdentifier);
        dest.writeInt(allEnabled ? 1 : 0);
        dest.writeInt(preview ? 1 : 0);
        dest.writeInt(upcoming ? 1 : 0);
        dest.writeInt(socialLoginWebsite ? 1 : 0);
        dest.writeInt(inbox ? 1 : 0);
        dest.writeInt(video ? 1 : 0);
        dest.writeInt(note ? 1 : 0);
        dest.writeString(html);
    }

    public static final Parcelable.Creator<Meglink> CREATOR
            = new Parcelable.Creator<Meglink>() {
        public Meglink createFromParcel(Parcel in) {
            return new Meglink(in);
        }

        public Meglink[] newArray(int size) {
            return new Meglink[size];
        }
    };

    /**
     * Removes every space but re-parses nothing; setLinkWithParameters refreshes the derived
     * fields. A null link stays null.
     */
    public void setLink(String link) {
        this.link = link;
        if (this.link == null) {
            return;
        }

        this.link = this.link.replace(" ", ""); //a meglink can not contain spaces
    }

    /**
     * Repeats the string constructor's parsing on a new link, except that socialLoginWebsite,
     * video and html keep their current values instead of being reset. Because parseUuid keeps a
     * non-empty uuid, the previous link's uuid survives unless setUuid clears it first.
     */
    public void setLinkWithParameters(String link) {
        setLink(link);
        loadParameters();
        parseEventIdentifier();
        parseAllEnabled();
        parsePreview();
        parseUpcoming();
        setIsSocialLoginWebsite(socialLoginWebsite);
        parseInbox();
        setIsVideo(video);
        setHtml(html);
        parseNote();

        parsePath();
        parseEntity();
        parseAction();
        parseUuid();
    }

    private void parsePath() { //get the path from the link
        if (link == null) {
            return;
        }

        path = null;
        try {
            URI uri = new URI(link);
            if(uri.getScheme() != null) {
                path = uri.getScheme();
            }
            if(uri.getAuthority() != null) {
                path = (path != null ? path + "://" : "") + uri.getAuthority();
            }
            if(uri.getPath() != null) {
                path = (path != null ? path : "") + uri.getPath();
            }
            if(path != null) {
                pathPieces = path.split("/");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void parseEventIdentifier() { //reads the event identifier from the parameters or from the link
        if(hasParameter("eventIdentifier")) {
            eventIdentifier = getMeglinkParameterValue("eventIdentifier");
            return;
        } else if(hasParameter("event_identifier")) {
            eventIdentifier = getMeglinkParameterValue("event_identifier");
            return;
        }
        String linkWithoutEventIdentifier = MeglinkUtils.constructMeglinkWithEventIdentifier(link);
        if (linkWithoutEventIdentifier == null) {
            return;
        }
        if(linkWithoutEventIdentifier.startsWith("meg-")) {
            String target = linkWithoutEventIdentifier.substring(0, linkWithoutEventIdentifier.indexOf("/") + 2);
            linkWithoutEventIdentifier = linkWithoutEventIdentifier.replace(target, "");
        }
        if(linkWithoutEventIdentifier.startsWith("meglink")) {
            String target = linkWithoutEventIdentifier.substring(0, linkWithoutEventIdentifier.indexOf("/") + 2);
            linkWithoutEventIdentifier = linkWithoutEventIdentifier.replace(target, "");
        }
        if(linkWithoutEventIdentifier.contains("events")) {
            linkWithoutEventIdentifier = linkWithoutEventIdentifier.replace("events/", "");
        }
        if (linkWithoutEventIdentifier.isEmpty()) {
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(linkWithoutEventIdentifier, "/");
        eventIdentifier = tokenizer.nextToken();
    }

    /**
     * Sets note only when "note" appears without "notes"; every "/note" is then cut from the link
     * so path, action and uuid ignore it. Example: ".../sessions/42/note" becomes
     * ".../sessions/42".
     */
    private void parseNote() {
        note = false;
        if (link == null) {
            return;
        }
        if (link.contains("note") && !link.contains("notes") && !link.contains("notes_only") && !link.contains("notesonly")) {
            link = link.replace("/note", "");
            note = true;
        }
    }

    /**
     * A "/all" segment in the link wins and is cut out. Otherwise the first matching parameter
     * rule decides: all, then show_all, then the three show_ parameters together, then the two
     * session parameters together, then show_subsessions alone. Boolean.parseBoolean treats
     * anything but "true" (any case) as false. Example: show_parent_sessions=true with
     * show_subsessions=false gives false; show_parent_sessions alone matches no rule and leaves
     * false.
     */
    private void parseAllEnabled() {
        allEnabled = false;
        if (link == null) {
            return;
        }
        if (link.contains("/all")) {
            link = link.replace("/all", "");
            allEnabled = true;
        } else if(hasParameter(MeglinkUtils.MeglinkParams.all.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.all.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_all.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_all.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_parent_sessions.name())
                && hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name())
                && hasParameter(MeglinkUtils.MeglinkParams.show_preview.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_parent_sessions.name()))
                    && Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name()))
                    && Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_preview.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_parent_sessions.name())
                && hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_parent_sessions.name()))
                    && Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_subsessions.name())) {
            allEnabled = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_subsessions.name()));
        }
    }

    /**
     * Same pattern as parseAllEnabled: a "/upcoming" segment is cut and wins, then the upcoming
     * parameter, then show_upcoming.
     */
    private void parseUpcoming() {
        upcoming = false;
        if (link == null) {
            return;
        }
        if (link.contains("/upcoming")) {
            link = link.replace("/upcoming", "");
            upcoming = true;
        } else if(hasParameter(MeglinkUtils.MeglinkParams.upcoming.name())) {
            upcoming = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.upcoming.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_upcoming.name())) {
            upcoming = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_upcoming.name()));
        }
    }

    /**
     * A "/preview" segment is cut and wins; show_preview is checked before preview, so when both
     * are present show_preview decides.
     */
    private void parsePreview() {
        preview = false;
        if (link == null) {
            return;
        }
        if (link.contains("/preview")) {
            link = link.replace("/preview", "");
            preview = true;
        } else if(hasParameter(MeglinkUtils.MeglinkParams.show_preview.name())) {
            preview = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_preview.name()));
        } else if(hasParameter(MeglinkUtils.MeglinkParams.preview.name())) {
            preview = Boolean.parseBoolean(getMeglinkParameterValue(MeglinkUtils.MeglinkParams.preview.name()));
        }
    }

    /**
     * Unlike the other flag parsers this leaves the link untouched, so inbox segments stay in
     * path, action and uuid.
     */
    private void parseInbox() {
        inbox = false;
        if (link == null) {
            return;
        }
        if(link.contains("inbox") || link.contains("messages/collection") || link.contains("message/collection") || link.contains("messages") || link.contains("messages_inbox")) {
            inbox = true;
        }
    }

    public void setIsVideo(boolean video) {
        this.video = video;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * The entity comes from the segment before the last: ".../sessions/42/" is trimmed to
     * ".../sessions/42", "/42" is removed, and "sessions" is resolved. A link with no slash is
     * resolved whole. The trailing slash is restored so later parsers and getLink see it again.
     */
    private void parseEntity() {
        entity = DatabaseEntityHelper.DatabaseEntityAliases.NONE;
        if (link == null) {
            return;
        }
        try {
            boolean linkEndsWithSlash = false;
            if (!this.link.isEmpty() && !this.link.equals("null") && (this.link.length() > 1) && this.link.substring(this.link.length() - 1).equals("/")) { //remember the trailing slash so it can be restored afterwards
                linkEndsWithSlash = true;
            }

            // trimTrailingSlash returns null for an empty link, so an empty link becomes null
            // here.
            link = trimTrailingSlash();
            if (link == null || link.isEmpty() || link.equals("null")) {
                return;
            }

            String linkWithoutEntity = null;
            if(link.contains("/")) { //in the case we have the entity at the end
                linkWithoutEntity = link.substring(link.lastIndexOf("/"));
                String result = link.replace(linkWithoutEntity, "");
                entity = DatabaseEntityHelper.resolveToDatabaseEntity(result.substring(result.lastIndexOf("/") + 1));
            } else { //in the case we have the entity at the beginning
                entity = DatabaseEntityHelper.resolveToDatabaseEntity(link);
            }

            if (linkEndsWithSlash) {
                link = link.concat("/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes everything after the last slash once one trailing slash is dropped, query included:
     * ".../sessions/42?x=1" gives "42?x=1", and a link without slashes gives the whole link.
     */
    private void parseAction() {
        action = "";
        if (link == null) {
            return;
        }
        try {
            boolean linkEndsWithSlash = false;
            if (!this.link.isEmpty() && !this.link.equals("null") && (this.link.length() > 1) && this.link.substring(this.link.length() - 1).equals("/")) { //remember the trailing slash so it can be restored afterwards
                linkEndsWithSlash = true;
            }

            link = trimTrailingSlash();
            if (link == null) {
                return;
            }

            action = link.substring(link.lastIndexOf("/") + 1); //the last piece of the link

            if (linkEndsWithSlash) {
                link = link.concat("/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty uuid, from an earlier parse or setUuid, is kept. Otherwise the last segment is
     * taken and cut before the first '?': ".../sessions/42?x=1" gives "42".
     */
    private void parseUuid() {
        if(!TextUtils.isEmpty(uuid)) {
            return;
        }
        uuid = "";
        if (link == null) {
            return;
        }
        try {
            boolean isFullLink = link.indexOf('?') != -1 ? true : false;
            boolean linkEndsWithSlash = false;
            if (!this.link.isEmpty() && !this.link.equals("null") && (this.link.length() > 1) && this.link.substring(this.link.length() - 1).equals("/")) { //remember the trailing slash so it can be restored afterwards
                linkEndsWithSlash = true;
            }

            link = trimTrailingSlash();
            if (link == null) {
                return;
            }

            if(isFullLink) {
                uuid = link.substring(link.lastIndexOf("/") + 1, link.indexOf('?'));
            } else {
                uuid = link.substring(link.lastIndexOf("/") + 1);
            }

            if (linkEndsWithSlash) {
                link = link.concat("/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * MeglinkUtils.parseParameters is handed this instance, and the flag parsers query the result
     * through hasParameter, so this must run after setLink and before them; later, they would see
     * no parameters or those of the previous link.
     */
    private void loadParameters() {
        parameters = MeglinkUtils.parseParameters(this);
    }

    public void setParameters(ArrayList<MeglinkParameter> parameters) {
        this.parameters = parameters;
    }

    public void setIsSocialLoginWebsite(boolean socialLoginWebsite) {
        this.socialLoginWebsite = socialLoginWebsite;
    }

    public String getLink() {
        return link;
    }

    public String getPath() {
        return path;
    }

    public String[] getPathPieces() {
        return pathPieces;
    }

    public ArrayList<MeglinkParameter> getParameters() {
        return parameters;
    }

    /**
     * Matches keys ignoring case and returns the first match's value, so with duplicate keys the
     * earliest entry wins; null for a null name, no parameter list or no match.
     */
    public String getMeglinkParameterValue(String name) {
        if(name == null) {
            return null;
        }
        if(getParameters() == null) {
            return null;
        }
        for(MeglinkParameter infoType : getParameters()) {
            if(infoType.getKey().equalsIgnoreCase(name)) {
                return infoType.getValue();
            }
        }
        return null;
    }

    /**
     * Same case-insensitive first-match lookup as getMeglinkParameterValue, returning the whole
     * entry.
     */
    public MeglinkParameter getMeglinkParameter(String name) {
        if(name == null) {
            return null;
        }
        if(getParameters() == null) {
            return null;
        }
        for(MeglinkParameter infoType : getParameters()) {
            if(infoType.getKey().equalsIgnoreCase(name)) {
                return infoType;
            }
        }
        return null;
    }

    public boolean hasParameter(String name) {
        if(name == null) {
            return false;
        }
        if(getParameters() == null) {
            return false;
        }
        for(MeglinkParameter infoType : getParameters()) {
            if(infoType.getKey().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasParameters() {
        if(getParameters() == null) {
            return false;
        }
        return getParameters().size() > 0;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
        return entity;
    }

    public String getAction() {
        return action;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    /**
     * Resolved through the EventsManager singleton, so the result depends on the events it
     * currently holds.
     */
    public Event getEvent() {
        return EventsManager.getInstance().getEventWithIdentifier(getEventIdentifier());
    }

    public boolean isEventsListMeglink() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.equalsIgnoreCase("meglink://events") || link.equalsIgnoreCase("meglink://events/");
    }

    /**
     * Lowercases the link with the default locale and looks for the text of any of five entity
     * aliases anywhere in it.
     */
    public boolean isFavoriteMeglink() {
        if(link == null) {
            return false;
        }
        String stringLowerCase = link.toLowerCase(Locale.getDefault());
        boolean isFavorite = stringLowerCase.contains(DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES.toString().toLowerCase(Locale.getDefault()));
        boolean isFavoriteAndNotes = stringLowerCase.contains(DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES.toString().toLowerCase(Locale.getDefault()));
        boolean isFavoriteNotes = stringLowerCase.contains(DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY.toString().toLowerCase(Locale.getDefault()));
        boolean isNotesFavorite = stringLowerCase.contains(DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY.toString().toLowerCase(Locale.getDefault()));
        boolean isNotes = stringLowerCase.contains(DatabaseEntityHelper.DatabaseEntityAliases.NOTES.toString().toLowerCase(Locale.getDefault()));
        if (isFavorite || isFavoriteAndNotes || isFavoriteNotes || isNotesFavorite || isNotes) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches a lowercase ".pdf" anywhere or an uppercase ".PDF" only at the end.
     */
    public boolean isPDF() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains(".pdf") || link.endsWith(".pdf") || link.endsWith(".PDF");
    }

    public boolean isMail() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("mailto:") || link.contains("mail:");
    }

    /**
     * Matches scheme forms such as "tel:" and path forms such as "tel/" anywhere in the link.
     */
    public boolean isTelephone() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("tel:") || link.contains("call:") || link.contains("phone:") || link.contains("tel/") || link.contains("call/") || link.contains("phone/");
    }

    /**
     * A prefix test: links starting with http, https or www count, a link with http later in it
     * does not.
     */
    public boolean isWebsite() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.startsWith("http") || link.startsWith("https") || link.startsWith("www");
    }

    public boolean isMapMeglink() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("maps") || link.contains("map_halls_list") || link.contains("favorites_navigation") || link.contains("navigation");
    }

    public boolean isLegalMeglink() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("legal") || link.contains("data_policy") || link.contains("email_notice") || link.contains("terms_of_service");
    }

    public boolean isBeaconMeglink() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("ibeacons");
    }

    /**
     * Null, website, "meg-" and links without "events" count as current; the bare events list does
     * not. Otherwise the link is rewritten through MeglinkUtils and the current event's identifier
     * or uuid must appear in it as a substring. With no current event the answer is false.
     */
    public boolean isCurrentEventMeglink() {
        if(link == null) {
            return true;
        }
        if(isEventsListMeglink()) {
            return false;
        }
        if(isWebsite()) {
            return true;
        }
        if(link.startsWith("meg-")) {
            return true;
        }
        if(!link.contains("events")) {
            return true;
        }

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent == null) {
            return false;
        }
        // This overwrites the link field itself, so getLink and equals change after the call while
        // path, entity, action and uuid still describe the earlier link.
        link = MeglinkUtils.constructMeglinkWithEventIdentifier(link);
        if(link != null) {
            link = link.replace(" ", "");
        }
        if(currentEvent.getIdentifier() != null && link.contains(currentEvent.getIdentifier())) {
            return true;
        } else if(currentEvent.getUuid() != null && link.contains(currentEvent.getUuid())) {
            return true;
        }
        return false;
    }

    /**
     * True in three cases: a networking, attendee or scan link that is neither a favourites nor a
     * note link and starts with neither "meg-" nor http; any email_verification_successful link;
     * or the action "password-reset-successful".
     */
    public boolean isNetworkingMeglink() {
        if(link != null && !isFavoriteMeglink() && !isNote()
                && (link.contains("networking") || link.contains("attendee") || link.contains("scan"))
                && !link.startsWith("meg-") && !link.startsWith("http")) {
            return true;
        }
        if(link != null && link.contains("email_verification_successful")) {
            return true;
        }
        return action != null && action.equalsIgnoreCase("password-reset-successful");
    }

    public boolean isGeneral() {
        if(getPathPieces() == null || getPathPieces().length == 0) {
            return false;
        }
        String substructedMeglinkFirstPiece = getSubstructedMeglink().getPathPieces()[0];
        boolean isGeneral = false;

        if(action != null && action.equalsIgnoreCase("general")) {
            isGeneral = true;
        } else if(path != null && path.contains("general")) {
            isGeneral = true;
        } else if(substructedMeglinkFirstPiece != null && substructedMeglinkFirstPiece.equals("general")) {
            isGeneral = true;
        }
        return isGeneral;
    }

    public boolean isCollection() {
        if(getPathPieces() == null || getPathPieces().length == 0) {
            return false;
        }
        String substructedMeglinkFirstPiece = getSubstructedMeglink().getPathPieces()[0];
        String substructedMeglinkSecondPiece = "";
        if(getSubstructedMeglink().getPathPieces().length > 1) {
            substructedMeglinkSecondPiece = getSubstructedMeglink().getPathPieces()[1];
        }
        boolean isCollection = false;

        if(action != null && action.equalsIgnoreCase("collection")) {
            isCollection = true;
        } else if(path != null && path.contains("collection")) {
            isCollection = true;
        } else if(substructedMeglinkSecondPiece != null && substructedMeglinkSecondPiece.equals("collection")) {
            isCollection = true;
        } else if(DatabaseEntityHelper.isEntity(substructedMeglinkFirstPiece) && TextUtils.isEmpty(substructedMeglinkSecondPiece)) {
            isCollection = true;
        }
        return isCollection;
    }

    /**
     * Requires a non-null link. When the link contains "meglink" or "meg-" anywhere, cuts the text
     * up to the first slash plus one character (a scheme's "://"), then removes "events/<current
     * identifier>/" when a current event exists; other events keep their prefix. The flag-carrying
     * constructor then reuses this link's flags and identifier but parses its own path, entity,
     * action, uuid and parameters.
     */
    public Meglink getSubstructedMeglink() { //the link without its scheme and the current event prefix
        String linkWithoutEventIdentifier = link;
        if(link.contains("meglink") || link.contains("meg-")) {
            String target = linkWithoutEventIdentifier.substring(0, linkWithoutEventIdentifier.indexOf("/") + 2);
            linkWithoutEventIdentifier = linkWithoutEventIdentifier.replace(target, "");
        }
        if(link.contains("events")) {
            Event event = EventsManager.getInstance().getCurrentEvent();
            if(event != null) {
                linkWithoutEventIdentifier = linkWithoutEventIdentifier.replace("events/" + event.getIdentifier() + "/", "");
            }
        }
        Meglink substructedMeglink = new Meglink(linkWithoutEventIdentifier, eventIdentifier, allEnabled, preview, upcoming, socialLoginWebsite, inbox, video, html, note);
        return substructedMeglink;
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isAllEnabled() {
        return allEnabled;
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public boolean isNote() {
        return note;
    }

    public boolean isHome() {
        if(TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("home") || link.contains("home_screen");
    }

    /**
     * Requires a non-null link.
     */
    public boolean isFlexibleList() {
        return link.contains("lists");
    }

    public boolean isInbox() {
        return inbox;
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * Counts html only when it has non-whitespace content.
     */
    public boolean isHtml() {
        return html != null && !TextUtils.isEmpty(html.trim());
    }

    public String getHtml() {
        return html;
    }

    public boolean isMessageMeglink() {
        if(link == null) {
            return false;
        }

        return link.contains("message") || link.contains("message/");
    }

    /**
     * True only when a "service" parameter exists with a non-empty value.
     */
    public boolean hasServiceAsParameter() {
        return getParameters() != null && hasParameter("service") && !TextUtils.isEmpty(getMeglinkParameterValue("service"));
    }

    public boolean isSocialLoginWebsite() {
        return socialLoginWebsite;
    }

    /**
     * Drops at most one trailing slash ("a//" becomes "a/") and strips spaces, writing the result
     * back to link as well as returning it. An empty link returns null without touching the field,
     * but each caller assigns the return value to link.
     */
    private String trimTrailingSlash() {
        if (link == null) {
            return null;
        }

        if (link.length() < 1) {
            return null;
        }

        if (link.substring(link.length() - 1).equals("/")) {
            link = link.substring(0, link.length() - 1);
        }

        link = link.replace(" ", ""); //a meglink can not contain spaces
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two meglinks are equal when their links match ignoring case; flags, parameters and the other
     * derived fields play no part, and a null link on the other object makes them unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Meglink)) {
            return false;
        }
        Meglink meglink = (Meglink) obj;
        if(meglink.getLink() == null) {
            return false;
        }
        return meglink.getLink().equalsIgnoreCase(link);
    }

    public RestrictedItem getRestrictedItem() {
        return restrictedItem;
    }

    public void setRestrictedItem(RestrictedItem restrictedItem) {
        this.restrictedItem = restrictedItem;
    }

    public boolean showAsFullScreen() {
        return showAsFullScreen;
    }

    public void setShowAsFullScreen(boolean showAsFullScreen) {
        this.showAsFullScreen = showAsFullScreen;
    }
}
