/*
 * Holds one email address with an optional type label, and parseEmails builds a list of them from
 * a string of comma-separated "address;type" entries.
 */
package com.sollezo.database;

import java.util.ArrayList;

public class Email {

    private String address = "";
    private String type = "";

    /**
     * Parse a string with email's format into an {@link ArrayList} of {@link Email} objects.<br/>
     * email format: address 1;type 1, address2;type2 ...
     */
    static ArrayList<Email> parseEmails(String pEmailString) {
        // Null or empty input gives null, not an empty list, so callers must check for null.
        if (pEmailString == null || pEmailString.length() == 0) {
            return null;
        }
        // Parts are not trimmed: "a;work, b" gives addresses "a" and " b", and the second type
        // stays "".
        String emails[] = pEmailString.split(",");
        ArrayList<Email> emailsList = new ArrayList<>();
        for (String email : emails) {
            Email e = new Email();
            String emailParts[] = email.split(";");
            e.setAddress(emailParts[0]);
            if (emailParts.length > 1) {
                e.setType(emailParts[1]);
            }
            emailsList.add(e);
        }
        return emailsList;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String pAddress) {
        this.address = pAddress;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        this.type = pType;
    }
}
