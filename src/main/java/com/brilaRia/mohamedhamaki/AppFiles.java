/*
 * Turns the app's private files into strings and back. read drains the file in 8 KB chunks into
 * memory and decodes UTF-8, and write encodes the text as UTF-8 and replaces the file's whole
 * content, since MODE_PRIVATE does not append.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes the app's own private files as UTF-8 text. */
final class AppFiles {
    private AppFiles() {
    }

    /** Throws FileNotFoundException when the file is missing. */
    static String read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream, and try-with-resources
            // closes the file on every path, the exceptional ones included.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    static void write(Context context, String filename, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
