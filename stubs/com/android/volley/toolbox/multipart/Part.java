/*
 * Stand-in for VolleyPlus's multipart Part: one section of a multipart/form-data body, written
 * with its own headers by MultipartEntity.
 */
package com.android.volley.toolbox.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Part {

    /**
     * Writes this part's headers, the blank line and its content (without the boundary line).
     */
    abstract void writeTo(OutputStream out) throws IOException;

    static void writeLine(OutputStream out, String line) throws IOException {
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.write(MultipartEntity.CRLF);
    }
}
