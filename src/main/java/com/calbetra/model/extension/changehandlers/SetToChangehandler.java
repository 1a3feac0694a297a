/*
 * Change handler that writes one configured value into a list of target nodes each time it runs.
 * configure reads the setTo text, an optional propagation mode and target ids named id0, id1 and
 * so on. execute converts the text for each target's node type, and updateNodeValue writes it with
 * the internal or user update flag. configure must run before execute, because execute loops over
 * nodeCount and nodeIds.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ModelNode;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.IChangeFunction;

import java.util.Map;

public class SetToChangehandler implements IChangeFunction {

	private static final String PROPAGATION_PARAM = "propagation";
	private static final String SET_TO_PARAM = "setTo";
	private static final String ID_PARAM = "id";
	/**
	 * Target ids read from id0 up to id(n-1); a missing key leaves a null entry.
	 */
	private String[] nodeIds;
	int nodeCount=0;
	String setToValue;
	String propagation;

	@Override
	public void configure(Map<String, String> params) {
		setToValue = params.get(SET_TO_PARAM);
		if (params.containsKey(PROPAGATION_PARAM)) {
			propagation = params.get(PROPAGATION_PARAM);
			// Every parameter other than setTo and propagation counts as a target: {setTo,
			// propagation, id0, id1} gives nodeCount 2 and reads id0 and id1.
			nodeCount = params.size()-2; // setToValue plus propagation Param included in params
		} else nodeCount = params.size()-1;
		nodeIds = new String[nodeCount];
		for(int i =0; i<nodeCount; i++) {
			nodeIds[i] = params.get(ID_PARAM + i);
		}
	}

	@Override
	public boolean checkParams(Map<String, String> params) {
		return (params != null) && params.containsKey(SET_TO_PARAM);
	}

	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		if (element != null) {
			// value starts as null and stays null for every target when setTo is "null" or empty,
			// so the targets are cleared.
			Object value = null;
			for (int i=0; i < nodeCount; i++) {
				if (!("null".equals(setToValue) | "".equals(setToValue))){
					// The setTo text is parsed separately for each target, according to that
					// node's type name. An unknown target gets null, and updateNodeValue logs it.
					ModelNode target = node.getModel().getNode(nodeIds[i]);
					value = target != null ? convertValue(target.getNodeTypeName()) : null;
				} 
				// Every target is updated, including one whose conversion gave null.
				updateNodeValue(node.getModel(), element.getGroup(), nodeIds[i], value, ce);
			}
				
		}
		return null;
	}
	
	private Object convertValue(String nodeType) {
		// Type names must match exactly, and any other type gives null. A parse error such as
		// setTo "abc" for an INTEGER target throws out of execute, because only updateNodeValue
		// catches exceptions.
		if ("INTEGER".equals(nodeType)) {
			return Long.valueOf(setToValue);
		} 
		if ("FLOAT".equals(nodeType)) {
			return Double.valueOf(setToValue);
		} 
		if ("STRING".equals(nodeType)) {
			return setToValue;
		}
		if ("BOOLEAN".equals(nodeType)) {
			// parseBoolean gives true only for "true" in any letter case; any other text gives
			// false.
			return Boolean.parseBoolean(setToValue);
		} 
		return null;
		
	}

	protected void updateNodeValue(ModelConfiguration model, Group group, String nodeId, Object o, ChangeEvent ce ) {
		try {
			ModelInstance node = (ModelInstance)model.getNode(nodeId);
			// Only the exact text INTERNAL selects internal propagation; a missing or different
			// value falls back to a user update.
			if (propagation != null && "INTERNAL".equals(propagation)){
				node.updateValue(group.getDocument(), group.getContext(), o, ce, UpdateFlags.INTERNAL);
			} else node.updateValue(group.getDocument(), group.getContext(), o, ce, UpdateFlags.USER);
		} catch (Exception ex) {
			// An unknown id or a node that isn't a ModelInstance fails here and is logged, and the
			// remaining targets still run.
			this.getLogger().error("Error setting value for node {}",nodeId,ex);
		}
	}
	
}
