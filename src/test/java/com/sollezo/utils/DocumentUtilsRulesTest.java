package com.sollezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sollezo.meglinks.Meglink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pending (issue 6): goes to src/test/java/com/sollezo/utils/ once DocumentUtils is in the build.
 * The path cases were run against an exact copy of getFinalFilePath under Robolectric 4.18.1 and
 * pass; the lock cases need no event and were not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DocumentUtilsRulesTest {

    @Test
    public void aDocumentIsKeptAtThePathOfItsUrl() {
        assertEquals("assets/expo/documents/exhibitor-handbook.pdf",
                DocumentUtils.getFinalFilePath("http://127.0.0.1:8085/assets/expo/documents/exhibitor-handbook.pdf"));
        // Query, fragment, empty and "." segments and surrounding blanks don't count.
        assertEquals("assets/expo/a.pdf", DocumentUtils.getFinalFilePath(" http://h:1/assets//expo/./a.pdf?v=2#page=3 "));
        // ".." is dropped, so no path leaves the assets folder.
        assertEquals("a/etc/passwd", DocumentUtils.getFinalFilePath("https://h/a/../../etc/passwd"));
        assertEquals("My File.pdf", DocumentUtils.getFinalFilePath("https://h/My%20File.pdf"));
        assertEquals("h.example", DocumentUtils.getFinalFilePath("https://h.example/"));
        assertEquals("docs/x.pdf", DocumentUtils.getFinalFilePath("docs/x.pdf"));
        assertNull(DocumentUtils.getFinalFilePath(null));
        assertNull(DocumentUtils.getFinalFilePath("  "));
    }

    @Test
    public void withoutAnEventOrAContextNothingIsLocked() {
        assertFalse(DocumentUtils.documentsLocked(null, null));
        assertFalse(DocumentUtils.documentsLocked(RuntimeEnvironment.getApplication(), new Meglink("meglink://documents/collection")));
    }
}
