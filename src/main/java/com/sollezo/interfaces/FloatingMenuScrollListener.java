package com.sollezo.interfaces;

/**
 * Told by a list's scroll detector to slide a floating button or menu out of the way while the
 * list scrolls down, and back when it scrolls up.
 */
public interface FloatingMenuScrollListener {

    void onFloatingMenuHide();

    /**
     * @param animateMenu true to run the show animation even if the control already counts as
     *                    visible
     */
    void onFloatingMenuShow(boolean animateMenu);
}
