/*
 * Stand-in for the maker's private asset files (documents, images, audio, video of the sample
 * events), which can't be had: each file the sample content links is made from its path, the same
 * bytes on every run. Images are plain solid-colour pictures (colour from the path), PDFs one page
 * naming the file, MP3s two seconds of silence, MP4s an empty movie.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

final class SampleFiles {

    private SampleFiles() {
    }

    static String contentType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** The file for the path, or null for a kind of file that is not made here. */
    static byte[] make(String path) throws IOException {
        String name = path.toLowerCase();
        int[] size = imageSize(name);
        int rgb = colour(path);
        if (name.endsWith(".png")) return png(size[0], size[1], rgb);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return jpeg(size[0], size[1], rgb);
        if (name.endsWith(".pdf")) return pdf(title(path));
        if (name.endsWith(".mp3")) return silentMp3(2);
        if (name.endsWith(".mp4")) return emptyMp4();
        return null;
    }

    private static int[] imageSize(String name) {
        if (name.contains("thumb")) return new int[] {200, 150};
        if (name.contains("/maps/")) return new int[] {1000, 750};
        if (name.matches(".*/(logo|speaker|portrait|brand)_[^/]*")) return new int[] {300, 300};
        return new int[] {720, 400};
    }

    /** A mid-dark colour picked by the path, so different files look different. */
    private static int colour(String path) {
        int hash = path.hashCode();
        int r = 40 + Math.floorMod(hash, 150);
        int g = 40 + Math.floorMod(hash >> 8, 150);
        int b = 40 + Math.floorMod(hash >> 16, 150);
        return (r << 16) | (g << 8) | b;
    }

    /** "expo/documents/venue-guide.pdf" gives "venue guide". */
    private static String title(String path) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        return file.replaceAll("\\.[^.]*$", "").replace('-', ' ').replace('_', ' ');
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(row);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] {8, 2, 0, 0, 0});

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] kind = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(kind);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(kind);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static byte[] jpeg(int width, int height, int rgb) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** One A4 page with the title, in Helvetica. */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 24 Tf 72 760 Td (" + text + ") Tj ET\n"
                + "BT /F1 12 Tf 72 730 Td (Sample document of the content server stand-in.) Tj ET\n";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** MPEG-1 layer III frames of silence: 128 kbit/s, 44.1 kHz, mono, 417 bytes each. */
    private static byte[] silentMp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] mp3 = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            mp3[i * 417] = (byte) 0xFF;
            mp3[i * 417 + 1] = (byte) 0xFB;
            mp3[i * 417 + 2] = (byte) 0x90;
            mp3[i * 417 + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    /** An ISO base media file with a movie header and no tracks. */
    private static byte[] emptyMp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, 24);
        out.writeBytes("ftypisom".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 0x200);
        out.writeBytes("isommp41".getBytes(StandardCharsets.US_ASCII));

        writeInt(out, 8 + 108);
        out.writeBytes("moov".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 108);
        out.writeBytes("mvhd".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 0);            // version, flags
        writeInt(out, 0);            // creation time
        writeInt(out, 0);            // modification time
        writeInt(out, 1000);         // time scale
        writeInt(out, 0);            // duration
        writeInt(out, 0x00010000);   // rate 1.0
        out.write(0x01);             // volume 1.0
        out.write(0x00);
        out.writeBytes(new byte[10]); // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            writeInt(out, value);
        }
        out.writeBytes(new byte[24]); // pre-defined
        writeInt(out, 1);            // next track id
        return out.toByteArray();
    }
}
