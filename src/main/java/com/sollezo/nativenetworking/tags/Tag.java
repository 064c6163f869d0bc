/*
 * Holds a tag's title together with its display styling: background colour, text colour and text
 * size in sp, as TagsManager applies it. Sorting goes through a Collator for the locale of the
 * context held by MultiEventsApplication.mActivityRef. equals and hashCode compare titles
 * case-insensitively, so tags sort and match without regard to letter case.
 */
package com.sollezo.nativenetworking.tags;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import com.sollezo.MultiEventsApplication;

import java.text.Collator;

public class Tag implements Comparable<Tag> {

    private String title;
    private int backgroundColor;
    private int textColor;
    private int textSize;

    /**
     * Default styling for tags parsed from JSON: black background, white text, size 14.
     */
    Tag(String title) {
        this.title = title;
        backgroundColor = Color.BLACK;
        textColor = Color.WHITE;
        textSize = 14;
    }

    public Tag(String title, int backgroundColor, int textColor, int textSize) {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize = textSize;
    }


    public String getTitle() {
        return title;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public int compareTo(Tag o) {
        final Context context = MultiEventsApplication.mActivityRef.get();
        final Configuration config = context.getResources().getConfiguration();
        Collator collator = Collator.getInstance(config.locale);
        // SECONDARY strength counts base letters and accents but ignores case, so "apple" and
        // "Apple" compare as 0 while "resume" and "résumé" do not.
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(this.getTitle(), o.getTitle());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag other = (Tag) o;
        return (other.title.equalsIgnoreCase(this.title));
    }

    @Override
    public int hashCode() {
        // Folds each character the same way equalsIgnoreCase compares them.
        int h = 0;
        for (int i = 0; i < title.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(title.charAt(i)));
        }
        return h;
    }
}
