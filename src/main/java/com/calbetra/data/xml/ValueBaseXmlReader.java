/*
 * Reads a value base document back from the XML that ValueBaseXmlWriter produces, pulling events
 * through one StAX stream reader that is held in a field and shared by every method. The
 * constructor builds that reader and first decrypts the input when encryption is enabled in
 * ToStringFormatter. readValueBase checks the root element and its password, then hands each group
 * to readGroup, which reads the group's context, an optional source context and its children.
 * readGroupChild dispatches each child by element name to readValue, readList or readDictionary.
 * Every read method expects the cursor on its element's start tag and leaves it on the matching
 * end tag, so the callers' nextTag loops advance correctly.
 */
package com.calbetra.data.xml;

import static com.calbetra.data.xml.XmlNames.*;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.protection.PasswordException;
import com.calbetra.crypto.StreamEncryption;
import com.calbetra.data.Context;
import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.ListContainer;
import com.calbetra.data.MapContainer;
import com.calbetra.data.MapContext;
import com.calbetra.format.ToStringFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONException;

/**
 * This class loads a Value base Document from XML format.
 */
public class ValueBaseXmlReader implements AdapterBase {

    /**
     * The single pull cursor that all methods advance; because it is shared, each method must
     * leave it on the end tag of the element it consumed, and an instance reads its stream only
     * once.
     */
    private XMLStreamReader reader;

    /**
     * Constructs a XML reader which will fill a instance of a
     * Document interface from a an inputstream containing a serialized
     * Value base Document in a valid XML format
     * @param stream where data is streamed from
     * @throws java.io.IOException on error opening file stream
     */
    public ValueBaseXmlReader(InputStream stream) throws IOException {
        // Create factory
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // A saved document holds no DTD: DTDs are not read, so no external entity is resolved
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // Decryption follows the global ToStringFormatter setting, so it must match the setting
        // used when the stream was written, or the parser receives encrypted bytes instead of XML.
        try {
            // Unwrap stream per encryption configuration
            if (ToStringFormatter.isEncryptionEnabled()) {
                reader = factory.createXMLStreamReader(new StreamEncryption().decryptStream(stream));
            } else {
                reader = factory.createXMLStreamReader(stream);
            }
        } catch (GeneralSecurityException e) {
            getLogger().error("Error creating XML InputStream:", e);
            throw (IOException)new IOException("Error creating XML InputStream: ").initCause(e);
        } catch (XMLStreamException e ) {
            // Every failure leaves as an IOException: a nested IOException is rethrown unchanged,
            // any other nested cause is wrapped, and a stream exception with no cause is wrapped
            // itself.
            if (e.getNestedException() instanceof IOException) {
                getLogger().error("Error creating XML InputStream:", e.getNestedException());
                throw (IOException)e.getNestedException();
            } else if (e.getNestedException() != null) {
                getLogger().error("Error creating XML InputStream:", e.getNestedException());
                throw (IOException)new IOException().initCause(e.getNestedException());
            } else {
                getLogger().error("Error creating XML InputStream:", e);
                throw (IOException)new IOException("Error creating XML InputStream: ").initCause(e);
            }
        }
    }


    /**
     * Initialize a document from a stream.
     * If document is password protected, it will be unlocked with a provided password,
     * or with the password already held by the document when none is provided.
     * @param d document to initialize
     * @param password password to unlock the document with, may be null
     * @throws IOException on error causing document not to be read entirely
     * @return true if document was successfully read
     */
    public boolean readValueBase(Document d, char[] password) throws IOException {
        try {
            // nextTag skips the prolog, whitespace and comments, so the cursor lands on the root
            // start tag that require then checks; a root with any other name raises
            // XMLStreamException, reported as IOException.
            reader.nextTag();
            reader.require(START_ELEMENT, null, EL_DATA);
            d.setMajorVersion(reader.getAttributeValue(null, AT_MAJOR_VERSION));
            String revStr = reader.getAttributeValue(null, AT_MINOR_VERSION);
            Long rev = null;
            // A missing minor version gives null; an unparsable one such as "2a" is logged and
            // also stored as null, so it does not fail the load.
            if (revStr!=null) {
                try {
                    rev = Long.valueOf(revStr);
                } catch (NumberFormatException e) {
                    getLogger().error("Error reading minor version:{} - cannot be parsed as Long", revStr, e);
                }
            }
            d.setMinorVersion(rev);
            // The password is a root attribute, so it is checked while the cursor is still on the
            // root start tag, and before any group is read, so a password failure stops the load
            // before group data is added.
            if (!checkPassword(d, password)) {
                return false;
            }
            // The id is set only when the attribute is present, so a document read without one
            // keeps the id it already had.
            if (reader.getAttributeValue(null, AT_ID) != null) {
                d.setId(reader.getAttributeValue(null, AT_ID));
            }
            // Each child start tag is read as a group; the loop ends when nextTag returns the root
            // end tag, which require then confirms.
            while (reader.nextTag() == START_ELEMENT) {
                readGroup(d);
            }
            reader.require(END_ELEMENT, null, EL_DATA);
        } catch (XMLStreamException e) {
            getLogger().error("Error reading value base from XML:", e);
            throw (IOException)new IOException("Error reading XML Stream: ").initCause(e);
        }
        return true;
    }

