/*
 * Exports a chosen set of scans as a JSON, XML or XLS file and hands the file to an email share.
 * exportToFile loads the scans by ID, picks a writer by format name, and writes into the app cache
 * directory under a name derived from the event display name. It then builds a content URI from
 * the CachedFileProvider authority and that name. Each writer emits the fields listed in
 * scanExportKeys in that order plus a trailing note, and on any exception it prints the trace,
 * shows a localized toast and returns null. The context is held weakly by a single shared
 * instance, which is replaced whenever a different context is passed to getInstance.
 */
package com.sollezo.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.provider.CachedFileProvider;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.ShareUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

@Instrumented
public class ScansExportManager {

    /**
     * volatile so that a thread reading the field outside the synchronized block in getInstance
     * sees a fully constructed instance.
     */
    private static volatile ScansExportManager instance;
    /**
     * Field order for every format: XLS column order and JSON/XML key order. The note column or
     * element follows these 16 keys.
     */
    public static String[] scanExportKeys = new String[]{"scan_timestamp", "first_name", "last_name", "academic_degree", "company_1", "company_2", "company_3", "email", "website", "phone", "fax", "street", "zip", "city", "country", "category"};
    private final WeakReference<Context> contextRef;
    public static String JSON_OPTION = "JSON";
    public static String XML_OPTION = "XML";
    public static String XLS_OPTION = "XLS";
    /**
     * Name of the top-level JSON key and of the XML root element.
     */
    private String rootKey = "scans";

