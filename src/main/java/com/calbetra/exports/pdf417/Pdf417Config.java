/*
 * Reads the barcode configuration and checks it in two stages. initialize turns the encoding name
 * and the compression flag into a Pdf417Options object, which getOptions returns; until initialize
 * has run it is null. buildDependencies only logs when the named exporter cannot be resolved in
 * the BuildContext. The exporter id and the options are read separately through getExporterId and
 * getOptions.
 */
package com.calbetra.exports.pdf417;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;

import java.nio.charset.Charset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of pdf417.xml: which exporter of the version gives the data of the 2D barcode, and the
 * options the data is generated with, e.g.
 * &lt;pdf417Config exporter="scantax" encoding="ISO-8859-1" compressed="true"/&gt;.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pdf417ConfigType")
public class Pdf417Config implements IInitializable, Configuration, AdapterBase
{
    /**
     * Id of the exporter (exporters.xml) whose export is encoded in the barcode.
     */
    @XmlAttribute(name = "exporter", required = true)
    private String m_exporterId;
    /**
     * Charset name; a missing or unknown name falls back to Latin-1 in initialize.
     */
    @XmlAttribute(name = "encoding", required = false)
    private String m_encoding;
    @XmlAttribute(name = "compressed", required = false)
    private boolean m_compressed = false;

    @XmlTransient
    private Pdf417Options m_options;

    /**
     * Builds the options from the attributes; an encoding the platform does not know is logged and
     * replaced by the default.
     */
    @Override
    public void initialize()
    {
        // Starts from the default so that a failed lookup still leaves a usable charset.
        Charset encoding = Pdf417Options.DEFAULT_ENCODING;
        if (m_encoding != null)
        {
            try
            {
                // Charset.forName throws IllegalCharsetNameException or
                // UnsupportedCharsetException, both subclasses of IllegalArgumentException, so one
                // catch covers a malformed name and an unsupported one.
                encoding = Charset.forName(m_encoding);
            }
            catch (IllegalArgumentException ex)
            {
                getLogger().error("pdf417: unknown encoding '{}', {} is used", m_encoding, encoding, ex);
            }
        }
        m_options = new Pdf417Options(encoding, m_compressed);
    }

    /**
     * Checks that the exporter named by the configuration exists in the version.
     */
    @Override
    public void buildDependencies(BuildContext context, ParserProvider parserProvider)
    {
        // A missing attribute and an unknown id are reported the same way, and nothing else
        // happens.
        if (m_exporterId == null || context.getExporter(m_exporterId) == null)
        {
            getLogger().error("pdf417: exporter '{}' not found in version {}, no barcode data can be generated",
                    m_exporterId, context.getVersion());
        }
    }

    public String getExporterId()
    {
        return m_exporterId;
    }

    public Pdf417Options getOptions()
    {
        return m_options;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "exporter", m_exporterId, "options", m_options);
    }
}
