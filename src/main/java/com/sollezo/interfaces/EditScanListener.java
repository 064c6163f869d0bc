package com.sollezo.interfaces;

/**
 * Told when the scans edit mode ends, so the list can reload what was deleted or changed.
 */
public interface EditScanListener {

    void onScanDeleted();
}
