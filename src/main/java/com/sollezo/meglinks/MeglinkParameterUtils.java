/*
 * Static forms of Meglink's parameter lookups that work on a bare parameter list. Keys match
 * ignoring case and the first match wins, so a duplicate key later in the list is never seen; a
 * null name or list gives null or false.
 */
package com.sollezo.meglinks;

import java.util.ArrayList;

public class MeglinkParameterUtils {

    public static String getParameter(ArrayList<MeglinkParameter> parameters, String name) {
        if(name == null) {
            return null;
        }
        if(parameters == null) {
            return null;
        }
        for(MeglinkParameter infoType : parameters) {
            if(infoType.getKey().equalsIgnoreCase(name)) {
                return infoType.getValue();
            }
        }
        return null;
    }

    public static boolean hasParameter(ArrayList<MeglinkParameter> parameters, String name) {
        if(name == null) {
            return false;
        }
        if(parameters == null) {
            return false;
        }
        for(MeglinkParameter infoType : parameters) {
            if(infoType.getKey().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