    private ScansExportManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * A new instance is created whenever the held context differs by identity from the argument or
     * has been garbage-collected. Callers that alternate contexts therefore get a fresh manager
     * each time.
     */
    public static ScansExportManager getInstance(Context context) {
        // Singleton with double-checked locking
        if (instance == null || instance.contextRef.get() != context) {
            synchronized (ScansExportManager.class) {
                if (instance == null || instance.contextRef.get() != context) {
                    instance = new ScansExportManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A format other than the three option strings leaves file null and sends nothing. The URI
     * path is the bare file name, matching the name the writer used in the cache directory. A null
     * provider authority also ends the export silently.
     */
    public void exportToFile(String format, ArrayList<String> scanIDs) {
        ArrayList<Scan> scans = getScansForIds(scanIDs);
        if (scans == null) return;
        File file = null;
        String exportFileName = null;
        if (format.equals(JSON_OPTION)) {
            exportFileName = getExportFileBaseName() + ".json";
            file = writeJsonFile(scans, exportFileName);
        } else if (format.equals(XML_OPTION)) {
            exportFileName = getExportFileBaseName() + ".xml";
            file = writeXmlFile(scans, exportFileName);
        } else if (format.equals(XLS_OPTION)) {
            exportFileName = getExportFileBaseName() + ".xls";
            file = writeXlsFile(scans, exportFileName);
        }
        if (file == null) return;

        String authority = CachedFileProvider.getAuthority(contextRef.get());
        if (authority == null) return;
        ArrayList<Uri> attachments = new ArrayList<>();
        Uri uri = Uri.parse("content://" + authority + "/" + exportFileName);
        attachments.add(uri);
        String subject = CurrentEventConfigurationProvider.getEventDisplayName() + " " + LocalizationManager.getString("scans");
        ShareUtils.sendEmail(contextRef.get(), null, subject, null, attachments);
    }

    /**
     * Produces {"scans":[{...},...]}, one object per scan in list order; an empty list gives an
     * empty array. If the context has been collected, getCacheDir throws inside the try, the
     * exception is caught and the toast is skipped.
     */
    private File writeJsonFile(ArrayList<Scan> scans, String fileName) {
        File file = null;
        try {
            String path = contextRef.get().getCacheDir() + File.separator + fileName;
            file = new File(path);
            file.createNewFile();
            JSONObject jRoot = new JSONObject();
            JSONArray jScans = new JSONArray();

            for (Scan scan : scans) {
                jScans.put(scanToJson(scan));
            }
            jRoot.put(rootKey, jScans);
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                fOut.write(jRoot.toString().getBytes());
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (contextRef.get() != null) {
                // The key is looked up, so the message is shown in the user's language rather than
                // as the raw key.
                Toast.makeText(contextRef.get(), LocalizationManager.getString("export_json_file_error"), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        return file;
    }

    /**
     * Row 0 is the header and scan i goes to row i + 1. The sheet is named with the localized
     * "scans" text.
     */
    private File writeXlsFile(ArrayList<Scan> scans, String fileName) {
        File file = null;
        try {
            String path = contextRef.get().getCacheDir() + File.separator + fileName;
            file = new File(path);
            file.createNewFile();
            Workbook workbook = new HSSFWorkbook();
            Sheet sheet = workbook.createSheet(LocalizationManager.getString("scans"));
            writeHeaderRow(sheet);
            for (int i = 0; i < scans.size(); i++) {
                Scan scan = scans.get(i);
                Row rowScan = sheet.createRow(i + 1);
                writeScanRow(sheet, rowScan, scan);
            }
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                workbook.write(fOut);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (contextRef.get() != null) {
                // The key is looked up, so the message is shown in the user's language rather than
                // as the raw key.
                Toast.makeText(contextRef.get(), LocalizationManager.getString("export_xls_file_error"), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        return file;
    }

    /**
     * Writes one title per export key in columns 0 to n-1, then the note title in column n, which
     * is 16 for the current key list. Width 7500 is in POI's units of 1/256 of a character, about
     * 29 characters per column.
     */
    private void writeHeaderRow(Sheet sheet) {
        Row rowScan = sheet.createRow(0);

        int n = scanExportKeys.length;
        for (int i = 0; i < n; i++) {
            String key = scanExportKeys[i];
            String data = getColumnTitle(key);
            Cell c = rowScan.createCell(i);
            c.setCellValue(data);
            sheet.setColumnWidth(i, 7500);
        }
        String key = "note";
        String data = getColumnTitle(key);
        Cell c = rowScan.createCell(n);
        c.setCellValue(data);
        sheet.setColumnWidth(n, 7500);
    }

    /**
     * Builds <scans><scan>...</scan></scans> with indentation in memory as a UTF-8 standalone
     * document, then writes the whole string to the file in one step.
     */
    private File writeXmlFile(ArrayList<Scan> scans, String fileName) {
        File file = null;
        try {
            String path = contextRef.get().getCacheDir() + File.separator + fileName;
            file = new File(path);
            file.createNewFile();

            StringWriter stringWriter = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", rootKey);
            for (Scan scan : scans) {
                serializer.startTag("", "scan");
                writeScanXml(serializer, scan);
                serializer.endTag("", "scan");
            }
            serializer.endTag("", rootKey);
            serializer.endDocument();

            try (FileOutputStream fOut = new FileOutputStream(file)) {
                fOut.write(stringWriter.toString().getBytes());
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (contextRef.get() != null) {
                // The key is looked up, so the message is shown in the user's language rather than
                // as the raw key.
                Toast.makeText(contextRef.get(), LocalizationManager.getString("export_xml_file_error"), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        return file;
    }

    /**
     * Null IDs and IDs with no stored scan are skipped, so the result may be shorter than the
     * input, but it keeps the input order. An empty input gives an empty list.
     */
    private ArrayList<Scan> getScansForIds(ArrayList<String> scanIDs) {
        ArrayList<Scan> scansList = new ArrayList<>();
        for (String scanID : scanIDs) {
            if (scanID == null) continue;
            Scan scan = ScansQueries.getInstance(contextRef.get()).getScanFromID(scanID);
            if (scan == null) continue;
            scansList.add(scan);
        }
        return scansList;
    }

    /**
     * Keys with empty or null text are left out of the object, and the note is added only when its
     * share text is non-empty. A null scan yields {}.
     */
    private JSONObject scanToJson(Scan scan) throws Exception {
        JSONObject jObject = new JSONObject();
        if (scan == null) return jObject;
        for (String scanKey : scanExportKeys) {
            String data = scan.getTextForScanKey(scanKey);
            if (TextUtils.isEmpty(data)) continue;
            jObject.put(scanKey, data);
        }
        String scanNote = ShareUtils.getNoteShareText(contextRef.get(), DatabaseEntityHelper.DatabaseEntityAliases.SCAN, scan.getUuid());
        if (!TextUtils.isEmpty(scanNote)) {
            jObject.put("note", scanNote);
        }
        return jObject;
    }

    /**
     * Same omission rules as scanToJson. The scan must be non-null here, since getUuid is called
     * on it.
     */
    private void writeScanXml(XmlSerializer serializer, Scan scan) throws Exception {
        for (String scanKey : scanExportKeys) {
            String data = scan.getTextForScanKey(scanKey);
            if (TextUtils.isEmpty(data)) continue;
            writeXmlElement(serializer, scanKey, data);
        }
        String scanNote = ShareUtils.getNoteShareText(contextRef.get(), DatabaseEntityHelper.DatabaseEntityAliases.SCAN, scan.getUuid());
        if (!TextUtils.isEmpty(scanNote)) {
            writeXmlElement(serializer, "note", scanNote);
        }
    }

    private void writeXmlElement(XmlSerializer serializer, String name, String text) throws Exception {
        serializer.startTag("", name);
        serializer.text(text);
        serializer.endTag("", name);
    }

    /**
     * Unlike JSON and XML, every key gets a cell even when its text is empty, so values stay under
     * their header columns. The note cell in column n is created only when the note is non-empty.
     */
    private void writeScanRow(Sheet sheet, Row rowScan, Scan scan) {
        int n = scanExportKeys.length;
        for (int i = 0; i < n; i++) {
            String key = scanExportKeys[i];
            String data = scan.getTextForScanKey(key);
            Cell c = rowScan.createCell(i);
            c.setCellValue(data);
            sheet.setColumnWidth(i, 7500);
        }
        String scanNote = ShareUtils.getNoteShareText(contextRef.get(), DatabaseEntityHelper.DatabaseEntityAliases.SCAN, scan.getUuid());
        if (!TextUtils.isEmpty(scanNote)) {
            Cell c = rowScan.createCell(n);
            c.setCellValue(scanNote);
            sheet.setColumnWidth(n, 7500);
        }
    }

    /**
     * Example: key "email" is looked up as "export_column_email".
     */
    private String getColumnTitle(String key) {
        return LocalizationManager.getString("export_column_" + key);
    }


    /**
     * Spaces become underscores before trimming, so trim only strips other leading or trailing
     * whitespace such as tabs or newlines. Example: "Trade Fair" gives "Trade_Fair".
     */
    private String getExportFileBaseName() {

        String fileName = CurrentEventConfigurationProvider.getEventDisplayName();
        fileName = fileName.replace(" ", "_");
        // trim() returns a new string, so its result is kept.
        fileName = fileName.trim();
        return fileName;
    }
}