    /**
     * Check a document top level data set password.
     * If the data set is password protected, the provided password (or the document's
     * own password when none is provided) must match the stored one.
     * @param d document to validate
     * @param password password to check, may be null
     * @throws PasswordException if no password is available or the password does not match
     * @return true if the data set is unprotected or the password matches
     */
    private boolean checkPassword(Document d, char[] password) throws PasswordException {
        String passwordStr = reader.getAttributeValue(null, AT_PASSWORD);
        // An absent or empty password attribute means the data set is unprotected, and any
        // password, including null, is accepted.
        if (passwordStr != null && !"".equals(passwordStr)) {
            char[] usedPassword = password;
            // With no password passed in, the one already held by the document is tried, for
            // example when a document that was unlocked before is read again; if it holds none
            // either, MISSING is thrown.
            if (usedPassword == null) {
                if (d.getPassword() == null) {
                    throw new PasswordException(PasswordException.PasswordErrorType.MISSING,"passwordMissing");
                } else {
                    usedPassword = d.getPassword();
                }
            }
            // Arrays.equals compares length and every character, so with a stored "abc" both
            // "abcd" and "ABC" fail with WRONG; on a match the stored characters become the
            // document's password.
            boolean ok = Arrays.equals(passwordStr.toCharArray(),usedPassword);
            if (ok) {
                d.setPassword(passwordStr.toCharArray());
            } else {
                throw new PasswordException(PasswordException.PasswordErrorType.WRONG, "wrongPassword");
            }
            return ok;
        }
        return true;
    }

    /**
     * Reads one group element: a required context element whose text is the group context JSON, an
     * optional sourceContext element, then any number of value, list or dictionary children. Bad
     * JSON in either context aborts the whole load as an IOException.
     */
    private void readGroup(Document d) throws IOException {
        try {
            reader.require(START_ELEMENT, null, EL_GROUP);
            reader.nextTag();
            reader.require(START_ELEMENT, null, EL_CONTEXT);
            // The active attribute must be taken before getElementText, which moves the cursor to
            // the context end tag, where start-tag attributes can no longer be read.
            String active = reader.getAttributeValue(null, AT_ACTIVE);
            String groupContextJson = reader.getElementText();
            reader.require(END_ELEMENT, null, EL_CONTEXT);
            Context groupContext = new MapContext(groupContextJson);
            // The writer emits active only when false, so an absent attribute leaves the context
            // state's own active value untouched.
            if (active!=null) {
                d.getContextState(groupContext).setActive(Boolean.parseBoolean(active));
            }
            Group group = d.createGroup(groupContext);
            int nextTag = reader.nextTag();
            // If nextTag already returns the group end tag, the group is empty and both branches
            // are skipped; sourceContext is recognised only as the first child.
            if (nextTag == START_ELEMENT) {
                if (EL_SOURCE_CONTEXT.equals(reader.getLocalName())) {
                    String yetAnotherContextJson = reader.getElementText();
                    reader.require(END_ELEMENT, null, EL_SOURCE_CONTEXT);
                    Context yetAnotherContext = new MapContext(yetAnotherContextJson);
                    // The source context is stored on the state of the group context, not on the
                    // group itself.
                    d.getContextState(groupContext).setSourceContext(yetAnotherContext);
                    nextTag = reader.nextTag();
                }
                while (nextTag == START_ELEMENT) {
                    readGroupChild(d,group);
                    nextTag = reader.nextTag();
                }
            }
            reader.require(END_ELEMENT, null, EL_GROUP);
        } catch (JSONException e) {
            getLogger().error("Error reading value group context:", e);
            throw (IOException)new IOException("Error reading value group context: ").initCause(e);
        } catch (XMLStreamException e) {
            getLogger().error("Error reading value group from XML:", e);
            throw (IOException)new IOException("Error reading value group from XML: ").initCause(e);
        }
    }

