/*
 * Stand-in for the maker's private asset files (documents, images, audio, video of the sample
 * events), which can't be had: each file the sample content links is made from its path, the same
 * bytes on every run. Images are plain solid-colour pictures (colour from the path), but for the
 * floor maps, drawn from the event's annotations (halls and booths light), PDFs a title
 * page naming the file and two pages of text (a catalogue: 400 pages of exhibitor listings, some
 * 4 MB), MP3s two seconds of silence, MP4s an empty movie.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

    /**
     * The file for the path, or null for a kind of file that is not made here. A floor map image
     * (maps/*.png) is drawn from the event's database in content (the staged content tree):
     * halls and booths light on a light ground; any other file is made from its path alone.
     */
    static byte[] make(String path, Path content) throws IOException {
        String name = path.toLowerCase();
        if (name.endsWith(".png") && name.contains("/maps/") && content != null) {
            int[] size = imageSize(name);
            return png(size[0], size[1], floorPlan(path, content, size[0], size[1]));
        }
        return make(path);
    }

    /** The file for the path, or null for a kind of file that is not made here. */
    static byte[] make(String path) throws IOException {
        String name = path.toLowerCase();
        int[] size = imageSize(name);
        int rgb = colour(path);
        if (name.endsWith(".png")) return png(size[0], size[1], rgb);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return jpeg(size[0], size[1], rgb);
        if (name.endsWith(".pdf")) return name.contains("catalogue") ? catalogue(title(path)) : pdf(title(path));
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
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, rgb);
        return png(width, height, pixels);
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

    /** An A4 title page with the title, then two pages of text, in Helvetica. */
    static byte[] pdf(String title) {
        String[] pages = new String[3];
        pages[0] = "BT /F1 24 Tf 72 760 Td (" + escape(title) + ") Tj ET\n"
                + "BT /F1 12 Tf 72 730 Td (Sample document of the content server stand-in.) Tj ET\n";
        for (int page = 2; page <= pages.length; page++) {
            StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 780 Td (" + escape(title) + ", page " + page + " of " + pages.length + ") Tj ET\n");
            for (int line = 0; line < 20; line++) {
                text.append("BT /F1 11 Tf 72 ").append(740 - 18 * line).append(" Td (Section ").append(page - 1).append('.').append(line + 1)
                        .append(": text of the sample document.) Tj ET\n");
            }
            pages[page - 1] = text.toString();
        }
        return pdf(pages);
    }

    /**
     * A large document: a title page and 400 pages listing 100 exhibitors each, some 4 MB, so
     * that its download takes a while.
     */
    static byte[] catalogue(String title) {
        String[] pages = new String[401];
        pages[0] = "BT /F1 24 Tf 72 760 Td (" + escape(title) + ") Tj ET\n"
                + "BT /F1 12 Tf 72 730 Td (40000 exhibitors, 400 pages.) Tj ET\n";
        for (int page = 1; page < pages.length; page++) {
            StringBuilder text = new StringBuilder();
            for (int line = 0; line < 100; line++) {
                int exhibitor = (page - 1) * 100 + line + 1;
                text.append("BT /F1 6 Tf 40 ").append(800 - 7 * line).append(" Td (Exhibitor ").append(String.format("%05d", exhibitor))
                        .append(", Hall ").append((char) ('A' + exhibitor % 3)).append(", Booth ").append(100 + exhibitor % 400)
                        .append(", products and services of the sample catalogue) Tj ET\n");
            }
            pages[page] = text.toString();
        }
        return pdf(pages);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A4 pages, one content stream each, sharing one Helvetica font. */
    private static byte[] pdf(String[] pageStreams) {
        int pages = pageStreams.length;
        // 1 catalog, 2 page tree, 3 font, then a page object and its content stream per page
        String[] objects = new String[3 + 2 * pages];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            int pageObject = 4 + 2 * i;
            kids.append(i == 0 ? "" : " ").append(pageObject).append(" 0 R");
            objects[pageObject - 1] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (pageObject + 1)
                    + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>";
            objects[pageObject] = "<< /Length " + pageStreams[i].length() + " >>\nstream\n" + pageStreams[i] + "endstream";
        }
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        objects[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";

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

    // --- floor maps ------------------------------------------------------------------------------

    private static final int FLOOR_GROUND = 0xF4F2EC;
    private static final int HALL_FILL = 0xE2EAF1;
    private static final int HALL_EDGE = 0x90A4AE;
    private static final int BOOTH_FILL = 0xFFFFFF;
    private static final int BOOTH_EDGE = 0x607D8B;
    private static final int ROOM_FILL = 0xFFF3E0;
    private static final int ROOM_EDGE = 0xBCAAA4;
    /** Margin of a hall around its booths, as a share of the map. */
    private static final double HALL_MARGIN = 0.03;

    /**
     * The pixels (RGB) of the floor whose LOCATION row links the path (e.g. "expo/maps/gf.png"),
     * in the event's database.sql: each hall a light area around its booths, each booth and room
     * a box from its ANNOTATION's bounding_box_normalized. A light ground where nothing is found.
     */
    private static int[] floorPlan(String path, Path content, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, FLOOR_GROUND);
        String event = path.substring(0, path.indexOf('/'));
        Path sql = content.resolve("events").resolve(event).resolve("android_data").resolve("database.sql");
        if (!Files.exists(sql)) {
            return pixels;
        }
        Map<String, List<Map<String, String>>> rows = sqlRows(new String(Files.readAllBytes(sql), StandardCharsets.UTF_8));
        String floor = null;
        for (Map<String, String> location : rows.getOrDefault("LOCATION", new ArrayList<>())) {
            for (String value : location.values()) {
                if (value != null && value.endsWith("/" + path)) {
                    floor = location.get("uuid");
                }
            }
        }
        if (floor == null) {
            return pixels;
        }
        java.util.Set<String> booths = new java.util.HashSet<>();
        for (Map<String, String> boothLocation : rows.getOrDefault("BOOTH_LOCATION", new ArrayList<>())) {
            booths.add(boothLocation.get("annotation"));
        }
        Map<String, double[]> halls = new LinkedHashMap<>();
        List<double[]> boothBoxes = new ArrayList<>();
        List<double[]> roomBoxes = new ArrayList<>();
        for (Map<String, String> annotation : rows.getOrDefault("ANNOTATION", new ArrayList<>())) {
            double[] box = box(annotation.get("bounding_box_normalized"));
            if (!floor.equals(annotation.get("map_location")) || box == null) {
                continue;
            }
            if (booths.contains(annotation.get("uuid"))) {
                boothBoxes.add(box);
                double[] hall = halls.get(annotation.get("location"));
                halls.put(annotation.get("location"), hall == null ? box.clone()
                        : new double[] {Math.min(hall[0], box[0]), Math.min(hall[1], box[1]), Math.max(hall[2], box[2]), Math.max(hall[3], box[3])});
            } else {
                roomBoxes.add(box);
            }
        }
        for (double[] hall : halls.values()) {
            fillBox(pixels, width, height, new double[] {hall[0] - HALL_MARGIN, hall[1] - HALL_MARGIN, hall[2] + HALL_MARGIN, hall[3] + HALL_MARGIN}, HALL_FILL, HALL_EDGE);
        }
        for (double[] room : roomBoxes) {
            fillBox(pixels, width, height, room, ROOM_FILL, ROOM_EDGE);
        }
        for (double[] booth : boothBoxes) {
            fillBox(pixels, width, height, booth, BOOTH_FILL, BOOTH_EDGE);
        }
        return pixels;
    }

    /** {"x","y","w","h"} as left, top, right, bottom; null when it is not such a box. */
    private static double[] box(String json) {
        Map<String, Object> box = Json.parseObject(json);
        if (!(box.get("x") instanceof Number && box.get("y") instanceof Number && box.get("w") instanceof Number && box.get("h") instanceof Number)) {
            return null;
        }
        double x = ((Number) box.get("x")).doubleValue();
        double y = ((Number) box.get("y")).doubleValue();
        return new double[] {x, y, x + ((Number) box.get("w")).doubleValue(), y + ((Number) box.get("h")).doubleValue()};
    }

    /** A normalised box filled, with a two-pixel edge. */
    private static void fillBox(int[] pixels, int width, int height, double[] box, int fill, int edge) {
        int left = Math.max(0, (int) Math.round(box[0] * width));
        int top = Math.max(0, (int) Math.round(box[1] * height));
        int right = Math.min(width, (int) Math.round(box[2] * width));
        int bottom = Math.min(height, (int) Math.round(box[3] * height));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                boolean onEdge = x < left + 2 || x >= right - 2 || y < top + 2 || y >= bottom - 2;
                pixels[y * width + x] = onEdge ? edge : fill;
            }
        }
    }

    private static final Pattern INSERT = Pattern.compile("(?m)^INSERT INTO (\\w+) \\(([^)]*)\\) VALUES \\((.*)\\);\\s*$");

    /** The rows of the one-line INSERT statements of an SQL script, by table, column to value (NULL and blobs as null). */
    private static Map<String, List<Map<String, String>>> sqlRows(String sql) {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        Matcher insert = INSERT.matcher(sql);
        while (insert.find()) {
            String[] columns = insert.group(2).split(",");
            List<String> values = sqlValues(insert.group(3));
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length && i < values.size(); i++) {
                row.put(columns[i].trim(), values.get(i));
            }
            tables.computeIfAbsent(insert.group(1), table -> new ArrayList<>()).add(row);
        }
        return tables;
    }

    private static List<String> sqlValues(String list) {
        List<String> values = new ArrayList<>();
        int i = 0;
        while (i < list.length()) {
            char c = list.charAt(i);
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '\'') {
                StringBuilder text = new StringBuilder();
                for (i++; i < list.length(); i++) {
                    if (list.charAt(i) == '\'' && i + 1 < list.length() && list.charAt(i + 1) == '\'') {
                        text.append('\'');
                        i++;
                    } else if (list.charAt(i) == '\'') {
                        break;
                    } else {
                        text.append(list.charAt(i));
                    }
                }
                values.add(text.toString());
                i++;
            } else {
                int end = list.indexOf(',', i);
                end = end < 0 ? list.length() : end;
                String word = list.substring(i, end).trim();
                if (word.startsWith("X'") || word.startsWith("x'")) {
                    // A blob: X'…' holds no comma, so it ends at the next one.
                    values.add(null);
                } else {
                    values.add(word.equalsIgnoreCase("NULL") ? null : word);
                }
                i = end;
            }
        }
        return values;
    }

    /** A PNG of RGB pixels, row by row. */
    static byte[] png(int width, int height, int[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] row = new byte[1 + 3 * width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = pixels[y * width + x];
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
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
}
