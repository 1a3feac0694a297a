/*
 * Immutable pair of a charset and a compression flag, read by ExportMap.generateData: the text is
 * written in the charset, and the output goes through a deflater when the flag is set.
 */
package com.calbetra.exports.pdf417;

import com.calbetra.format.ToStringFormatter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How the export data of a barcode is turned into bytes: the character encoding of the text and
 * whether the bytes are deflate compressed to fit more data into the symbols.
 */
public class Pdf417Options
{
    /**
     * Byte compaction of PDF417 carries Latin-1 text unchanged.
     */
    public static final Charset DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

    private final Charset m_encoding;
    private final boolean m_compressed;

    /**
     * The same settings that ExportMap.generateData uses when it is given null.
     */
    public Pdf417Options()
    {
        this(DEFAULT_ENCODING, false);
    }

    public Pdf417Options(Charset encoding, boolean compressed)
    {
        // A null charset is replaced here, so getEncoding never returns null.
        m_encoding = encoding != null ? encoding : DEFAULT_ENCODING;
        m_compressed = compressed;
    }

    public Charset getEncoding()
    {
        return m_encoding;
    }

    public boolean isCompressed()
    {
        return m_compressed;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "encoding", m_encoding, "compressed", m_compressed);
    }
}
