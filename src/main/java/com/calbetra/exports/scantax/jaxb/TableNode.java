/*
 * Exports a table by running the child exporters once per row of the source table. For each row a
 * row context is pushed on top of the shared context stack and popped again afterwards. The top of
 * the stack supplies the model, the document and the entry context. Rows are numbered on from the
 * parent's block or field counter, and only rows whose children wrote something use up a number.
 * The method returns whether any row wrote output.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;

import java.util.Stack;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exportiert die Zeilen einer Tabelle: die Unterknoten werden für jede Zeile der Quelltabelle im
 * Kontext dieser Zeile exportiert. The rows that write fields are numbered 1, 2, ...; the number
 * goes into the seq or, in bref field counter mode, the bref attribute of their fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableType")
public class TableNode extends AbstractScantaxParentNode implements ScantaxNodeExporter, AdapterBase {

    @Override
    public boolean export(Stack<ScantaxContext> taxContextStack, boolean formOpen, XMLStreamWriter out) {
        if (taxContextStack == null || taxContextStack.isEmpty()) {
            getLogger().error("Stack ist leer!");
            return false;
        }
        ScantaxContext parent = taxContextStack.lastElement();
        ModelConfiguration model = parent.getModel();
        Document valueBase = parent.getDocument();
        if (model == null || valueBase == null || parent.getEntryContext() == null) {
            getLogger().error("IModel, IValueBase or IValueContext is null!");
            return false;
        }
        // A table whose export condition fails writes nothing and reports false.
        if (!toExport(valueBase, parent.getEntryContext())) {
            return false;
        }
        Object node = model.getNode(m_source);
        if (!(node instanceof EntryModel)) {
            getLogger().error("Table {} not found in Model", m_source);
            return false;
        }
        // In bref mode rows are counted as blocks and the number goes into the block counter and
        // block reference. Otherwise it goes into the field counter and sequence reference.
        boolean byBlock = parent.getFieldCounterMode() == ScantaxContext.FieldCounterType.BREF;
        int counter = byBlock ? parent.getBlockCounter() : parent.getFieldCounter();
        boolean written = false;
        try {
            for (Context row : ((EntryModel) node).getEntryContexts(valueBase, parent.getEntryContext())) {
                // The candidate number is one past the last row that wrote. For example, a parent
                // counter of 3 gives "4" for the first row.
                String rowNumber = String.valueOf(counter + 1);
                ScantaxContext rowContext = new ScantaxContext(parent);
                rowContext.setEntryContext(row);
                if (byBlock) {
                    rowContext.setBlockCounter(counter + 1);
                    rowContext.setBlockRef(rowNumber);
                } else {
                    rowContext.setFieldCounter(counter + 1);
                    rowContext.setSequenceRef(rowNumber);
                }
                taxContextStack.push(rowContext);
                boolean rowWritten = false;
                try {
                    for (ScantaxNodeExporter child : getChildren()) {
                        // formOpen tells each child whether output already exists, whether written
                        // before this table, by an earlier row or by an earlier child of this row.
                        rowWritten |= child.export(taxContextStack, formOpen || written || rowWritten, out);
                    }
                } finally {
                    // Popping in finally keeps the stack balanced for the caller even when a child
                    // throws.
                    taxContextStack.pop();
                }
                // Rows that write nothing keep the counter. With a start of 3 and rows A (writes),
                // B (nothing) and C (writes), A is numbered 4 and C is numbered 5.
                if (rowWritten) {
                    counter++;
                    written = true;
                }
            }
        } catch (GroupException gex) {
            // A GroupException ends the remaining rows; the result still reports the rows written
            // before it.
            getLogger().error("Export of table {} failed:", m_source, gex);
        }
        return written;
    }
}
