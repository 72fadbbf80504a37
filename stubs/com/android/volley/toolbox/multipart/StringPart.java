/*
 * Stand-in for VolleyPlus's multipart StringPart: a plain form field sent as UTF-8 text.
 */
package com.android.volley.toolbox.multipart;

import java.io.IOException;
import java.io.OutputStream;

public class StringPart extends Part {

    private final String name;
    private final String value;

    public StringPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        writeLine(out, "Content-Disposition: form-data; name=\"" + name + "\"");
        writeLine(out, "Content-Type: text/plain; charset=UTF-8");
        writeLine(out, "");
        writeLine(out, value);
    }
}
