package de.rendavia.mticket.services.resources;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * Erzeugt, falls nötig, das übergebene Verzeichnis.
     *
     * @param file Eine Datei, deren gesamter Pfad erzeugt werden soll. Sie selbst wird nicht erzeugt!
     */
    public static void createFileDirectories(final File file) {
        // Only the parent directories are created. mkdirs' result is ignored, and a file without a
        // parent does nothing.
        final File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
    }

    /**
     * Falls die gegebene Datei nicht absolut ist, wird sie als relativ zum privaten Verzeichnis aufgefasst und ein
     * entsprechender absoluter Pfad zurückgegeben. Ist sie absolut, wird sie selbst zurückgegeben.
     */
    public static File getAbsoluteFile(final Context context, final File file) {
        if (file.isAbsolute()) {
            return file;
        }

        // The whole relative path is kept, including directories. For example, "a/b.txt"
        // becomes <filesDir>/a/b.txt.
        return new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + file.getPath());
    }

    /**
     * Berechnet die SHA1-Checksumme einer Datei
     *
     * @param file Die Datei, von der die Checksumme berechnet werden soll
     * @return SHA1 als String oder 'null', falls ein Fehler auftrat (z.B. die Datei nicht gefunden wurde)
     */
    public static String getSha1(final File file) {
        // Returns a lowercase hex string of 40 characters. A missing file gives null without a log
        // entry. Any other failure is logged and also gives null.
        String sha1 = null;
        InputStream reader = null;

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            reader = new FileInputStream(file);

            // The 32 KB buffer lets large files be hashed without loading them whole.
            final byte[] buffer = new byte[32 * 1024]; // 32 KB

            while (true) {
                final int len = reader.read(buffer);
                if (len == -1)
                    break;

                md.update(buffer, 0, len);
            }

            sha1 = digestToString(md.digest());
        } catch (final FileNotFoundException e) {
            // Ignored
        } catch (final Exception e) {
            LogCat.stackTrace(TAG, "getSha1", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sha1;
    }

    /**
     * Closes stream
     *
     * @return String or null if exception
     */
    public static String readToString(InputStream stream) {

        StringBuilder contents = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(stream);
        char[] buffer = new char[32 * 1024];
        int len;

        try {
            while ((len = reader.read(buffer)) > 0) {
                contents.append(buffer, 0, len);
            }
            return contents.toString();
        } catch (IOException e) {
            LogCat.stackTrace(TAG, "readToString", e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Schreibt einen {@link InputStream} in eine Datei. Die Datei selbst und falls nötig auch die übergeordneten
     * Verzeichnisse werden erzeugt. Der {@link InputStream} wird am Ende geschlossen.
     *
     * @param is      {@link InputStream} der in die Datei geschrieben werden soll
     * @param outFile Gewünschte Ausgabedatei (überschrieben, falls vorhanden)
     * @param sha1    Aus dem {@link InputStream} heraus wird ein SHA1-Hash über die gesamte Datei erzeugt
     * @return Berechneter Hash oder 'null', falls er nicht berechnet werden konnte
     * @throws IOException
     */
    public static String writeStreamToFile(final InputStream is, final File outFile, final boolean sha1) throws IOException {
        FileOutputStream out = null;
        MessageDigest md = null;
        // If SHA1 is unavailable the file is still written and null is returned.
        if (sha1) {
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (final NoSuchAlgorithmException e) {
                LogCat.stackTrace(TAG, "writeStreamToFile", e);
            }
        }

        // Parent directories must exist before FileOutputStream can create the file.
        FileUtils.createFileDirectories(outFile);

        try {
            out = new FileOutputStream(outFile);
            final byte[] buffer = new byte[32 * 1024]; // 32 KB
            while (true) {
                final int len = is.read(buffer);
                // The hash covers exactly the bytes written to the file.
                if (len > 0) {
                    out.write(buffer, 0, len);
                    if (md != null) {
                        md.update(buffer, 0, len);
                    }
                } else {
                    break;
                }
            }

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }

        if (md != null) {
            return digestToString(md.digest());
        }

        return null;
    }

    /**
     * Wandelt einen Digest in einen lesbaren Hex-{@link String} um.
     *
     * @param digest Digest, von dem ein lesbarer {@link String} erzeugt werden soll
     * @return Lesbarer {@link String}
     */
    private static String digestToString(final byte[] digest) {
        final StringBuilder hex = new StringBuilder();

        for (final byte b : digest) {
            final int v = b & 0xFF;
            // Adding 256 forces three hex digits, and dropping the first keeps a zero-padded pair.
            // For example, 0x0A gives 10 + 256 = 266, "10a" becomes "0a".
            hex.append(Integer.toString(v + 256, 16).substring(1));
        }

        return hex.toString();
    }

    /**
     * Löscht die gegebene Datei und jedes Parent-Verzeichnis, das danach leer ist.
     *
     * @param file Datei, die gelöscht werden soll
     */
    public static boolean deleteWithParents(final File file) {
        // Recursion stops at the first delete that fails, such as a directory that still has
        // entries.
        final boolean deleted = file.delete();

        if (deleted) {
            deleteWithParents(file.getParentFile());
        }

        return deleted;
    }

    /**
     * Sammelt rekursiv alle Dateien unterhalb der gegebenen Datei bzw. des gegebenen Verzeichnisses.
     *
     * @param file  {@link File}, dessen Dateien gesammelt werden sollen
     * @param files Sammlung, der die absoluten Dateien hinzugefügt werden
     */
    public static void getFileList(final File file, final Collection<File> files) {
        // A path that does not exist adds nothing. Only plain files are collected, as absolute
        // paths, never directories.
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    final File[] list = file.listFiles();
                    for (final File sub : list) {
                        getFileList(sub, files);
                    }
                } else {
                    files.add(file.getAbsoluteFile());
                }
            }
        } catch (final SecurityException e) {
            LogCat.stackTrace(TAG, "getFileList", e);
        }
    }

    /**
     * Liefert den Dateipfad für eine Datei, deren SHA1-Hash bekannt ist. Der Pfad setzt sich Zusammen
     * aus: Basis/Stellen 0-1 des Hash/Stellen 2-Ende des Hash.blob<br>
     * Beispiel, Basis ist "base", SHA1 ist "0123456":<br>
     * base/01/23456.blob
     *
     * @param ext  Basis des Pfads
     * @param sha1 Hash, über den ein Pfad erzeugt werden soll
     * @return Aus dem gegebenen Hash konstruierter Dateipfad
     */
    public static String getPathForSha1(final String ext, final String sha1) {
        // 7 extra characters make room for the two separators and ".blob". The hash must have at
        // least two characters, or the substring calls throw.
        final StringBuilder sb = new StringBuilder(ext.length() + sha1.length() + 7);
        return sb.append(ext)
                .append(File.separatorChar)
                .append(sha1, 0, 2)
                .append(File.separatorChar)
                .append(sha1, 2, sha1.length())
                .append(".blob")
                .toString();
    }
}
