/*
 * Holds one scanned contact record: identifiers, name parts, company and address fields, a
 * category, a soft-delete flag and the timestamps of the last local category and deletion changes.
 * Setters fill it, for example from a database row, and getters feed it back to storage and the
 * UI. getScanFullName and getFirstLetter derive display values with fallbacks, so they return a
 * usable string even when name fields are missing. getTextForScanKey maps column-style keys to
 * field text. The two JSON builders emit the category or deletion state with its change time in
 * seconds for syncing.
 */
package com.sollezo.scan.database;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.list.ScanCategory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Scan {
    /**
     * Soft-delete flag; a deleted scan stays stored and is reported through toDeletionJSONObject.
     */
    private boolean deleted = false;
    private String category = null;
    /**
     * Epoch milliseconds, rendered as text by formatScanTimestamp.
     */
    private long scanTimestamp = 0;
    /**
     * Epoch milliseconds of the last local category change; sent in seconds by
     * toCategoryJSONObject.
     */
    private long syncCategoryTimestamp = 0;
    /**
     * Epoch milliseconds of the last local deletion; sent in seconds by toDeletionJSONObject.
     */
    private long syncDeletionTimestamp = 0;
    private String scanId;
    private String uuid;
    private String firstName = null;
    private String lastName = null;
    private String fullName = null;
    /**
     * Explicit override for the index letter; while null, getFirstLetter derives it from the last
     * name.
     */
    private String firstLetter = null;
    private String academicDegree = null;
    private String company1;
    private String company2;
    private String company3;
    private String email = null;
    private String webSite = null;
    private String phone = null;
    private String fax = null;
    private String street = null;
    private String zip = null;
    private String city = null;
    private String country = null;
    private String etag;

    public String getUuid() {
        return uuid;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany1() {
        return company1;
    }

    public String getCompany2() {
        return company2;
    }

    public String getCompany3() {
        return company3;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebSite() {
        return webSite;
    }

    /**
     * Returns the stored letter if set; otherwise the first character of the last name, such as
     * "B" for "Brown"; otherwise "*" for a null or empty last name.
     */
    String getFirstLetter() {
        if (firstLetter != null) {
            return firstLetter;
        }
        try {
            if (!TextUtils.isEmpty(getLastName()) && getLastName().length() >= 1) {
                return getLastName().substring(0, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "*";
    }

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    /**
     * Renders scanTimestamp in the device's default time zone with a numeric offset, such as
     * "+01:00" on Android. Digits and symbols follow a locale built from the device language. A
     * timestamp of 0 yields the epoch expressed in local time.
     */
    private String formatScanTimestamp() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(scanTimestamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", new Locale(
                LocalizationManager.getDeviceLanguage()));
        format.setTimeZone(calendar.getTimeZone());
        return format.format(new Date(calendar.getTimeInMillis()));
    }

    public long getSyncCategoryTimestamp() {
        return syncCategoryTimestamp;
    }

    public long getSyncDeletionTimestamp() {
        return syncDeletionTimestamp;
    }

    public String getCategory() {
        return category;
    }

    String getAcademicDegree() {
        return academicDegree;
    }

    public String getFax() {
        return fax;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getScanID() {
        return scanId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Falls back in three steps: the stored full name, then a name composed from degree, first and
     * last name, then the scan id. Example: no full name, degree "Dr.", first "Ann", last "Lee"
     * gives "Dr. Ann Lee". With no name parts at all, the scan id is returned, which may itself be
     * null.
     */
    public String getScanFullName() {
        if (!TextUtils.isEmpty(getFullName())) {
            return getFullName();
        }

        // Passing null as the first argument skips the full-name shortcut, so the name is composed
        // from its parts.
        String firstAndLastName = getFullName(null, getAcademicDegree(), getFirstName(), getLastName());

        if (!TextUtils.isEmpty(firstAndLastName)) {
            return firstAndLastName;
        }

        return getScanID();
    }

    /**
     * Returns fullName unchanged when non-empty. Otherwise it joins first and last name with a
     * space, or uses whichever one is present. The degree is prefixed only when some name exists,
     * so a degree alone yields "". Returns "" rather than null when nothing is available.
     */
    public String getFullName(String fullName, String academicDegree, String firstName, String lastName) {
        if (!TextUtils.isEmpty(fullName)) {
            return fullName;
        }

        String result = "";

        if ((!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))) {
            result = firstName.concat(" ").concat(lastName);
        }

        if ((TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))) {
            result = lastName;
        }

        if ((!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
            result = firstName;
        }

        if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(academicDegree)) {
            result = academicDegree.concat(" ").concat(result);
        }

        return result;
    }

    /**
     * Returns null when no category is set. Otherwise it converts the category string to a
     * category type and returns that category's icon.
     */
    public Drawable getDrawable(Context context) {
        String category = getCategory();
        if (TextUtils.isEmpty(category)) {
            return null;
        }
        return new ScanCategory(context, ScanUtils.toCategoryType(category)).getDrawable();
    }

    public String getEtag() {
        return etag;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setScanTimestamp(long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public void setSyncCategoryTimestamp(long syncCategoryTimestamp) {
        this.syncCategoryTimestamp = syncCategoryTimestamp;
    }

    public void setSyncDeletionTimestamp(long syncDeletionTimestamp) {
        this.syncDeletionTimestamp = syncDeletionTimestamp;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setScanID(String scanID) {
        this.scanId = scanID;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setAcademicDegree(String degree) {
        this.academicDegree = degree;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCompany1(String company1) {
        this.company1 = company1;
    }

    public void setCompany2(String company2) {
        this.company2 = company2;
    }

    public void setCompany3(String company3) {
        this.company3 = company3;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Builds the sync payload for a category change. The timestamp is divided by 1000, so 1500 ms
     * becomes 1 second. If the category is null, org.json's put removes the value key instead of
     * storing null.
     */
    public JSONObject toCategoryJSONObject() {
        JSONObject jsonScans = new JSONObject();
        try {
            jsonScans.put(ScansManager.TIMESTAMP_KEY, getSyncCategoryTimestamp() / 1000);
            jsonScans.put(ScansManager.VALUE_KEY, getCategory());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonScans;
    }

    /**
     * Builds the sync payload for a deletion. The timestamp is in whole seconds, and the deleted
     * flag is always present as a boolean.
     */
    public JSONObject toDeletionJSONObject() {
        JSONObject jsonScans = new JSONObject();
        try {
            jsonScans.put(ScansManager.TIMESTAMP_KEY, getSyncDeletionTimestamp() / 1000);
            jsonScans.put(ScansManager.DELETED_KEY, isDeleted());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonScans;
    }

    /**
     * Returns "" for an empty key, an unrecognised key, or a field that is null.
     */
    public String getTextForScanKey(final String key) {
        return lookupScanValue(key, this);
    }

    /**
     * The keys are the column names used by the scan table. Keys such as "full_name" or "uuid"
     * have no case here and yield "". formatScanTimestamp never returns null, so "scan_timestamp"
     * always produces text.
     */
    private static String lookupScanValue(final String key, Scan scan) {
        if (TextUtils.isEmpty(key)) return "";
        switch (key) {
            case "scan_timestamp":
                if (scan.formatScanTimestamp() != null) {
                    return scan.formatScanTimestamp();
                }
                break;
            case "first_name":
                if (scan.getFirstName() != null) {
                    return scan.getFirstName();
                }
                break;
            case "last_name":
                if (scan.getLastName() != null) {
                    return scan.getLastName();
                }
                break;
            case "academic_degree":
                if (scan.getAcademicDegree() != null) {
                    return scan.getAcademicDegree();
                }
                break;
            case "category":
                if (scan.getCategory() != null) {
                    return scan.getCategory();
                }
                break;
            case "company_1":
                if (scan.getCompany1() != null) {
                    return scan.getCompany1();
                }
                break;
            case "company_2":
                if (scan.getCompany2() != null) {
                    return scan.getCompany2();
                }
                break;
            case "company_3":
                if (scan.getCompany3() != null) {
                    return scan.getCompany3();
                }
                break;
            case "email":
                if (scan.getEmail() != null) {
                    return scan.getEmail();
                }
                break;
            case "website":
                if (scan.getWebSite() != null) {
                    return scan.getWebSite();
                }
                break;
            case "phone":
                if (scan.getPhone() != null) {
                    return scan.getPhone();
                }
                break;
            case "fax":
                if (scan.getFax() != null) {
                    return scan.getFax();
                }
                break;
            case "street":
                if (scan.getStreet() != null) {
                    return scan.getStreet();
                }
                break;
            case "zip":
                if (scan.getZip() != null) {
                    return scan.getZip();
                }
                break;
            case "city":
                if (scan.getCity() != null) {
                    return scan.getCity();
                }
                break;
            case "country":
                if (scan.getCountry() != null) {
                    return scan.getCountry();
                }
                break;
        }
        return "";
    }
}
