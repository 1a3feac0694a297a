/*
 * Writes a value base document as XML through one StAX stream writer, acting as a DocumentVisitor:
 * accept hands control to the document, which calls the begin, end and visit methods.
 * beginDocument and beginGroup open elements that only endDocument and endGroup close, and
 * writeEndElement always closes the latest open element, so the calls must arrive properly nested.
 * Each value element is written whole in a single call whose tag depends on which method is
 * called. Attributes carrying default states are left out, and the names match those
 * ValueBaseXmlReader expects. Output is encrypted when ToStringFormatter enables it, and
 * endDocument closes the stream, so an instance writes one document.
 */
package com.calbetra.data.xml;

import static com.calbetra.data.xml.XmlNames.*;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.crypto.StreamEncryption;
import com.calbetra.data.Context;
import com.calbetra.data.ContextState;
import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.ListContainer;
import com.calbetra.data.MapContainer;
import com.calbetra.data.ValueElement;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.text.StringUtils;
import com.calbetra.date.DateConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class serializes a Value base Document to XML format.
 */
public class ValueBaseXmlWriter implements DocumentVisitor, AdapterBase {

    // XML formatting symbols
    public static final String ENCODING = "UTF-8";
    /**
     * XML version declared in the prolog that beginDocument writes together with ENCODING.
     */
    public static final String VERSION = "1.0";

    /**
     * StAX writer over outputStream, shared by all visitor methods; it tracks which elements are
     * still open.
     */
    private XMLStreamWriter writer;
    /**
     * The stream that the XML writer wraps, either the caller's or its encrypting wrapper; it is
     * kept because closing an XMLStreamWriter does not close its underlying stream, so endDocument
     * closes it here.
     */
    private OutputStream outputStream;

