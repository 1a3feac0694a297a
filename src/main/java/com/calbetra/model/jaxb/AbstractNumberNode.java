/*
 * Numeric node base that picks one effective rounder while dependencies are built and applies it
 * when values are converted. buildDependencies runs the base build first. It then takes a custom
 * rounder, or else a standard one, or else the prototype's. Each declaring field is cleared once
 * its rounder has been moved into m_effectiveRounder. convertValue turns a Number or a numeric
 * String into a double and hands it to applyRounding. The message codes are derived from the
 * node's value type.
 */
package com.calbetra.model.jaxb;

import com.calbetra.message.MessageCodes;
import com.calbetra.core.BuildContext;
import com.calbetra.data.MapContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.extension.RounderFunction;
import com.calbetra.model.extension.RounderFactory;

import java.util.Properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/** Base class for numeric nodes with optional rounding.
 */

@XmlType(name = "abstractNumberype", propOrder =
{
    "m_standardRounder",
    "m_customRounder"
})
abstract public class AbstractNumberNode<T> extends AbstractMinMaxValueNode<T>
{
    @XmlElement(name = "standardRounder", type = StandardRounderNode.class)
    protected StandardRounderNode m_standardRounder;

    @XmlElement(name = "rounder", type = ValueRounderFunctionNode.class)
    protected ValueRounderFunctionNode m_customRounder;

    // Stays null when no rounder was found; applyRounding then returns values unrounded.
    @XmlTransient
    protected RounderFunction m_effectiveRounder;

    // Read in applyRounding: while true, rounding uses the global context instead of the caller's.
    // It is set when the rounder is taken from the prototype.
    @XmlTransient
    protected boolean m_rounderFromPrototype = false;

    @Override
    public void buildDependencies( BuildContext buildContext, ModelConfiguration model, ExpressionParser parser )
    {
        // The base class compiles the enable, visibility, label and focus expressions before the
        // rounder is chosen.
        super.buildDependencies ( buildContext, model, parser );

        if ( null != m_customRounder )
        {
            Properties mappings = model.getValueRounderClassMappings();

            if (null != mappings )
            {
                m_customRounder.buildDependencies ( mappings, model, parser );
            }
            else
            {
                getLogger().error ( "node {} declares a custom value rounder with key {} but no {} was found in model {} => rounding will not work for this node", getId(), m_customRounder.getMappingKey(), BuildContext.MessageKey.MODEL_VALUE_ROUNDER_MAPPINGS, model );
            }

            // A custom rounder wins over a standard one even when both are declared, and even when
            // no mappings were found to build it.
            m_effectiveRounder = m_customRounder;
            m_customRounder = null;
        }
        else if ( null != m_standardRounder )
        {
            m_effectiveRounder = RounderFactory.create ( m_standardRounder );
            m_standardRounder = null;
        }
        else if ( canGetRounderFromPrototype () )
        {
            AbstractNumberNode prototype = model.getPrototype( this, AbstractNumberNode.class);

            if ( null != prototype )
            {
                // The prototype's rounder object is shared rather than rebuilt. The flag is set
                // only when a prototype exists, even if that prototype has no rounder.
                m_effectiveRounder = prototype.m_effectiveRounder;
                m_rounderFromPrototype = true;
            }
        }
    }

    /**
     * Hook that lets subclasses prevent taking the rounder from the prototype
     * when no rounder is specified.
     */
    protected boolean canGetRounderFromPrototype ()
    {
        return true;
    }

    @Override
    protected Object convertValue ( Document document, Context context, Object value )
    {
        try
        {
            if ( value == null )
            {
                return null;
            }

            // NaN marks "not parsed". For example, "2.5" becomes 2.5 and is rounded. "abc" fails
            // to parse, keeps NaN and falls through to the warning. So does a Number that is
            // itself NaN, or the string "NaN".
            double dValue = Double.NaN;

            if ( value instanceof Number )
            {
                dValue = ((Number) value).doubleValue();
            }
            else if ( value instanceof String )
            {
                try
                {
                    dValue = Double.parseDouble( (String) value );
                }
                catch ( NumberFormatException e ) {}
            }

            if ( !Double.isNaN( dValue ) )
            {
                return applyRounding( document, context, dValue );
            }
        }
        catch ( ConstraintsException e )
        {
            // applyRounding can only throw here if the rounder itself fails, since a double is
            // always passed in; the failure is logged and null returned.
            getLogger().error ( "#convertValue: error", e );
            return null;
        }

        getLogger().warn ( "Unexpected value from presentation for node {}: {} cannot be parsed as number", this, value );

        return null;

    }

    /**
     * Applies the effective rounder to an unrounded number value.
     * @param unroundedNumberValue null or a Number
     * @return the rounded value, or the value unchanged if no rounder is defined.
     * @throws ConstraintsException if the value is not a number
     */
    public Object applyRounding ( Document document, Context context, Object unroundedNumberValue ) throws ConstraintsException
    {
        // Null is allowed through and given to the rounder; any other non-Number is rejected with
        // the node's wrong-format message code.
        if ( null != unroundedNumberValue && ! ( unroundedNumberValue instanceof Number ) )
        {
            throw new ConstraintsException( getWrongFormatMessageCode ( document, context ),  ConstraintsException.Type.NOT_A_NUMBER, new Object[] {  context, unroundedNumberValue} );
        }

        // The global context is used for a prototype rounder, so conditions in it are evaluated
        // outside this node's row context. For example, with no rounder, 3.14159 is returned as
        // is.
        return m_effectiveRounder != null ? m_effectiveRounder.round( this, document, m_rounderFromPrototype ? MapContext.GLOBAL : context, unroundedNumberValue ) : unroundedNumberValue;
    }

    public String getNegativeMessageCode()
    {
        return MessageCodes.getCode( MessageCodes.Kind.NEGATIVE, getValueType() );
    }

    public String getMinValueMessageCode()
    {
        return MessageCodes.getCode( MessageCodes.Kind.TOO_SHORT, getValueType() );
    }

    public String getMaxValueMessageCode()
    {
        return MessageCodes.getCode( MessageCodes.Kind.TOO_LONG, getValueType() );
    }
}
