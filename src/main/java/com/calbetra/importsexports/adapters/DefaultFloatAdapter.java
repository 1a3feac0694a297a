/*
 * Reads numeric XPath results as Double and writes numbers back as plain decimal text, with
 * optional bounds on fraction digits. A NaN result is absent unless source text exists, in which
 * case that text is reported as unparsable.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class DefaultFloatAdapter implements IValueAdapter{
    /**
     * Null leaves the format's own setting in place; both bounds are applied only in unparse.
     */
    private Integer minFractionDigits = null;
    private Integer maxFractionDigits = null;
    public DefaultFloatAdapter(){
        this(null,null);
    }
    public DefaultFloatAdapter(Integer minFractionDigits, Integer maxFractionDigits){
        this.minFractionDigits = minFractionDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        if (unparsedValue == null) return null;

        // XPath yields NaN for a missing or non-numeric value. With source text this is an error
        // naming that text; without any the value is simply absent.
        if(unparsedValue.equals(Double.NaN) && sourceValue != null && !sourceValue.equals("")){
            throw new ConstraintsException("problem.parser",new Object[]{"", sourceValue});
        }else if(unparsedValue.equals(Double.NaN)){
            return null;
        }

        if (unparsedValue instanceof String){
            // A string such as 2.5 becomes the double 2.5 here; the string NaN becomes NaN and
            // falls through to the error below.
            unparsedValue = Double.parseDouble(unparsedValue.toString());
        }
        if(unparsedValue instanceof Double && !Double.isNaN(((Double)unparsedValue).doubleValue())){
            return new Double(((Double)unparsedValue).doubleValue());
        }

        // Any other type, such as Long or Integer, is logged and rejected here.
        getLogger().error("#parse: unparsedValue:{}", unparsedValue);
        throw new ConstraintsException("problem.parser",new Object[]{"", unparsedValue});
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        try{
            // US symbols fix the decimal separator to a dot whatever the default locale is.
            DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            if(minFractionDigits != null){
                df.setMinimumFractionDigits(minFractionDigits);
            }
            // Without a maximum, DecimalFormat caps it at its own limit for doubles, so the full
            // fraction is kept instead of the pattern's single digit. With minimum 2, 3.5 exports
            // as 3.50; with maximum 1, 2.46 exports as 2.5.
            df.setMaximumFractionDigits(maxFractionDigits != null ? maxFractionDigits : Integer.MAX_VALUE);
            // Parsing toString first lets numeric strings export too; other text is logged and
            // yields null.
            return df.format(Double.parseDouble(parsedValue.toString())) + "";
        } catch (NumberFormatException e){
            getLogger().error("Unparsing error: {} is not parsable as a Double.", parsedValue);
            return null;
        }
    }

    public QName xpathType(){
        return XPathConstants.NUMBER;
    }
}
