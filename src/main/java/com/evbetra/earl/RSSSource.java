/*
 * Builds an RSS source entry from a source start tag: the url attribute becomes a URL and the
 * tag's text becomes the value, both passed through ParsingUtils.
 */
package com.evbetra.earl;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ParsingUtils;

public class RSSSource {

  @NonNull public final String value;
  @NonNull public final URL url;

  @NonNull static RSSSource parse(@NonNull XmlPullParser parser)
      throws IOException, XmlPullParserException {
    // The parser must sit on a source start tag with an empty namespace, or require throws before
    // anything is read.
    parser.require(XmlPullParser.START_TAG, "", "source");
    URL url = ParsingUtils.toUrl(parser.getAttributeValue("", "url"));
    return new RSSSource(ParsingUtils.nonNull(parser.nextText()), url);
  }

  public RSSSource(@NonNull String value, @NonNull URL url) {
    this.value = value;
    this.url = url;
  }
}
