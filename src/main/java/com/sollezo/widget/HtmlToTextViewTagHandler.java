package com.sollezo.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Html.fromHtml already turns ul/li into bullets. This handler gets the tags it leaves out:
 * ordered lists have their bullets replaced by numbers, table rows and cells are put on lines
 * and separated, and code becomes monospace. One instance is meant for one fromHtml call.
 */
public class HtmlToTextViewTagHandler implements Html.TagHandler {

    /**
     * Indent of a numbered item in pixels, about what a bullet takes.
     */
    private static final int ORDERED_LIST_INDENT = 20;

    private static final String CELL_SEPARATOR = "   ";

    /**
     * Output positions where the open ol and code/pre tags started. Nested tags stack.
     */
    private final Deque<Integer> orderedListStarts = new ArrayDeque<>();
    private final Deque<Integer> codeStarts = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String lowerCaseTag = tag.toLowerCase();

        switch (lowerCaseTag) {
            case "ol":
                if (opening) {
                    orderedListStarts.push(output.length());
                } else if (!orderedListStarts.isEmpty()) {
                    numberListItems(output, orderedListStarts.pop(), output.length());
                }
                break;

            case "tr":
                // Every row starts and ends on a line of its own.
                ensureLineBreak(output);
                break;

            case "td":
            case "th":
                // Cells after the first in a row are set apart from the one before.
                if (opening && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append(CELL_SEPARATOR);
                }
                break;

            case "code":
            case "pre":
                if (opening) {
                    codeStarts.push(output.length());
                } else if (!codeStarts.isEmpty()) {
                    int start = codeStarts.pop();
                    if (start < output.length()) {
                        output.setSpan(new TypefaceSpan("monospace"), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The li items of this list came out as bullets. Each bullet between start and end is removed
     * and "1. ", "2. " … is written at the start of its item instead. Inner ordered lists were
     * numbered when they closed, so their bullets are gone by now; bullets of an inner ul lie
     * inside an item of this list and are left as they are.
     */
    private void numberListItems(Editable output, int start, int end) {
        BulletSpan[] bullets = output.getSpans(start, end, BulletSpan.class);
        if (bullets.length == 0) {
            return;
        }

        Arrays.sort(bullets, new Comparator<BulletSpan>() {
            @Override
            public int compare(BulletSpan first, BulletSpan second) {
                int byStart = output.getSpanStart(first) - output.getSpanStart(second);
                return byStart != 0 ? byStart : output.getSpanEnd(second) - output.getSpanEnd(first);
            }
        });

        // Only the items of this list are numbered; a bullet inside one of them belongs to an inner ul.
        List<BulletSpan> items = new ArrayList<>();
        int itemsEnd = -1;
        for (BulletSpan bullet : bullets) {
            if (output.getSpanStart(bullet) >= itemsEnd) {
                items.add(bullet);
                itemsEnd = output.getSpanEnd(bullet);
            }
        }

        // From the last item back, so inserting a number does not move the items still to do.
        for (int i = items.size() - 1; i >= 0; i--) {
            BulletSpan bullet = items.get(i);
            int itemStart = output.getSpanStart(bullet);
            int itemEnd = output.getSpanEnd(bullet);
            output.removeSpan(bullet);

            String number = (i + 1) + ". ";
            output.insert(itemStart, number);
            output.setSpan(new LeadingMarginSpan.Standard(ORDERED_LIST_INDENT), itemStart,
                    itemEnd + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void ensureLineBreak(Editable output) {
        int length = output.length();
        if (length > 0 && output.charAt(length - 1) != '\n') {
            output.append('\n');
        }
    }
}
