/*
 * SAX handler that appends one NewsRSSItem per item element to the caller's list and copies the
 * feed's more-tab UUID and URL onto each. startElement decides which element is open, characters
 * buffers text only inside an item while a tracked element is open, and endElement hands the
 * buffer to the matching setter. Across these callbacks the handler shares the current item, the
 * index into elementNames of the open element, the inItem flag and the text buffer.
 */
package com.sollezo.news;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsRSSParser extends DefaultHandler {

    private final WeakReference<Context> contextRef;
    /**
     * Positions matter: handleEndElement switches on index 0 to 6, and both "content" and
     * "encoded" go to setContent, so reordering this array means changing the switch too.
     */
    private static final String[] elementNames = {"title", "description", "guid", "link", "pubDate", "content", "encoded"};
    private NewsRSSItem currentItem = null;
    private ArrayList<NewsRSSItem> items = null;
    /**
     * -1 means no tracked element is open.
     */
    private int currentIndex = -1;
    private boolean inItem = false;
    private StringBuilder text = new StringBuilder();
    private NewsUrlItem urlItem;

    NewsRSSParser(Context context, ArrayList<NewsRSSItem> itemsList, NewsUrlItem item) {
        this.contextRef = new WeakReference<>(context);
        items = itemsList;
        urlItem = item;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts)
            throws SAXException {
        super.startElement(uri, localName, name, atts);
        handleStartElement(localName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        handleEndElement(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver an element's text in several chunks, so they are appended.
        if (inItem && -1 != currentIndex && null != text) {
            text.append(ch, start, length);
        }
    }

    private void handleStartElement(String localName, Attributes atts) {
        if (localName.equalsIgnoreCase("item")) {
            currentItem = new NewsRSSItem();
            currentItem.setMoreTabUuid(urlItem.getMoreTabUuid());
            currentItem.setNewsFeedUrl(urlItem.getNewsFeedUrl());
            // Resetting the index keeps text between the item start and its first child out of the
            // buffer.
            currentIndex = -1;
            inItem = true;
            items.add(currentItem);
        } else if (localName.equalsIgnoreCase("enclosure")) {
            // an enclosure carries the item's image or pdf
            String imgUrl = atts.getValue("url");
            String type = atts.getValue("type");

            // The type is matched by substring, so "image/jpeg" sets the image URL and
            // "application/pdf" the PDF URL.
            if (null != type && null != currentItem && type.contains("image")) {
                currentItem.setImageUrl(imgUrl);
            }
            if (null != type && null != currentItem && type.contains("pdf")) {
                currentItem.setPdfUrl(imgUrl);
            }
        } else if (localName.equalsIgnoreCase("thumbnail")) {
            // a thumbnail carries the item's image
            String imgUrl = atts.getValue("url");
            // Enclosure and thumbnail both write the image URL, so whichever appears later in the
            // item wins.
            if (null != currentItem) {
                currentItem.setImageUrl(imgUrl);
            }
        } else {
            // Elements outside an item, such as the channel's own title, also set the index, but
            // handleEndElement drops them because inItem is false. A nested untracked child resets
            // the index to -1, so the text of the tracked element around it is then not stored.
            currentIndex = indexOfElement(localName, elementNames);
            text = null;
            if (-1 != currentIndex) {
                text = new StringBuilder();
            }
        }
    }

    private void handleEndElement(String localName) {
        if (localName.equalsIgnoreCase("item")) {
            inItem = false;
        } else if (currentIndex != -1 && inItem) {
            // Dump text
            switch (currentIndex) {
                // title
                case 0:
                    currentItem.setTitle(text.toString());
                    break;
                // description
                case 1:
                    currentItem.setDescription(text.toString());
                    break;
                // guid
                case 2:
                    currentItem.setGuid(text.toString());
                    break;
                // link
                case 3:
                    currentItem.setLink(text.toString());
                    break;
                // pubDate
                case 4:
                    currentItem.parsePubDate(contextRef.get(), text.toString());
                    break;
                case 5:
                case 6:
                    // content
                    if (text.length() > 0) {
                        // Empty text is skipped, so an empty content or encoded element does not
                        // overwrite text already set by the other.
                        currentItem.setContent(text.toString());
                    }
                    break;
            }
        }
    }

    private int indexOfElement(String localName, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (localName.equalsIgnoreCase(list[i]))
                return i;
        }
        return -1;
    }

}
