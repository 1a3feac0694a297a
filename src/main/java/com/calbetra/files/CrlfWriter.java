package com.calbetra.files;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A Writer filter class to convert bare LF chars to CRLFs.
 */
public class CrlfWriter extends FilterWriter {
    private static final char LF = '\n';
    private static final char CR = '\r';
    private static final int BUFFER_SIZE = 1024;
    private char[] buffer;
    /**
     * Remembered across calls, so a CR that ends one write and an LF that starts the next still
     * make a single CRLF.
     */
    private char lastChar = (char) 0;

    /**
     * Create a new filtered writer.
     *
     * @param out a Writer object to provide the underlying stream
     */
    public CrlfWriter(Writer out) {
        super(out);
    }


    @Override
    public void write(int ch) throws IOException {
        if (ch == LF) {
            if (lastChar != CR) {
                out.write(CR);
            }
        }
        lastChar = (char) ch;
        out.write(ch);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(cbuf[i]);

        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        char[] buf;
        // Strings of up to 1024 chars share one buffer, created on first use. Longer ones get a
        // buffer of their own, e.g. 5000 chars allocates char[5000].
        if (len <= BUFFER_SIZE) {  // reuse a buffer if its possible
            if (buffer == null) {
                buffer = new char[BUFFER_SIZE];
            }
            buf = buffer;
        } else {
            buf = new char[len];
        }
        str.getChars(off, off + len, buf, 0);
        write(buf, 0, len);
    }
}
