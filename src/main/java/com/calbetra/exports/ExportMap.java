/*
 * Configures and runs one Scantax export. JAXB fills the counter modes, boolean format, flags, tax
 * attributes and form list; initialize turns these settings into a ScantaxContext template,
 * buildDependencies compiles each form against the model, and both exportData and generateData
 * then call write. write copies the template into a fresh context for each export, pushes it as
 * the bottom of a context stack and hands that stack to each form in order. initialize must run
 * before any export, because write copies m_settings.
 */
package com.calbetra.exports;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.exports.pdf417.Pdf417Options;
import com.calbetra.exports.scantax.FormExporter;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.exports.scantax.jaxb.FormInfoListNode;
import com.calbetra.exports.scantax.jaxb.FormInfoNode;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Root of an export rules file (named by exporters.xml): the Scantax forms of a document. An
 * export opens an XMLStreamWriter, writes the Interface element and lets each form write its
 * FormInfo element, starting from a context that holds the settings of this map, the model, the
 * document and the global context.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exportMapType")
public class ExportMap implements Exporter, AdapterBase
{
    /**
     * Sequence reference of the top-level context.
     */
    private static final String FIRST_SEQUENCE = "1";

    /**
     * JAXB maps the attribute text onto the enum constants; an absent attribute keeps the default
     * shown.
     */
    @XmlAttribute(name = "formCounterMode", required = false)
    private ScantaxContext.FormCounterType m_formCounterMode = ScantaxContext.FormCounterType.SEQUENCE;
    @XmlAttribute(name = "fieldCounterMode", required = false)
    private ScantaxContext.FieldCounterType m_fieldCounterMode = ScantaxContext.FieldCounterType.SEQ;
    /**
     * Number of the first form.
     */
    @XmlAttribute(name = "formCounterStart", required = false)
    private int m_formCounterStart = 1;
    /**
     * How booleans are written (NJ, FalseTrue, falsetrue, 01, FT or NY); without it no boolean
     * field is exported.
     */
    @XmlAttribute(name = "booleanFormat", required = false)
    private String m_booleanFormat;
    @XmlAttribute(name = "skipZero", required = false)
    private boolean m_skipZero = false;
    @XmlAttribute(name = "omitFalse", required = false)
    private boolean m_omitFalse = false;
    /**
     * Written on the Interface element only when set; reading and writing share the same attribute
     * name constant.
     */
    @XmlAttribute(name = ScantaxNodeExporter.TAX_TYPE_ATTR, required = false)
    private String m_taxType;
    @XmlAttribute(name = ScantaxNodeExporter.TAX_YEAR_ATTR, required = false)
    private String m_taxYear;

    /**
     * Both element kinds go into one list in document order. Forms are exported in that order,
     * which also decides their form counter values.
     */
    @XmlElements({
        @XmlElement(name = "formInfo", type = FormInfoNode.class),
        @XmlElement(name = "formInfoList", type = FormInfoListNode.class) })
    private List<FormExporter> m_forms = new ArrayList<FormExporter>();

    /**
     * The settings every export starts from; built in initialize.
     */
    @XmlTransient
    private ScantaxContext m_settings;

    @Override
    public void initialize()
    {
        // Copies every JAXB attribute into a new context; each export starts from a copy of it
        // made in write.
        ScantaxContext settings = new ScantaxContext();
        settings.setFormCounterMode(m_formCounterMode);
        settings.setFieldCounterMode(m_fieldCounterMode);
        settings.setFormCounter(m_formCounterStart);
        settings.setBooleanFormat(m_booleanFormat);
        settings.setSkipZero(m_skipZero);
        settings.setOmitFalse(m_omitFalse);
        // a field outside any table is the first and only occurrence of its field
        settings.setSequenceRef(FIRST_SEQUENCE);
        // Assigned only once fully set up, so m_settings never holds a half-filled context.
        m_settings = settings;
        if (m_booleanFormat == null)
        {
            getLogger().warn("export map without booleanFormat: boolean fields are not exported");
        }
    }

    /**
     * Compiles the conditions of all forms and fields against the model of the version.
     */
    @Override
    public void buildDependencies(BuildContext context, ParserProvider parser)
    {
        ModelConfiguration model = context.getModel();
        // The parser is fetched once and shared by all forms.
        ExpressionParser expressionParser = parser.getParser();
        for (FormExporter form : m_forms)
        {
            form.buildDependencies(model, expressionParser);
        }
    }

    @Override
    public void exportData(ModelConfiguration model, Document data, OutputStream stream) throws IOException
    {
        // A stream export always uses UTF-8 and never compresses, unlike generateData.
        write(model, data, stream, StandardCharsets.UTF_8);
    }

    /**
     * The export in the encoding of the options, deflate compressed if they say so.
     */
    @Override
    public byte[] generateData(ModelConfiguration model, Document data, Pdf417Options options) throws IOException
    {
        // Null options mean the defaults: Latin-1 and no compression.
        Pdf417Options barcodeOptions = options != null ? options : new Pdf417Options();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (barcodeOptions.isCompressed())
        {
            // Closing the deflater at the end of the try block finishes the compressed data before
            // bytes is read. Reading toByteArray inside the block would return incomplete output.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes))
            {
                write(model, data, deflater, barcodeOptions.getEncoding());
            }
        }
        else
        {
            write(model, data, bytes, barcodeOptions.getEncoding());
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the Interface element with the forms; the stream is flushed, not closed.
     */
    private void write(ModelConfiguration model, Document data, OutputStream stream, Charset encoding) throws IOException
    {
        // Each export starts from a copy of the template and then adds the model, document and
        // global entry context for this export.
        ScantaxContext context = new ScantaxContext(m_settings);
        context.setModel(model);
        context.setDocument(data);
        context.setEntryContext(MapContext.GLOBAL);
        // Forms push their own contexts on top of this one and pop them again. The form counter
        // that advances after each written top-level form lives in this bottom entry.
        Stack<ScantaxContext> contextStack = new Stack<ScantaxContext>();
        contextStack.push(context);
        try
        {
            // The same encoding name goes to the writer and to the XML declaration, so the bytes
            // match what the header states.
            XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, encoding.name());
            out.writeStartDocument(encoding.name(), "1.0");
            // Newlines are written as character data so that each element starts on its own line.
            out.writeCharacters("\n");
            out.writeStartElement(ScantaxNodeExporter.INTERFACE_TAG);
            if (m_taxType != null)
            {
                out.writeAttribute(ScantaxNodeExporter.TAX_TYPE_ATTR, m_taxType);
            }
            if (m_taxYear != null)
            {
                out.writeAttribute(ScantaxNodeExporter.TAX_YEAR_ATTR, m_taxYear);
            }
            out.writeCharacters("\n");
            for (FormExporter form : m_forms)
            {
                // false: no FormInfo element is open when a form starts.
                form.export(contextStack, false, out);
            }
            out.writeEndElement();
            out.writeCharacters("\n");
            out.writeEndDocument();
            // Closing an XMLStreamWriter does not close the underlying stream, which stays open
            // for the caller.
            out.flush();
            out.close();
        }
        catch (XMLStreamException ex)
        {
            // XML writer errors reach the caller as IOException, matching the throws clause of the
            // interface.
            throw new IOException("Export failed: " + ex.getMessage(), ex);
        }
        stream.flush();
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this,
                "forms", m_forms.size(),
                "formCounterMode", m_formCounterMode,
                "fieldCounterMode", m_fieldCounterMode,
                "booleanFormat", m_booleanFormat);
    }
}