    /**
     * Maps the element name to a value type for the six simple kinds, while list and dictionary
     * have their own readers; a name matching none of these calls no reader.
     */
    private void readGroupChild(Document d, Group group) throws IOException {
        String type = reader.getLocalName();
        Document.ValueType valueType = null;
        if (XmlNames.EL_BOOLEAN.equals(type)) {
            valueType = Document.ValueType.BOOLEAN;
        } else if (XmlNames.EL_DATE.equals(type)) {
            valueType = Document.ValueType.DATE;
        } else if (XmlNames.EL_FLOAT.equals(type)) {
            valueType = Document.ValueType.FLOAT;
        } else if (XmlNames.EL_INTEGER.equals(type)) {
            valueType = Document.ValueType.INTEGER;
        } else if (XmlNames.EL_STRING.equals(type)) {
            valueType = Document.ValueType.STRING;
        } else if (XmlNames.EL_TEXT.equals(type)) {
            valueType = Document.ValueType.TEXT;
        }
        if (valueType!=null) {
             readValue(group, valueType, type);
        } else if (XmlNames.EL_LIST.equals(type)) {
             readList(d,group);
        } else if (XmlNames.EL_DICTIONARY.equals(type)) {
             readDictionary(group);
        }
    }

   private void readValue(Group group, Document.ValueType valueType, String type) throws IOException {
        try {
            reader.require(START_ELEMENT, null, type);
            // The id attribute names the new element in the group; all attributes are read before
            // readValueContent moves the cursor past the start tag.
            FlaggedValueElement v = group.createElement(reader.getAttributeValue(null,AT_ID), valueType);
            readCommonAttributes(v);
            readValueFlags(v);
            readValueContent(v);
            // readValueContent stops when nextTag returns this element's end tag, which require
            // checks here.
            reader.require(END_ELEMENT, null, type);
        } catch (XMLStreamException e) {
            getLogger().error("Error reading:{} container from XML. Group:{} - valueType:{}", type, group, valueType, e);
            throw (IOException)new IOException("Error reading XML Stream: ").initCause(e);
        }
   }


    private void readList(Document d, Group group) throws IOException {
        try {
            reader.require(START_ELEMENT, null, EL_LIST);
            ListContainer l = group.createListContainer(reader.getAttributeValue(null, AT_ID));
            readCommonAttributes(l);
            // uidMaxSeq restores the id counter that the writer saved from getIdCounter; the
            // attribute is parsed as a decimal int, for example "12".
            l.setIdCounter(Integer.parseInt(reader.getAttributeValue(null, AT_UID_MAX_SEQ)));
            readListEntries(d, l);
            reader.require(END_ELEMENT, null, EL_LIST);
        } catch (XMLStreamException e) {
            getLogger().error("Error reading boolean container to XML:", e);
            throw (IOException)new IOException("Error reading XML Stream: ").initCause(e);
        }
    }

    private void readListEntries(Document d, ListContainer l) throws XMLStreamException {
        // The loop ends at the list end tag. List and dictionary entries share the name "entry",
        // so require checks only the name and not which container the entry belongs to.
        while (reader.nextTag()==START_ELEMENT) {
            reader.require(START_ELEMENT, null, EL_LIST_ENTRY);
            String contextJson = reader.getElementText();
            try {
                // An entry whose JSON does not parse is logged and skipped while the rest of the
                // list still loads, unlike a bad group context, which aborts the whole load.
                l.add(new MapContext(contextJson));
            } catch (JSONException e) {
                getLogger().error("List {} : skipped entry with invalid context information:{}", l.getName(), contextJson,e);
            }
            reader.require(END_ELEMENT, null, EL_LIST_ENTRY);
        }

    }

