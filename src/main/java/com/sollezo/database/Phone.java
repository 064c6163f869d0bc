/*
 * Parses a comma-separated phone string into Phone objects and copies Phone lists into new lists.
 * Each comma-separated entry is read as a number, optionally followed by ";" and a type. For
 * example, "123;work,456" gives Phone("123","work") and Phone("456",null).
 */
package com.sollezo.database;

import android.text.TextUtils;

import java.util.ArrayList;

public class Phone {
    private String number;
    private String type;

    Phone(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static ArrayList<Phone> getPhoneVector(String phones) {
        ArrayList<Phone> result = new ArrayList<Phone>();

        if(TextUtils.isEmpty(phones)){
            return result;
        }
        String[] phonesArray = phones.split(",");

        for (String phone : phonesArray) {
            // Any part after the second ";" is ignored. An empty interior entry such as the middle
            // of "1,,2" yields Phone("", null).
            String[] phoneArray = phone.split(";");
            String type = null;
            if(phoneArray.length > 1) {
                type = phoneArray[1];
            }
            result.add(new Phone(phoneArray[0], type));
        }
        return result;
    }

    public static ArrayList<Phone> getPhoneVectorFromList(ArrayList<Phone> phonesList) {
        ArrayList<Phone> phones = new ArrayList<Phone>();
        if(phonesList == null) {
            return phones;
        }
        if(phonesList.size() == 0) {
            return phones;
        }
        phones.addAll(phonesList);
        return phones;
    }
}
