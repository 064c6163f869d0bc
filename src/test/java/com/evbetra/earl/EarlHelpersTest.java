/*
 * Each test builds a pull parser over a small XML string with parserOn, already standing on the
 * named start tag, hands it to a parse method and checks the fields read and where the parser is
 * left. Values a feed leaves out are expected to come back as empty text, while a missing URL is
 * expected to fail with MalformedURLException. Play times are checked as milliseconds.
 */
package com.evbetra.earl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.util.Xml;

import com.evbetra.earl.tools.NPTParser;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The RSS helpers of earl on small inputs: a channel's textInput and an item's source element
 * (read with unnamed.ParsingUtils), and Media RSS normal play times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EarlHelpersTest {

    @Test
    public void textInputReadsItsFourValuesAndSkipsUnknownTags() throws Exception {
        // The unknown extra element holds a nested child, so it has to be passed over whole
        // without closing the text input early; the link carries spaces around it.
        XmlPullParser parser = parserOn("<textInput>"
                + "<title>Search</title>"
                + "<extra a=\"1\"><nested>ignored</nested></extra>"
                + "<description>Search the news</description>"
                + "<name>q</name>"
                + "<link> https://expo.example.com/search </link>"
                + "</textInput>", "textInput");

        RSSTextInput textInput = RSSTextInput.parse(parser);

        assertEquals("Search", textInput.title);
        assertEquals("Search the news", textInput.description);
        assertEquals("q", textInput.name);
        // The spaces around the link text are expected to be trimmed off.
        assertEquals("https://expo.example.com/search", textInput.link.toString());
        // The parser stands on the closing tag of the text input.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("textInput", parser.getName());
    }

    @Test
    public void textInputWithoutNameGetsAnEmptyName() throws Exception {
        RSSTextInput textInput = RSSTextInput.parse(parserOn("<textInput><title>Search</title>"
                + "<description>d</description><link>http://127.0.0.1/q</link></textInput>", "textInput"));

        assertEquals("", textInput.name);
    }

    @Test
    public void textInputWithoutLinkFails() {
        assertThrows(MalformedURLException.class, () -> RSSTextInput.parse(parserOn(
                "<textInput><title>Search</title><name>q</name></textInput>", "textInput")));
    }

    @Test
    public void sourceReadsItsTextAndUrl() throws Exception {
        // The parser starts on source inside item, so the checks show it stops at the end tag of
        // source, not of item.
        XmlPullParser parser = parserOn("<item><source url=\"https://summit.example.com/news.xml\">Summit news</source></item>", "source");

        RSSSource source = RSSSource.parse(parser);

        assertEquals("Summit news", source.value);
        assertEquals("https://summit.example.com/news.xml", source.url.toString());
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
    }

    @Test
    public void sourceWithoutUrlFails() {
        // Without a url attribute there is no URL to read, so MalformedURLException is expected.
        assertThrows(MalformedURLException.class, () -> RSSSource.parse(parserOn("<source>No link</source>", "source")));
    }

    @Test
    public void normalPlayTimes() throws Exception {
        // 12 h is 43200000 ms, 5 min is 300000 ms and 35.3 s is 35300 ms, which add up to 43535300
        // ms.
        assertEquals(43535300L, new NPTParser("12:05:35.3").parse());
        assertEquals(1500L, new NPTParser("1.5").parse());
        assertEquals(42000L, new NPTParser("42").parse());
        // "now" (a live stream's current position) has no number of milliseconds.
        assertThrows(ParseException.class, () -> new NPTParser("now").parse());
        // hours:minutes without seconds is not a play time either.
        assertThrows(ParseException.class, () -> new NPTParser("1:30").parse());
    }

    /**
     * A parser standing on the first start tag named tag.
     */
    private static XmlPullParser parserOn(String xml, String tag) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getName gives the local name without a prefix, so the tag
        // given is matched by that name alone.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // The first event checked comes after the document start. If the tag never appears, the
        // check on END_DOCUMENT stops the walk with an error naming the tag.
        while (!(parser.next() == XmlPullParser.START_TAG && tag.equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IllegalArgumentException("No <" + tag + "> in " + xml);
            }
        }
        return parser;
    }
}
