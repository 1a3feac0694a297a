/*
 * Rounding function bound from XML through its type and mode attributes. It rounds numeric values
 * with the configured rounder and mode and passes every other value through untouched.
 * getDescriptor packs the same two settings into a StandardRounderDescriptor, which rebuilds an
 * equivalent node through the protected constructor.
 */
package com.calbetra.model.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.rounding.Rounder;
import com.calbetra.rounding.RoundingMode;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.FunctionDescriptor;
import com.calbetra.model.extension.RounderFunction;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "standardRounderType")
public class StandardRounderNode implements RounderFunction
{
	@XmlAttribute(name = "type",  required = true)
	private Rounder m_rounder;
	
	@XmlAttribute(name = "mode",  required = true)
	private RoundingMode m_roundingMode;
	
	/**
	 * JAXB uses this constructor and then fills both fields from the required type and mode
	 * attributes.
	 */
	public StandardRounderNode()
	{
		// to bind to JAXB
	}

	protected StandardRounderNode(Rounder rounder, RoundingMode roundingMode)
	{
		m_rounder = rounder;
		m_roundingMode = roundingMode;
	}

	@Override
	public Object round(ModelInstance modelInstance, Document document, Context context, Object value) throws ConstraintsException
	{
		// Non-numeric values, including null, skip rounding and are returned as given.
		if (value instanceof Number)
		{
			Number number = (Number) value;
			return m_rounder.round(number, m_roundingMode);
		}

		return value;

	}

	@Override
	public FunctionDescriptor getDescriptor()
	{
		return createDescriptor(m_rounder, m_roundingMode);
	}

	/**
	 * Equal rounder and mode give equal descriptors, so nodes built from the same XML attributes
	 * share one descriptor identity.
	 */
	public static FunctionDescriptor createDescriptor(Rounder rounder, RoundingMode roundingMode)
	{
		return new StandardRounderDescriptor(rounder, roundingMode);
	}
	
	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, new Object[] {
			("roundingType"), m_rounder,
			("roundingMode"), m_roundingMode });
	}

}
