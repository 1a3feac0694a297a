package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.IChangeFunction;

import java.util.Map;

/**
 * This is the base class for functionality for when a particular field is triggered, it needs to "nothing" 
 *  a list of other fields.
 */
public abstract class AbstractNothingChangeHandler implements IChangeFunction {
	@Override
	public void configure(Map<String,String> params) { }
	
	@Override
	public boolean checkParams(Map<String,String> params) {
		return true;
	}

	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		try {
			if ((element == null) || (element.getValue() == null)) return null;
			ModelConfiguration model = node.getModel();
			Group group = element.getGroup();
			
			Boolean value = (Boolean)node.getValue(element);
			// Only an explicit TRUE triggers the clearing; FALSE or null leaves the listed nodes
			// as they are.
			if (Boolean.TRUE.equals(value)) {
				// Each listed node is set to null in turn. A failure on one is logged inside
				// setNodeValue and does not stop the rest.
				for (String id: this.getNodeNames()) {
					setNodeValue(model, group,id,null,ce);
				}
			}
		} catch (Exception ex) {
			this.getLogger().error("Error updating {}", node.getId(), ex);
		}
		return null;
	}

	/**
	 * Set a particular node value. This is protected so users of AbstractNothingChangeHandler can update the value if they
	 * need to.
	 * @param model
	 * @param group
	 * @param id
	 * @param o
	 * @param ce
	 */
	protected void setNodeValue(ModelConfiguration model, Group group, String id, Object o, ChangeEvent ce ) {
		try {
			// An unknown id or a node that is not a ModelInstance ends in an exception, which is
			// logged here.
			ModelInstance alterNode = (ModelInstance)model.getNode(id);
			Document document = group.getDocument();
			Context ctx = group.getContext();
			// Disabled nodes are skipped silently and keep their current value.
			if (!alterNode.isEnabled(document, ctx)) return;
			alterNode.updateValue(document, ctx, o, ce, UpdateFlags.INTERNAL);
		} catch (Exception ex) {
			this.getLogger().error("Error setting value for {}",id,ex);
		}
	}
	
	// essentially your array of fieldids to nothing
	protected abstract String[] getNodeNames();
}
