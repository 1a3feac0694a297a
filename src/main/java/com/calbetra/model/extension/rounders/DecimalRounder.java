package com.calbetra.model.extension.rounders;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.math.NumberUtils;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.AbstractCallFunction;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.FunctionDescriptor;
import com.calbetra.model.extension.IValueRounderCallFunction;
import com.calbetra.text.ModelHelper;

import java.util.Map;

/**
 * Function which rounds a value to a given number of decimal digits. Example usage:
 * <code>&lt;callFunction name="Net"&gt;
 * &lt;paramList&gt;
 * &lt;param name="decimalDigits" value="4"/&gt;
 * &lt;/paramList&gt;
 * &lt;/callFunction&gt;</code>
 */
public class DecimalRounder extends AbstractCallFunction implements IValueRounderCallFunction {

    public static final String PARAM_DECIMAL_DIGITS = "decimalDigits";

    /**
     * -1 until the constructor, parseParameters or setDigits sets a value.
     */
    private int digits = -1;

    public DecimalRounder() {

    }

    /**
     * Creates a rounder with the given precision.
     * 
     * @param digits rounding precision: number of digits after comma.
     */
    protected DecimalRounder(int digits) {
        this.digits = digits;
    }

    @Override
    public boolean parseParameters(Map<String, String> params) {
        // A missing parameter fails parsing and leaves digits unchanged.
        if (!ModelHelper.checkMandatoryParams(params, PARAM_DECIMAL_DIGITS)) {
            return false;
        }

        try {
            // Text that is not an integer, such as "2.5", throws here; parsing then fails and
            // digits keeps its previous value.
            digits = Integer.valueOf(params.get(PARAM_DECIMAL_DIGITS));
        } catch (NumberFormatException e) {
            // The exception is the array element after the last placeholder, so the logger reports
            // it as the cause rather than as a formatted argument.
            getLogger().error("param {}'s value {} cannot be parsed as an integer",
                new Object[] { PARAM_DECIMAL_DIGITS, params.get(PARAM_DECIMAL_DIGITS), e });
            return false;
        }

        return true;
    }

    @Override
    public void applyParameters(Map<String, String> params) {
        super.applyParameters(params);
    }

    /**
     * Sets the rounding precision
     * 
     * @param digits rounding precision: number of digits after comma.
     */
    public void setDigits(int digits) {
        this.digits = digits;
    }

    @Override
    public FunctionDescriptor getDescriptor() {
        // The descriptor captures the current digits, so rounders with equal digits give equal
        // descriptors.
        return createDescriptor(digits);
    }

    /**
     * Returns a descriptor for instances of this type, with the provided arguments.
     * 
     * @param digits rounding precision: number of digits after comma.
     */
    public static FunctionDescriptor createDescriptor(int digits) {
        return new DecimalRounderDescriptor(digits);
    }

    @Override
    public Object round(ModelInstance model, Document doc, Context context, Object value) throws ConstraintsException {
        // The value must be a Number; any other type fails here with ClassCastException.
        return NumberUtils.round((Number) value, this.digits);
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this, PARAM_DECIMAL_DIGITS, digits);
    }

}
