/*
 * Evaluates to the changed attribute recorded in the document's state for the given context, and
 * prints as "$". It reports itself as not constant because its result depends on that document
 * state rather than on the expression.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

public class OpSourceTableId extends AbstractConstOperation {

    public OpSourceTableId() throws ParseError {
    }

    public static final String SYMBOL = "$";

    @Override
    public Object evaluate(Document document, Context baseContext) {
        // Reads the state afresh on every evaluation, so the result follows the latest change
        // recorded for baseContext.
        return document.getContextState(baseContext).getChangedAttribute();
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public void appendTo(StringBuffer buf) {
        buf.append(SYMBOL);
    }
}
