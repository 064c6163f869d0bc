package com.artifex.mupdf;

/**
 * The table of contents state of the open document, shared between the viewer and an outline
 * screen. Opening another document clears it with set(null).
 */
public class OutlineActivityData {

    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }
}
