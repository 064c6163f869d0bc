/*
 * Reads the child elements of an RSS text input into four fields. parse collects each child's text
 * by tag name in an EnumMap and builds the object once the children run out. A child whose name
 * matches no enum constant is logged and skipped, so unknown tags do not stop parsing.
 */
package com.evbetra.earl;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ParsingUtils;

public class RSSTextInput {

  /**
   * Constant names must match child tag names exactly, case included, because valueOf maps the tag
   * name to a constant.
   */
  enum TextInputTag {
    title,
    description,
    name,
    link
  }

  @NonNull public final String title;
  @NonNull public final String description;
  @NonNull public final String name;
  @NonNull public final URL link;

  @NonNull static RSSTextInput parse(@NonNull XmlPullParser parser)
      throws IOException, XmlPullParserException {
    EnumMap<TextInputTag, String> values = new EnumMap<>(TextInputTag.class);
    // Stops at the first event that is not a start tag, normally the enclosing element's end tag.
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      try {
        // A repeated child tag overwrites the text stored for the earlier one.
        values.put(TextInputTag.valueOf(parser.getName()), parser.nextText());
      } catch (IllegalArgumentException e) {
        Log.w("Earl.RSSTextInput", "Unknown RSS TextInput tag " + parser.getName());
        ParsingUtils.skipTag(parser);
      }
      ParsingUtils.finishTag(parser);
    }
    // A missing child gives null from remove, and that null is handed to ParsingUtils as is.
    return new RSSTextInput(
        ParsingUtils.nonNull(values.remove(TextInputTag.title)),
        ParsingUtils.nonNull(values.remove(TextInputTag.description)),
        ParsingUtils.nonNull(values.remove(TextInputTag.name)),
        ParsingUtils.toUrl(values.remove(TextInputTag.link)));
  }

  public RSSTextInput(@NonNull String title, @NonNull String description, @NonNull String name,
                      @NonNull URL link) {
    this.title = title;
    this.description = description;
    this.name = name;
    this.link = link;
  }
}
