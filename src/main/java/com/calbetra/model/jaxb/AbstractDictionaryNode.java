/*
 * Treats a table node as a dictionary: each row is an entry, identified by the value in one key
 * column named by the "key" attribute. Lookups walk the entry contexts and compare each row's key
 * with DataUtils.isEqual. createEntry appends a row and writes the key only when no match exists,
 * and putValue goes through createEntry, so writing under an unknown key creates the entry. While
 * dependencies are built, the key column is checked to be a direct child and is given a uniqueness
 * validator bound to this node.
 */
package com.calbetra.model.jaxb;

import com.calbetra.message.MessageCodes;
import com.calbetra.event.ChangeEvent;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.ListContainer;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.DictionaryNode;
import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ModelNode;
import com.calbetra.model.NodeParent;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.validators.DictionaryKeyUniquenessValidator;
import com.calbetra.text.DataUtils;
import com.calbetra.format.ToStringFormatter;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class for table nodes whose rows are looked up by the value of a key column.
 */
@XmlTransient
public abstract class AbstractDictionaryNode extends AbstractBasicTableNode implements DictionaryNode {

    public static final String NODE_TYPE_NAME = "DICTIONARY";

    @XmlAttribute(name = "key", required = true)
    private String m_keyColumnId;

    @XmlElement(name = "uniquenessMessageCode", required = false, type = String.class)
    private String m_uniquenessMessageCode;

    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration config, ExpressionParser exprParser) {
        super.buildDependencies(buildContext, config, exprParser);

        // If no node has this id, keyColumn is null; the cast below succeeds on null and
        // eo.getParent() then throws the NullPointerException handled at the end.
        ModelNode keyColumn = getModel().getNode(m_keyColumnId);

        try {
            ExpressionOwner eo = (ExpressionOwner) keyColumn;
            NodeParent parent = eo.getParent();

            // A parent mismatch is only logged; the validator is still attached below.
            if (parent != this) {
                getLogger().error(
                    "{} '{}' declares '{}' as its key but it is not the direct parent of that model node: {}",
                    new Object[] { this.getClass().getName(), getId(), m_keyColumnId,
                            parent != null && !(parent instanceof ModelConfiguration) ? "its parent is '" + parent.getId() + "'"
                                    : m_keyColumnId + " is at the top level, declared directly under 'model'" });
            }

            // Each key column that is an ExpressionOwner gets a new uniqueness validator, even
            // when the parent check above failed.
            eo.addValidatorFunction(createKeyValidator());
        } catch (ClassCastException e) {
            // Here the node exists but is not an ExpressionOwner, so no validator is added and the
            // build goes on.
            getLogger().error("{} '{}' declares '{}' as its key but this is not a {} (it's a {})",
                new Object[] { this.getClass().getName(), getId(), m_keyColumnId, ExpressionOwner.class.getName(),
                        keyColumn.getClass().getName(), e });
        } catch (NullPointerException e) {
            // errorDesc is empty when keyColumn was found, that is, when the exception did not
            // come from a missing node; then only the exception itself is logged.
            final String errorDesc = keyColumn == null ?
                ": " + this.getClass().getName() + " '" + getId() + "' declares '" + m_keyColumnId +
                        "' as its key but no such node can be found in the model" : "";

            getLogger().error("{}", errorDesc, e);
        }
    }

    /**
     * Copies the key column id and the uniqueness message code from the given node.
     */
    protected void copyProperties(AbstractDictionaryNode toCopy) {
        super.copyProperties(toCopy);

        m_keyColumnId = toCopy.m_keyColumnId;
        m_uniquenessMessageCode = toCopy.m_uniquenessMessageCode;
    }

    /**
     * Constructs a {@link ValidatorCallFunctionNode} with a
     * {@link com.calbetra.model.validators.DictionaryKeyUniquenessValidator}, which is added as a
     * validator to the Key column.
     */
    protected ValidatorCallFunctionNode createKeyValidator() {
        ValidatorCallFunctionNode keyColumnValidator = new ValidatorCallFunctionNode();
        // The validator is constructed with this dictionary and wrapped in a
        // ValidatorCallFunctionNode, the form addValidatorFunction takes.
        DictionaryKeyUniquenessValidator validator = new DictionaryKeyUniquenessValidator(this);
        keyColumnValidator.setFunction(validator);
        return keyColumnValidator;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#getKeyId()
     */
    @Override
    public String getKeyId() {
        return m_keyColumnId;
    }

    @Override
    public String getUniquenessMessageCode() {
        // An explicit uniquenessMessageCode from the XML wins; otherwise the default applies,
        // which subclasses can change by overriding getDefaultUniquenessMessageCode.
        if (m_uniquenessMessageCode != null) {
            return m_uniquenessMessageCode;
        }
        return getDefaultUniquenessMessageCode();
    }

    protected String getDefaultUniquenessMessageCode() {
        return MessageCodes.getCode(MessageCodes.Kind.UNIQUENESS, null);
    }

    /**
     * @see com.calbetra.model.DictionaryNode#getEntryContext(com.calbetra.data.Document,
     * com.calbetra.data.Context, Object)
     */
    @Override
    public Context getEntryContext(Document d, Context c, Object keyValue) throws ContextException, GroupException {
        // Passes generateIfMissing = true to the full lookup.
        return getEntryContext(d, c, keyValue, true);
    }

    /**
     * @see com.calbetra.model.DictionaryNode#getEntryContext(com.calbetra.data.Document,
     * com.calbetra.data.Context, Object, boolean)
     */
    @Override
    public Context getEntryContext(Document d, Context c, Object keyValue, boolean generateIfMissing) throws ContextException,
            GroupException {
        // A linear scan that returns the first row whose key matches, so with duplicate keys the
        // later rows are never reached; for keys "A", "B", "A" and a keyValue of "A", the first
        // row is returned.
        for (Context entryContext : getEntryContexts(d, c, true, generateIfMissing)) {
            final Object entryKeyValue = getModel().getValue(d, entryContext, m_keyColumnId);

            if (DataUtils.isEqual(keyValue, entryKeyValue)) {
                return entryContext;
            }
        }

        // Reached when no row matches, including when the table has no rows.
        return null;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#getValue(com.calbetra.data.Document, com.calbetra.data.Context,
     * Object, String)
     */
    @Override
    public Object getValue(Document d, Context c, Object keyValue, String columnId) throws ContextException, GroupException {
        // Uses the two-argument lookup, which passes generateIfMissing = true.
        Context entryContext = getEntryContext(d, c, keyValue);

        if (entryContext != null) {
            return getModel().getValue(d, entryContext, columnId);
        }

        // A missing key yields null, the same result as an existing entry whose column value is
        // null, so callers cannot tell these apart.
        return null;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#putValue(Document,
     * Context, Object, String, Object,
     * ChangeEvent, UpdateFlags)
     */
    @Override
    public AlertReference putValue(Document d, Context c, Object keyValue, String columnId, Object value,
            ChangeEvent ce, UpdateFlags flags) throws ContextException, GroupException, ConstraintsException
    {
        // Writing always goes through createEntry, so putting a value under an unknown key first
        // appends a row for that key.
        Context entryContext = createEntry(d, c, keyValue, ce, flags);

        if (entryContext != null) {
            return getModel().updateValue(d, entryContext, columnId, value, ce, flags);
        }

        return null;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#createEntry(com.calbetra.data.Document,
     * com.calbetra.data.Context, Object, com.calbetra.event.ChangeEvent,
     * UpdateFlags)
     */
    @Override
    public Context createEntry(Document d, Context c, Object keyValue, ChangeEvent ce, UpdateFlags flags)
            throws ContextException, GroupException, ConstraintsException {
        // The lookup runs with generateIfMissing false, so checking for an existing entry does not
        // itself generate anything before the decision to append.
        Context entryContext = getEntryContext(d, c, keyValue, false);

        if (entryContext == null) {
            // The container is cast to ListContainer; if getOrCreateContainer returns null, no row
            // is appended and createEntry returns null.
            final ListContainer listContainer = (ListContainer) getOrCreateContainer(d, c);

            if (listContainer != null) {
                entryContext = appendRow(d, c, ce);

                if (entryContext != null) {
                    // The key is written to the new row with the same change event and flags as
                    // the caller's update, so both writes belong to one change.
                    getModel().updateValue(d, entryContext, m_keyColumnId, keyValue, ce, flags);
                }
            }
        }

        // Returns the existing entry, the newly appended one, or null when no container or row
        // could be created.
        return entryContext;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#removeEntry(com.calbetra.data.Document,
     * com.calbetra.data.Context, Object, com.calbetra.event.ChangeEvent)
     */
    @Override
    public Context removeEntry(Document d, Context c, Object keyValue, ChangeEvent ce) throws ContextException, GroupException {
        // The lookup runs without generation, so removing a missing key changes nothing and
        // returns null.
        Context entryContext = getEntryContext(d, c, keyValue, false);

        if (entryContext != null) {
            try {
                // Constraint and container failures are logged and turned into a null result, the
                // same result as a missing key.
                return deleteRow(d, c, entryContext, ce, false);
            } catch (ConstraintsException e) {
                getLogger().error("#removeEntry: error for context:{} and keyValue:{}", new Object[] { c, keyValue, e });
            } catch (ContainerException e) {
                getLogger().error("#removeEntry: error for context:{} and keyValue:{}", new Object[] { c, keyValue, e });
            }
        }

        return null;
    }

    /**
     * @see com.calbetra.model.DictionaryNode#keySet(com.calbetra.data.Document,
     * Context)
     */
    @Override
    public Set<Object> keySet(Document d, Context c) throws ContextException, GroupException {
        if (sufficientContext(c)) {
            Set<Object> result = new HashSet<Object>();

            // Rows whose key is null are left out and duplicates collapse in the HashSet; keys
            // "A", null, "A" give the set {"A"}.
            for (Context entryContext : getEntryContexts(d, c)) {
                Object keyValue = getModel().getValue(d, entryContext, m_keyColumnId);

                if (keyValue != null) {
                    result.add(keyValue);
                }
            }

            return result;
        } else {
            // An insufficient context throws instead of returning an empty set.
            throw new GroupException(new ContextException(getId(), c));
        }
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this,
            "id", m_id,
            "key", m_keyColumnId);
    }

}
