/*
 * Adds minimum and maximum length checks to a string-valued node. The limits come from optional
 * XML constraint nodes, each with an optional custom message code. checkValueConstraints() runs
 * the inherited checks first and then tests the resulting string's length. A value that is too
 * short raises an exception that cannot be adjusted. A value that is too long raises one that
 * carries a truncated value as the suggested adjustment. When no custom message code is
 * configured, message codes fall back to generic ones chosen by violation kind and value type.
 */
package com.calbetra.model.jaxb;

import com.calbetra.text.StringUtils;
import com.calbetra.message.MessageCodes;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.type.ITextNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ConstraintsViolationBehavior;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract text node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractTextType", propOrder =
        {
            "m_minLength",
            "m_minLengthMessageCode",
            "m_maxLength",
            "m_maxLengthMessageCode"
        })
public abstract class AbstractTextNode
        extends AbstractSimpleValueNode<String>
        implements ITextNode {

    // Optional. When absent, getMinLength() returns null and no minimum is checked.
    @XmlElement(name = "minLength")
    protected LengthConstraintNode m_minLength;

    @XmlElement(name = "minLengthMessageCode")
    protected String m_minLengthMessageCode;

    @XmlElement(name = "maxLength")
    protected LengthConstraintNode m_maxLength;

    @XmlElement(name = "maxLengthMessageCode")
    protected String m_maxLengthMessageCode;

    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {

        // Trimmed during the build so the message-code getters below see the normalized code.
        m_minLengthMessageCode = StringUtils.safeTrim(m_minLengthMessageCode);
        m_maxLengthMessageCode = StringUtils.safeTrim(m_maxLengthMessageCode);

        super.buildDependencies(buildContext, model, parser);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getMinLength() {
        // Null means no minimum length applies.
        return (m_minLength != null) ? m_minLength.getValue() : null;
    }

    // True when a minLength message code is configured. The result is passed as the
    // custom-message flag when the exception is built.
    public boolean hasCustomMinLengthMessageCode() {
        return (m_minLengthMessageCode != null);
    }

    /**
     * Sets the minimum length value of this node.
     *
     * @param length the minimum length of this node
     */
    public void setMinLength(Integer length) {
        m_minLength.setValue(length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getMaxLength() {
        return (m_maxLength != null) ? m_maxLength.getValue() : null;
    }

    public boolean hasCustomMaxLengthMessageCode() {
        return (m_maxLengthMessageCode != null);
    }

    /**
     * Sets the maximum length value of this node.
     *
     * @param length the maximum length of this node
     */
    public void setMaxLength(Integer length) {
        m_maxLength.setValue(length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document.ValueType getValueContainerType() {
        // The value container uses the same type as the node's value.
        return getValueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object checkValueConstraints(
            Document document,
            Context context,
            Object newValueFromPresentation)
            throws ConstraintsException {

        // The superclass converts and checks the value first. Length checks apply only to its
        // non-null result, through toString().
        Object newValue = super.checkValueConstraints(document, context, newValueFromPresentation);
        if (newValue != null) {
            String s = newValue.toString();
            // Example: with minLength 3, the value "ab" (length 2) fails as TOO_SHORT. No adjusted
            // value is offered, so the configured violation behavior of m_minLength decides what
            // happens.
            if ((getMinLength() != null) && (s.length() < getMinLength())) {
                throw configureUnadjustableConstraintsException(
                        document,
                        context,
                        createConstraintsException(
                                getMinLengthMessageCode(),
                                hasCustomMinLengthMessageCode(),
                                document,
                                context,
                                ConstraintsException.Type.TOO_SHORT,
                                context,
                                getMinLength()),
                        m_minLength.getBehaviorOnConstraintsViolation());
            }
            if ((getMaxLength() != null) && (s.length() > getMaxLength())) {
                // Example: with maxLength 5, the value "abcdefg" fails as TOO_LONG and "abcde" is
                // offered as the adjusted value.
                throw configureAdjustableConstraintsException(
                        document,
                        context,
                        s.substring(0, getMaxLength()),
                        createConstraintsException(
                                getMaxLengthMessageCode(),
                                hasCustomMaxLengthMessageCode(),
                                document,
                                context,
                                ConstraintsException.Type.TOO_LONG,
                                context,
                                getMaxLength()),
                        m_maxLength.getBehaviorOnConstraintsViolation());
            }
        }
        // Returned unchanged when both limits are met or no limits are configured.
        return newValue;
    }

    protected String getMinLengthMessageCode() {

        // defaults to message code defined in the model if any...
        String errorMsg = m_minLengthMessageCode;
        if (errorMsg == null) {

            // ...or to generic message if not...
            errorMsg = getDefaultMinLengthMessageCode();
        }

        return errorMsg;
    }

    // Generic code for the TOO_SHORT kind, chosen by this node's value type.
    protected String getDefaultMinLengthMessageCode() {
        return MessageCodes.getCode(MessageCodes.Kind.TOO_SHORT, getValueType());
    }

    protected String getMaxLengthMessageCode() {

        // defaults to message code defined in the model if any...
        String errorMsg = m_maxLengthMessageCode;
        if (errorMsg == null) {

            // ...or to generic message if not...
            errorMsg = getDefaultMaxLengthMessageCode();
        }

        return errorMsg;
    }

    protected String getDefaultMaxLengthMessageCode() {
        return MessageCodes.getCode(MessageCodes.Kind.TOO_LONG, getValueType());
    }

    @Override
    protected ConstraintsViolationBehavior getDefaultBehaviorOnConstraintsViolation() {
        // Text nodes default to adjusting the value (for example truncating) or restoring the
        // previous one.
        return ConstraintsViolationBehavior.ADJUST_OR_RESTORE;
    }
}
