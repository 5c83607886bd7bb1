/*
 * Test helpers that build dictionary files byte by byte, put them in the folder where the picker
 * starts, and drive SelectDict's import until its background task ends. A test calls them in this
 * order: dictionary, then pack, then write, then importDictionary.
 */
package com.lorronia.bxla;

import android.os.AsyncTask;
import android.os.Environment;

import com.lorronia.bxla.activity.service.SelectDict;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/** Test input made the way the app's files are: .bxz dictionaries and .bsm statistics, imported through SelectDict. */
public class Fixtures {

    /** A .bxz or .bsm file: the magic, "06", the text deflated as UTF-16LE, six bytes rotated as exportDictionary does. */
    public static byte[] pack(String magic, String text) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
            out.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        byte[] packed = body.toByteArray();
        // The header is five bytes. Exactly five are copied, so magic must be three ASCII
        // characters: a shorter magic throws, and a longer one pushes "06" out of the header.
        byte[] b = new byte[packed.length + 5];
        System.arraycopy((magic + "06").getBytes(StandardCharsets.US_ASCII), 0, b, 0, 5);
        System.arraycopy(packed, 0, b, 5, packed.length);
        // This is a six-step cycle: b[6] takes b[17], b[17] takes b[41], and so on, until b[8]
        // takes the old b[6]. The array needs at least 51 bytes, or this throws.
        byte tmp = b[6];
        b[6] = b[17]; b[17] = b[41]; b[41] = b[33]; b[33] = b[50]; b[50] = b[8]; b[8] = tmp;
        return b;
    }

    /**
     * The text of a .bxz dictionary: English words (language id 2) with Russian translations (id 1).
     * Each row is "wrdid\tword\ttranslation\ttranscription\texample\texample translation\tnpp\tcategories".
     */
    public static String dictionary(String name, String catalog, String... rows) {
        // The header lines are joined by CRLF and end with EndOfTitle; each row follows after its
        // own CRLF, and the text ends with one more CRLF.
        StringBuilder text = new StringBuilder(String.join("\r\n", name, "Author", "6", "Arial", "0", "Arial", "204", "Arial", "0",
                "0", "0", "1", "0", "0", "0", "1", catalog, "", "1.0", "example.org", "a@example.org", "A note", "EndOfTitle"));
        for (String row : rows)
            text.append("\r\n").append(row);
        return text.append("\r\n").toString();
    }

    /** Writes a file into the app's folder on external storage, where the file picker starts. */
    public static File write(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "BX_Memo/" + name);
        // The result of mkdirs is ignored; if the folder cannot be made, the stream constructor
        // below throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Imports a .bxz file as the menu and the file picker's OK do on SelectDict, and waits for the import to end. */
    public static void importDictionary(Start start, SelectDict screen, File file) throws Exception {
        screen.cancelOperation(10);
        screen.fileName = file.getPath();
        screen.runStep(40);
        // Polls for up to 90000 ms, and a task that was never created also counts as done.
        start.runUntil(() -> SelectDict.loadTask == null || SelectDict.loadTask.getStatus() == AsyncTask.Status.FINISHED, 90000);
    }
}
