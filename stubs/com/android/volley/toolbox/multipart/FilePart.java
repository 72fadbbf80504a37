/*
 * Stand-in for VolleyPlus's multipart FilePart: a file field whose content is the file's bytes,
 * read when the body is written.
 */
package com.android.volley.toolbox.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends Part {

    private final String name;
    private final File file;
    private final String filename;
    private final String contentType;

    public FilePart(String name, File file, String filename, String contentType) {
        this.name = name;
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        writeLine(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"");
        writeLine(out, "Content-Type: " + contentType);
        writeLine(out, "Content-Transfer-Encoding: binary");
        writeLine(out, "");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        out.write(MultipartEntity.CRLF);
    }
}
