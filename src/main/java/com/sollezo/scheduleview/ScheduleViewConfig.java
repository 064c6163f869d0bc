/*
 * Holds schedule-view switches in static fields, so every reader in the process sees the same
 * values and a change made anywhere affects all later reads. The static initializer sets the
 * defaults when the class first loads: every flag is true except showFavoriteRight and
 * showHeaderRowTextInMiddle, and defaultLimit is 200.
 */
package com.sollezo.scheduleview;

public class ScheduleViewConfig {

    static int defaultLimit;

    public static boolean showNowLine;

    public static boolean drawHourSeparator;

    public static boolean displayAllDays;

    public static boolean revertScrollEnabled;

    public static boolean scrollToNowEnabled;

    public static boolean mainColorInHeaderColumn;

    public static boolean displayDateInSeparateRow;

    public static boolean mergeOverlappingEvents;

    public static boolean showFavoriteRight;

    public static boolean showHeaderRowTextInMiddle;

    public static boolean drawEventWithShadow;

    static  {

        defaultLimit = 200;

        showNowLine = true;
        drawHourSeparator = true;

        displayAllDays = true;
        revertScrollEnabled = true;

        scrollToNowEnabled = true;
        mainColorInHeaderColumn = true;
        displayDateInSeparateRow = true;

        mergeOverlappingEvents = true;

        showFavoriteRight = false;

        showHeaderRowTextInMiddle = false;

        drawEventWithShadow = true;
    }
}