    private void readDictionary(Group group) throws IOException {
        try {
            reader.require(START_ELEMENT, null, EL_DICTIONARY);
            // Both type attributes are read while the cursor is still on the start tag, before the
            // container is created and its entries are added in document order.
            MapContainer m = group.createMapContainer(reader.getAttributeValue(null,AT_ID),
                    readValueType(XmlNames.AT_KEY_TYPE), readValueType(XmlNames.AT_VALUE_TYPE));
            readCommonAttributes(m);
            readDictionaryEntries(m);
            reader.require(END_ELEMENT, null, EL_DICTIONARY);
        } catch (XMLStreamException e) {
            getLogger().error("Error reading dictionary container from XML:", e);
            throw (IOException)new IOException("Error reading from XML Stream: ").initCause(e);
        }
    }

    /**
     * Returns the type named by the attribute, or null when the attribute is absent or its label
     * is unknown; the writer omits these attributes when a type equals MapContainer's default, so
     * such a dictionary passes null here.
     */
    private Document.ValueTypeHandler readValueType(String name) {
        String valueTypeString = reader.getAttributeValue(null, name);
        Document.ValueType valueType = null;
        if (valueTypeString != null) {
            valueType = Document.ValueType.fromLabel(valueTypeString);
            if (valueType == null) {
                getLogger().error("Unrecognized value type:{} for attributeName:{}", valueTypeString,name);
            }
        }
        return valueType;
    }

    private void readDictionaryEntries(MapContainer m) throws XMLStreamException {
        while (reader.nextTag()==START_ELEMENT) {
            reader.require(START_ELEMENT, null, EL_DICT_ENTRY);
            // The key comes from an attribute and the value from the element text, both as
            // strings; putEntry receives them unconverted.
            String key = reader.getAttributeValue(null, AT_KEY);
            String value = reader.getElementText();
            try {
                m.putEntry(key, value);
            } catch (Exception e) {
                getLogger().error("Dictionary:{} : skipped entry {}/{}",m.getName(), key, value,e);
            }
            reader.require(END_ELEMENT, null, EL_DICT_ENTRY);
        }
    }

    private void readCommonAttributes(DataElement e) throws XMLStreamException {
        // Boolean.parseBoolean yields true only for "true" ignoring case, so "yes" reads as false;
        // an absent attribute leaves the element's flag as created, matching the writer, which
        // writes these only when false.
        String v = reader.getAttributeValue(null,XmlNames.AT_ENABLED);
        if (v!=null) {
            e.setEnabled(Boolean.parseBoolean(v));
        }
        v = reader.getAttributeValue(null,XmlNames.AT_VISIBLE);
        if (v!=null) {
            e.setVisible(Boolean.parseBoolean(v));
        }
        v = reader.getAttributeValue(null,XmlNames.AT_VISIBLE_IN_PARENT);
        if (v!=null) {
            e.setVisibleInParent(Boolean.parseBoolean(v));
        }
    }

    private void readValueFlags(FlaggedValueElement v) throws XMLStreamException {
        // Same parsing rule as readCommonAttributes, but the writer writes these flags only when
        // true, so absent means the flag stays as created.
        String flagVal = reader.getAttributeValue(null,XmlNames.AT_MANDATORY);
        if (flagVal!=null) {
            v.setMandatory(Boolean.parseBoolean(flagVal));
        }
        flagVal = reader.getAttributeValue(null, XmlNames.AT_OVERRIDDEN);
        if (flagVal!=null) {
            v.setOverridden(Boolean.parseBoolean(flagVal));
        }
        flagVal = reader.getAttributeValue(null,XmlNames.AT_CALCULATED);
        if (flagVal!=null) {
            v.setCalculated(Boolean.parseBoolean(flagVal));
        }
    }

    private void readValueContent(FlaggedValueElement v) throws XMLStreamException {
        // Reads value and importedValue children in any order; any other child has its text read
        // and dropped, and because getElementText fails on nested elements, an unknown child with
        // its own children aborts the element with XMLStreamException.
        while (reader.nextTag()==START_ELEMENT) {
            String name;
            if (XmlNames.EL_VALUE.equals(reader.getLocalName())) {
                name = XmlNames.EL_VALUE;
                v.setValue(reader.getElementText());
            } else if (XmlNames.EL_IMPORTED_VALUE.equals(reader.getLocalName())) {
                name = XmlNames.EL_IMPORTED_VALUE;
                v.setImportedValue(reader.getElementText());
            } else {
                name = reader.getLocalName();
                getLogger().debug("Skipping unknown element in container:{}", reader.getName());
                reader.getElementText(); // skip
            }
            // getElementText leaves the cursor on the child's end tag, which is checked before the
            // next nextTag call.
            reader.require(END_ELEMENT, null, name);
        }
    }

}
