/*
 * Value-style descriptor that identifies a standard rounding function by its rounder and rounding
 * mode, so two descriptors with the same pair are equal and hash alike. createFunction builds a
 * new StandardRounderNode for that pair on each call.
 */
package com.calbetra.model.jaxb;

import com.calbetra.rounding.Rounder;
import com.calbetra.rounding.RoundingMode;
import com.calbetra.model.extension.FunctionDescriptor;
import com.calbetra.model.extension.RounderFunction;

public class StandardRounderDescriptor implements FunctionDescriptor
{
	private Rounder m_rounder;
	private RoundingMode m_roundingMode;

	public StandardRounderDescriptor(Rounder rounder, RoundingMode roundingMode)
	{
		m_rounder = rounder;
		m_roundingMode = roundingMode;
	}

	@Override
	public RounderFunction createFunction()
	{
		return new StandardRounderNode(m_rounder, m_roundingMode);
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}

		if (other instanceof StandardRounderDescriptor) 
		{ 
			StandardRounderDescriptor descriptor = (StandardRounderDescriptor) other;
			// Both fields are compared by reference, and any subclass instance also qualifies
			// through instanceof.
			return m_rounder == descriptor.m_rounder &&
			        m_roundingMode == descriptor.m_roundingMode;
		}

		return false;

	}

	@Override
	public int hashCode()
	{
		return StandardRounderNode.class.hashCode() * 9 + getHashCode(m_rounder) * 3 + getHashCode(m_roundingMode);
	}


	/**
	 * Null maps to 1, so a missing rounder or mode still adds a fixed term to the hash.
	 */
	protected int getHashCode(Object o)
	{
		return (o == null) ? 1 : o.hashCode();
	}
	
}
