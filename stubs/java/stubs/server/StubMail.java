/*
 * Part of the stand-in for the maker's servers (see StubServer): the e-mail the attendee API would
 * send (access codes, password links, verification links) is written as text files into one
 * folder, where a try or a test reads it: target/stub-mail/ below the working directory, or the
 * folder the system property stubs.mail.dir names. Files are numbered in the order they were
 * sent: 0001-verify_email-mia.wagner@example.com.txt, ...
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubMail {

    private final File folder;
    private final AtomicInteger counter = new AtomicInteger();

    public StubMail(File folder) {
        this.folder = folder;
    }

    public static StubMail fromSystemProperty() {
        return new StubMail(new File(System.getProperty("stubs.mail.dir", "target/stub-mail")));
    }

    public File getFolder() {
        return folder;
    }

    /** Writes one mail; the file is returned. A mail that can't be written is told on stderr. */
    public synchronized File send(String kind, String to, String subject, String body) {
        try {
            Files.createDirectories(folder.toPath());
            // continue the numbering of an earlier run in the same folder
            String[] existing = folder.list();
            int next = Math.max(counter.get(), existing == null ? 0 : existing.length) + 1;
            counter.set(next);
            File file = new File(folder, String.format("%04d-%s-%s.txt", next, kind, to.replaceAll("[^A-Za-z0-9@._-]", "_")));
            String text = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            System.err.println("stub mail to " + to + " not written: " + e);
            return null;
        }
    }
}
