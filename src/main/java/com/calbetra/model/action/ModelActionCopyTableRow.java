/*
 * Copies the contents of one table row into a target context, walking the children of the table
 * node named by nodeId. Each nested table is copied row by row, using an existing target row while
 * the index is below the table's minimum entries and appending one beyond that. Then it recurses
 * into that row. Function, merge table and conditional reference nodes are skipped, calculated
 * nodes are cleared, and other values are copied. Nothing is copied when the source context is
 * null.
 */
package com.calbetra.model.action;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.jaxb.AbstractBasicTableNode;
import com.calbetra.model.jaxb.AbstractMergeTableNode;
import com.calbetra.model.jaxb.AbstractTableNode;
import com.calbetra.model.jaxb.ConditionalReferenceNode;
import com.calbetra.model.jaxb.FunctionNode;

import java.util.List;
import java.util.Locale;

public class ModelActionCopyTableRow extends AbstractModelAction{
  
  private Context sourceContext = null;
  private String nodeId = null;
  
  public ModelActionCopyTableRow(Context sourceContext, String nodeId) {
    this.sourceContext = sourceContext;
    this.nodeId = nodeId;
  }

  @Override
  public ModelActionResult execute(ModelConfiguration model, Document dc, Context context,
      ChangeEvent src, Locale locale) throws GroupException, ContextException, ConstraintsException,
      ActionExecutionException {
    if (getSourceContext()!=null){
      // The cast throws ClassCastException unless nodeId names an AbstractBasicTableNode.
      copyRows((AbstractBasicTableNode)model.getNode(getNodeId()), model, dc, getSourceContext(), context, src);
    }
    // Always returns null, so callers must handle a null ModelActionResult.
    return null;
  }
  
  private void copyRows(AbstractBasicTableNode parentNode, ModelConfiguration model, Document dc, Context sourceContext, Context context, ChangeEvent src) throws ContextException, GroupException, ConstraintsException{
    for (ModelNode child : parentNode.getChildren()){
      if (child instanceof AbstractTableNode){
        AbstractTableNode tableNode = (AbstractTableNode)child;
        List<Context> contexts = tableNode.getEntryContexts(dc, sourceContext);
        // Counts source rows so each one maps to the target row at the same index.
        int contextCounter = 0;
        for (Context sc: contexts){
          // Example: with a minimum of 2 and three source rows, rows 0 and 1 reuse target entries
          // 0 and 1, and row 2 is appended.
          int minEntries = tableNode.getMinEntries(dc, sc);
          Context rowContext = null;
          if (contextCounter<minEntries){
            rowContext = tableNode.getEntryContext(dc, context, contextCounter);
          }else{
            rowContext = tableNode.appendRow(dc, context, src);
          }
          // Recurses with the nested table as parent, reading from the source row and writing into
          // the matching target row.
          copyRows(tableNode, model, dc, sc, rowContext, src);
          contextCounter++;
        }
      }else{
        // function, merge table and conditional reference nodes are not copied
        if (!(child instanceof FunctionNode
            || child instanceof AbstractMergeTableNode
            ||child instanceof ConditionalReferenceNode)){
          // The cast requires every other child to be a ModelInstance. A calculated node gets null
          // here, not the source value.
          if (((ModelInstance)child).isCalculated(dc, context)){
            model.updateValue(dc, context, child.getId(), null, src, ModelInstance.UpdateFlags.INTERNAL);
          }else{
            Object value = model.getValue(dc, sourceContext, child.getId());
            model.updateValue(dc, context, child.getId(), value, src, ModelInstance.UpdateFlags.INTERNAL);
          }
        }
      }
    }
  }

  private Context getSourceContext() {
    return this.sourceContext;
  }

  private String getNodeId() {
    return this.nodeId;
  }

}
