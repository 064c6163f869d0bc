/*
 * Gives the app an installation identifier: a random UUID kept in INSTALLATION.txt in external
 * installation storage, created on first use, read back later and cached in a static field. id is
 * synchronized so that concurrent first calls cannot each create the file. When anything on the
 * file path throws, a fresh UUID serves for this process only, so the identifier then differs from
 * one launch to the next.
 */
package com.sollezo;

import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {

    /**
     * Unique installation identifier, stored in the external installation storage directory
     */
    private static String installationId;

    public static synchronized String id() {
        // After the first call, the cached value is returned without touching storage.
        if (installationId != null) {
            return installationId;
        }

        try {
            File storageDirectory = new File(StorageUtils.getExternalInstallationStorageDirectory());
            if (!storageDirectory.exists()) {
                if (!storageDirectory.mkdirs()) {
                    installationId = UUID.randomUUID().toString();
                }
            }

            File installationFile =
                    new File(StorageUtils.getExternalInstallationStorageDirectory(),
                            "INSTALLATION.txt");

            if (!installationFile.exists()) {
                writeInstallationFile(installationFile);
            }

            installationId = readInstallationFile(installationFile);

        } catch (Exception e) {
            e.printStackTrace();
            installationId = UUID.randomUUID().toString();
        }

        return installationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile fileAccessManager = new RandomAccessFile(installation, "r");
        byte[] bytes;
        try {
            // The length is cast to int; the file normally holds the 36-character text of a UUID.
            bytes = new byte[(int) fileAccessManager.length()];
            fileAccessManager.readFully(bytes);
        } finally {
            fileAccessManager.close();
        }

        // Decoded with the platform default charset, matching getBytes in writeInstallationFile.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Marks success, so the finally block closes and deletes the file only after a failed
        // write, which lets the next call start afresh instead of reading a partial id.
        boolean written = false;
        try {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();
            written = true;
        } finally {
            if (!written) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                installation.delete();
            }
        }
    }

}
