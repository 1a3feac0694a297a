/*
 * Describes a decimal rounder by its digit count alone. Two descriptors with the same count are
 * equal and hash alike, and each one can build a new DecimalRounder with that count.
 */
package com.calbetra.model.extension.rounders;

import com.calbetra.model.extension.FunctionDescriptor;
import com.calbetra.model.extension.RounderFunction;

/**
 * Function descriptor for the {@linkplain DecimalRounder} Rounder function.
 */
public class DecimalRounderDescriptor implements FunctionDescriptor {

    private int digits;

    public DecimalRounderDescriptor(int digits) {
        this.digits = digits;
    }

    @Override
    public RounderFunction createFunction() {
        return new DecimalRounder(digits);
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (o instanceof DecimalRounderDescriptor) {
            return this.digits == ((DecimalRounderDescriptor) o).digits;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixing the class hash with digits keeps hashCode consistent with equals, which compares
        // only digits.
        return DecimalRounder.class.hashCode() * 3 + digits;
    }

}
