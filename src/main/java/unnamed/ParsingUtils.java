package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers shared by the earl RSS element parsers (RSSTextInput, RSSSource). They work on an
 * XmlPullParser that the caller moves tag by tag.
 */
public class ParsingUtils {

  private static final String TAG = "Earl.ParsingUtils";

  private ParsingUtils() {
  }

  /**
   * Skips the element the parser stands on, with everything nested in it. Expects the parser on a
   * start tag and leaves it on the matching end tag.
   */
  public static void skipTag(@NonNull XmlPullParser parser)
      throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, null);
    int depth = 1;
    while (depth > 0) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          depth++;
          break;
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new XmlPullParserException("Document ended inside <" + parser.getName() + ">",
              parser, null);
      }
    }
  }

  /**
   * Moves the parser to the end tag of the element it is in. After nextText() or skipTag() the
   * parser already stands there and nothing moves; text and nested elements that are left (an
   * element whose value was read only in part) are passed over. On a start tag, that element is
   * the one finished.
   */
  public static void finishTag(@NonNull XmlPullParser parser)
      throws IOException, XmlPullParserException {
    int event = parser.getEventType();
    if (event == XmlPullParser.START_TAG) {
      skipTag(parser);
      return;
    }
    while (event != XmlPullParser.END_TAG) {
      if (event == XmlPullParser.START_TAG) {
        // A nested element: passed over whole, which leaves the parser on its end tag.
        skipTag(parser);
      } else if (event == XmlPullParser.END_DOCUMENT) {
        throw new XmlPullParserException("Document ended before the end tag", parser, null);
      }
      event = parser.next();
    }
  }

  /**
   * A value the feed must have but left out is read as empty text, so the parsed object never
   * holds null.
   */
  @NonNull
  public static String nonNull(@Nullable String value) {
    if (value == null) {
      Log.w(TAG, "Mandatory RSS value is missing, empty text used");
      return "";
    }
    return value;
  }

  /**
   * Reads a URL from an element's text or attribute, trimmed. A missing or malformed URL throws
   * MalformedURLException, an IOException, so the element fails to parse like any other read
   * error.
   */
  @NonNull
  public static URL toUrl(@Nullable String value) throws MalformedURLException {
    if (value == null || value.trim().isEmpty()) {
      throw new MalformedURLException("Mandatory RSS URL is missing");
    }
    return new URL(value.trim());
  }
}