    /**
     * Create a XML writer writing all document or group information
     * to a stream
     * @param stream where data is streamed
     * @throws java.io.IOException on error opening the stream
     */
    public ValueBaseXmlWriter(OutputStream stream) throws IOException {
        // Create factory
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // The encrypting wrapper is chosen before the XML writer is created so every byte, prolog
        // included, passes through it; ENCODING here must match the one declared in beginDocument.
        try {
            // Wrap stream per encryption configuration
            if (ToStringFormatter.isEncryptionEnabled()) {
                this.outputStream = new StreamEncryption().encryptStream(stream);
            } else {
                this.outputStream = stream;
            }

            writer = factory.createXMLStreamWriter(this.outputStream, ENCODING);
        } catch (GeneralSecurityException e) {
            getLogger().error("Error creating XML Stream:", e);
            throw (IOException)new IOException("Error creating XML Stream: ").initCause(e);
        } catch (XMLStreamException e) {
            getLogger().error("Error creating XML Stream:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }

    }


    /**
     * This is the entry point for classes implementing the visitor pattern
     * It simply calls the correct visitor method according to the visited
     * object type
     * @param d document to visit
     * @throws IOException if an error happens during the visit process
     */
    public void accept(Document d) throws IOException {
        // The document drives the traversal and this writer only reacts to its callbacks, so the
        // XML follows the document's visiting order.
        d.accept(this);
    }

    private void writeNewline() throws XMLStreamException {
        // Newlines are written as character data between elements to keep the output line-based;
        // the reader's nextTag skips this whitespace.
        writer.writeCharacters("\n");
    }


    @Override
    public void beginDocument(Document d) throws IOException {
        try {
            writer.writeStartDocument(ENCODING, VERSION);
            writeNewline();
            writer.writeStartElement(EL_DATA);
            // Attributes are allowed only while the root start tag is still open, so they all come
            // before the first newline that beginGroup writes.
            if (d.getMajorVersion() != null) {
                writer.writeAttribute(AT_MAJOR_VERSION, d.getMajorVersion());
            }
            if (d.getMinorVersion() != null) {
                writer.writeAttribute(AT_MINOR_VERSION, StringUtils.toStringOrNull(d.getMinorVersion()));
            }
            if (d.getPassword() != null) {
                // The password characters become the attribute that checkPassword compares against
                // when the document is read back.
                writer.writeAttribute(AT_PASSWORD, new String(d.getPassword()));
            }
            if (d.getId() != null) {
                writer.writeAttribute(AT_ID, d.getId());
            }
        } catch (XMLStreamException e) {
            getLogger().error("Error writing value base begin to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    @Override
    public void endDocument(Document d) throws IOException {
        try {
            // Order matters: the root end tag and document end go out first, the XML writer's
            // buffer is flushed into outputStream, and that stream is flushed and closed last so
            // an encrypting wrapper receives every byte before it finishes.
            writeNewline();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            outputStream.flush();
            writer.close();
            outputStream.close();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing value base end to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    @Override
    public void beginGroup(Group g) throws IOException {
        try {
            Context context = g.getContext();
            // Active state and source context are kept on the document's state for the group
            // context, not on the group.
            ContextState state = g.getDocument().getContextState(context);
            writeNewline();
            // The group element stays open for the children's calls until endGroup closes it.
            writer.writeStartElement(EL_GROUP);
            writeContextElement(EL_CONTEXT, context, state);
            if (state.getSourceContext() != null) {
                // The source context element also receives the active attribute taken from the
                // group context's state.
                writeContextElement(EL_SOURCE_CONTEXT, state.getSourceContext(), state);
            }
        } catch (XMLStreamException e) {
            getLogger().error("Error writing value group begin to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    protected void writeContextElement(String tag, Context ctx, ContextState state) throws XMLStreamException {
        writeNewline();
        writer.writeStartElement(tag);
        // The active attribute must be written before the JSON text, since attributes are allowed
        // only while the start tag is open; the JSON itself is escaped as character data.
        writeActiveAttribute(ctx, state);
        writer.writeCharacters(ctx.toJson());
        writer.writeEndElement();
    }

    @Override
    public void endGroup(Group g) throws IOException {
        try {
            writeNewline();
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing value group end to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    /**
     * Writes one complete value element: common attributes, flags, then value and importedValue
     * children; a child whose formatted value is null is left out, and the reader then leaves that
     * field unset. writeAsCData selects CDATA sections for the text children.
     */
    protected void writeContainer(FlaggedValueElement v, String tag, boolean writeAsCData) throws IOException {
        try {
            writeNewline();
            writer.writeStartElement(tag);
            writeCommonAttributes(v);
            writeValueFlags(v);
            String value = formatValue(v.getValue(),v.getType());
            if (value!=null) {
                writeValueText(value,writeAsCData);
            }
            String importedValue = formatValue(v.getImportedValue(),v.getType());
            if (importedValue!=null) {
                writeImportedValueText(importedValue,writeAsCData);
            }
            writeNewline();
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing {} container to XML", tag, e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    /**
     * Like writeContainer but for a plain ValueElement: no flags and no imported value, and the
     * value is written with toString rather than formatValue.
     */
    protected void writeValueElement(ValueElement v, Object value, String tag, boolean writeAsCData) throws IOException {
        try {
            writeNewline();
            writer.writeStartElement(tag);
            writeCommonAttributes(v);
            if (value!=null) {
                writeValueText(value.toString(),writeAsCData);
            }
            writeNewline();
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing {} container to XML. Value:{} - writeAsCData:{}", tag, value, writeAsCData, e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    @Override
    public void beginValue(FlaggedValueElement v) throws IOException {
        // Writes v whole as a boolean element, opened and closed within this call.
        writeContainer(v,EL_BOOLEAN,false);
    }

    /**
     * Booleans become VAL_TRUE or VAL_FALSE and dates go through DateConverter, while other types,
     * or a handler that is not a ValueType, use toString; a value not matching its type, such as
     * the string "yes" for BOOLEAN, formats to null.
     */
    protected String formatValue(Object v, Document.ValueTypeHandler t) {
        if (v==null)
            return null;
        if ((t instanceof Document.ValueType)) {
            switch ((Document.ValueType)t) {
                case BOOLEAN:
                    return formatBoolean(v);
                case DATE:
                    return formatDate(v);
            }
        }
        return v.toString();
    }

    protected String formatBoolean(Object v) {
        // Only Boolean instances map: Boolean.TRUE gives "true", while the string "true" gives
        // null.
        if (Boolean.TRUE.equals(v))
            return VAL_TRUE;
        else if (Boolean.FALSE.equals(v))
            return VAL_FALSE;
        else
            return null;
    }

    @Override
    public void endValue(FlaggedValueElement v) throws IOException {
        // Writes v whole as an integer element.
        writeContainer(v, EL_INTEGER, false);
    }

    @Override
    public void visitValueFlags(FlaggedValueElement v) throws IOException {
        // Writes v whole as a float element.
        writeContainer(v,EL_FLOAT,false);
    }

    protected String formatDate(Object v) {
        // Only a Calendar is formatted, by DateConverter; any other object, such as a
        // java.util.Date, yields null and the value child is left out.
        if (v!=null && (v instanceof Calendar)) {
            return DateConverter.format ((Calendar)v);
        }
        return null;
    }

    @Override
    public void visitValueAttributes(FlaggedValueElement v) throws IOException {
        // Writes v whole as a date element.
        writeContainer(v,EL_DATE,false);
    }

    @Override
    public void visitValue(FlaggedValueElement v) throws IOException {
        // Writes v whole as a string element.
        writeContainer(v, EL_STRING, false);
    }

    @Override
    public void visitValueBody(FlaggedValueElement v) throws IOException {
        // Writes v whole as a text element; it is the only kind written as CDATA, so markup
        // characters in the text stay unescaped.
        writeContainer(v,EL_TEXT,true);
    }

    @Override
    public void visitList(ListContainer lc) throws IOException {
        try {
            writeNewline();
            writer.writeStartElement(EL_LIST);
            writeCommonAttributes(lc);
            // uidMaxSeq saves the id counter that readList restores; each item returned by
            // getItemsFiltered(false) becomes one entry element holding its context JSON.
            writer.writeAttribute(AT_UID_MAX_SEQ, String.valueOf(lc.getIdCounter()));
            for (Context ctx : lc.getItemsFiltered(false)) {
                writeNewline();
                writer.writeStartElement(EL_LIST_ENTRY);
                writer.writeCharacters(ctx.toJson());
                writer.writeEndElement();
            }
            writeNewline();
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing list container to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }

    @Override
    public void visitMap(MapContainer me) throws IOException {
        try {
            writeNewline();
            writer.writeStartElement(EL_DICTIONARY);
            writeCommonAttributes(me);
            // A key or value type equal to MapContainer's default is left out, and readValueType
            // returns null for it when the document is read back.
            if (me.getKeyType()!=MapContainer.DEFAULT_ENTRY_KEY_TYPE) {
                writer.writeAttribute(AT_KEY_TYPE, me.getKeyType().getLabel());
            }
            if (me.getValueType()!=MapContainer.DEFAULT_ENTRY_VALUE_TYPE) {
                writer.writeAttribute(AT_VALUE_TYPE, me.getValueType().getLabel());
            }
            for (Map.Entry<Object,Object> entry : me.getEntries().entrySet()) {
                writeNewline();
                writer.writeStartElement(EL_DICT_ENTRY);
                // Keys go into an attribute and values into text, each formatted by the map's
                // declared type; for example a BOOLEAN key true is written as key="true".
                writer.writeAttribute(AT_KEY, formatValue(entry.getKey(),me.getKeyType()));
                writer.writeCharacters(formatValue(entry.getValue(),me.getValueType()));
                writer.writeEndElement();
            }
            writeNewline();
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            getLogger().error("Error writing dictionary container to XML:", e);
            throw (IOException)new IOException("Error writing XML Stream: ").initCause(e);
        }
    }


    private void writeActiveAttribute(Context ctx, ContextState state) throws XMLStreamException {
        // Only the inactive case is written; readGroup leaves the state untouched when the
        // attribute is absent.
        if (!state.isActive()) {
            writer.writeAttribute(AT_ACTIVE, VAL_FALSE);
        }
    }

    /**
     * Write common attributes names for all elements
     * @param o element to encode
     * @throws XMLStreamException on error
     */
    private void writeCommonAttributes(DataElement o) throws XMLStreamException {
        // The id is always written, and the three flags only when false, so an element with all
        // default states carries just its id.
        writer.writeAttribute(AT_ID, o.getName());
        if (!o.isEnabled()) {
            writer.writeAttribute(AT_ENABLED, VAL_FALSE);
        }
        if (!o.isVisible()) {
            writer.writeAttribute(AT_VISIBLE, VAL_FALSE);
        }
        if (!o.isVisibleInParent()) {
            writer.writeAttribute(AT_VISIBLE_IN_PARENT, VAL_FALSE);
        }
    }

    private void writeValueFlags(FlaggedValueElement v) throws XMLStreamException {
        // Flags are written only when set, and always as VAL_TRUE, so an absent attribute stands
        // for false.
        if (v.isMandatory()) {
            writer.writeAttribute(AT_MANDATORY, VAL_TRUE);
        }
        if (v.isOverridden()) {
            writer.writeAttribute(AT_OVERRIDDEN, VAL_TRUE);
        }
        if (v.isCalculated()) {
            writer.writeAttribute(AT_CALCULATED, VAL_TRUE);
        }
    }

    private void writeValueText(String textValue, boolean writeCData) throws XMLStreamException {
        writeTextElement(EL_VALUE, textValue, writeCData);
    }

    private void writeImportedValueText(String textValue, boolean writeCData) throws XMLStreamException {
        writeTextElement(EL_IMPORTED_VALUE, textValue, writeCData);
    }

    private void writeTextElement(String tag,String textValue, boolean writeCData) throws XMLStreamException {
        writeNewline();
        writer.writeStartElement(tag);
        if (writeCData) {
            // "]]>" would end the section: it is split between two sections, which read back as one text.
            int start = 0;
            // With "a]]>b" the first match is at index 1, so the section "a]]" is written and
            // start moves to 3; no further match leaves ">b" for the last section, and a reader
            // joins the two back into "a]]>b". Text without "]]>" becomes a single section.
            for (int end = textValue.indexOf("]]>"); end >= 0; end = textValue.indexOf("]]>", start)) {
                writer.writeCData(textValue.substring(start, end + 2));
                start = end + 2;
            }
            writer.writeCData(textValue.substring(start));
        } else {
            // Plain text is escaped by the StAX writer as ordinary character data.
            writer.writeCharacters(textValue);
        }
        writer.writeEndElement();
    }


}
