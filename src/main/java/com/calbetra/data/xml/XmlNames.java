package com.calbetra.data.xml;

/**
 * A dictionary of elements and attributes names used in both readers and writers
 */
public interface XmlNames {

    /** element tag for group datastructure root */
    static final String EL_DATA = "data";
    /** element tag for group data structure */
    static final String EL_GROUP = "group";
    /** element tag for group context */
    static final String EL_CONTEXT = "context";
    /** element tag for source group context */
    static final String EL_SOURCE_CONTEXT = "sourceContext";
    /** element tag for string entries */
    static final String EL_STRING = "string";
    /** element tag for text entries */
    static final String EL_TEXT = "text";
    /** element tag for boolean entries */
    static final String EL_BOOLEAN = "boolean";
    /** element tag for integer entries */
    static final String EL_INTEGER = "integer";
    /** element tag for float entries */
    static final String EL_FLOAT = "float";
    /** element tag for list containers */
    static final String EL_LIST = "list";
    /** element tag for dictionary containers */
    static final String EL_DICTIONARY = "dictionary";
    /** element tag for date entries */
    static final String EL_DATE = "date";
    /** element tag for list members */
    static final String EL_LIST_ENTRY = "entry";
    /** element tag for dictionary entries */
    static final String EL_DICT_ENTRY = "entry";
    /** element tag for field value */
    static final String EL_VALUE = "value";
    /** element tag for imported field value */
    static final String EL_IMPORTED_VALUE = "importedValue";

    /** attribute name for data version */
    static final String AT_MAJOR_VERSION = "majorVersion";
    /** attribute name for data revision */
    static final String AT_MINOR_VERSION = "minorVersion";
    /** attribute name for data password */
    static final String AT_PASSWORD = "noClue";
    /** attribute name for element id - common to all elements */
    static final String AT_ID = "id";
    /** attribute name for element enabled state */
    static final String AT_ENABLED = "enabled";
    /** attribute name for element overridden state */
    static final String AT_OVERRIDDEN = "overridden";
    /** attribute name for element calculated state */
    static final String AT_CALCULATED = "calculated";
    /** attribute name for element mandatory state */
    static final String AT_MANDATORY = "mandatory";
    /** attribute name for element visible state */
    static final String AT_VISIBLE = "visible";
    /** attribute name for element visible in parent state */
    static final String AT_VISIBLE_IN_PARENT = "visibleInParent";
    /** dictionary key type attribute name */
    static final String AT_KEY_TYPE = "keyType";
    /** dictionary value type attribute name */
    static final String AT_VALUE_TYPE = "valueType";
    /** dictionary entry key attribute name */
    static final String AT_KEY = "key";
    /** attribute name for max UID sequence allocated in a list container */
    static final String AT_UID_MAX_SEQ = "uidMaxSeq";
    /** attribute name for group active state */
    static final String AT_ACTIVE = "active";

    /** value of true flag (boolean and document flags) */
    static final String VAL_TRUE = "true";
    /** value of false flag (boolean and document flags) */
    static final String VAL_FALSE = "false";
}
