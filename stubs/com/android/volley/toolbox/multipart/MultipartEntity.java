/*
 * Stand-in for VolleyPlus's MultipartEntity: collects parts and writes them as one
 * multipart/form-data body separated by a boundary chosen at random for each entity.
 */
package com.android.volley.toolbox.multipart;

import com.android.volley.Header;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class MultipartEntity {

    static final byte[] CRLF = {'\r', '\n'};

    private static final char[] BOUNDARY_CHARS =
            "-_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final List<Part> parts = new ArrayList<>();
    private final String boundary;

    public MultipartEntity() {
        SecureRandom random = new SecureRandom();
        char[] chars = new char[32];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
        }
        boundary = new String(chars);
    }

    public void addPart(Part part) {
        parts.add(part);
    }

    /**
     * The Content-Type header of the body, naming this entity's boundary.
     */
    public Header getContentType() {
        return new Header("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Writes every part after its boundary line, in the order added, then the closing boundary.
     */
    public void writeTo(OutputStream out) throws IOException {
        for (Part part : parts) {
            Part.writeLine(out, "--" + boundary);
            part.writeTo(out);
        }
        Part.writeLine(out, "--" + boundary + "--");
    }
}
