/*
 * Holds a fixed string, which evaluate returns unchanged, and prints it between single quotes.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Expression operation String const
 *
 */
public class OpStringConst extends AbstractConstOperation {

    private String value;

    public OpStringConst(String value) {
        this.value = value;
    }


    @Override
    public void appendTo(StringBuffer buf) {
        buf.append("'");
        // A null value prints as '', the same as an empty string, although evaluate still returns
        // null.
        if (this.value != null) {
            buf.append(value);
        }
        buf.append("'");
    }

    @Override
    public Object evaluate(Document values, Context targetCtx) {
        return this.value;
    }
}
