/*
 * Translates values by position in two parallel lists. parse finds the external value and returns
 * the internal one at the same index, and unparse does the reverse. Subclasses decide what counts
 * as present, and the strict flag chooses between failing and passing unknown values through.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import java.util.List;

public abstract class AbstractValueAdapter implements IValueAdapter {

    /**
     * Paired with internalValues by index; indexOf finds the first match, so a repeated entry maps
     * only through its first position.
     */
    private List<Object> externalValues;
    private List<Object> internalValues;
    private boolean strict = true;

    public AbstractValueAdapter(List<Object> externalValues, List<Object> internalValues){
        this.externalValues = externalValues;
        this.internalValues = internalValues;
    }
	public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        if(!isPresent(unparsedValue)) return null;
        // For example, with external Y and N and internal true and false, N is found at index 1
        // and parses to false.
        int index = externalValues.indexOf(unparsedValue);
        if(index < 0){
            if(strict){
                getLogger().error("Parsing error: '{}' is not a parsable value for {}", unparsedValue, this.getClass());
                throw new ConstraintsException("problem.parser",new Object[]{"", unparsedValue});
            }
            // Non-strict mode returns the raw value untouched.
            return unparsedValue;
        }
        return internalValues.get(index);
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        int index = internalValues.indexOf(parsedValue);
        if(index < 0){
            if(strict){
                getLogger().error("Unparsing error: '{}' is not an unparsable value for {}", parsedValue, this.getClass());
                // Strict unparsing logs and yields null instead of throwing.
                return null;
            } else {
                return parsedValue.toString();
            }
        }
        Object returnValue = externalValues.get(index);
        return returnValue == null ? null : returnValue.toString();
    }
    public abstract boolean isPresent(Object object);

    public void setStrict(boolean strict){
        this.strict = strict;
    }
    
}
