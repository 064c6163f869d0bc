package com.sollezo.map;

/**
 * Clicks and floor selections from the map's bottom action bar. The map parent forwards both to
 * the mode fragment it shows.
 */
public interface OnBottomBarListener {

    /**
     * @param id view id of the bottom bar item
     * @return true when the click was handled
     */
    boolean onBottomBarItemClick(int id);

    /**
     * @param position position of the floor picked in the bottom bar spinner
     * @return true when the selection was handled
     */
    boolean onBottomBarSpinnerItemSelected(int position);
}
