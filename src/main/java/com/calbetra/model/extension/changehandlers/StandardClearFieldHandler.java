/*
 * Change handler that resets every node listed in a named group of the model's clear
 * configuration. configure stores the groupId parameter, and execute takes the document and
 * context from the changed element's group. getGroupNodeIds looks up the ids in the Profile
 * version descriptor, and clearGroup then resets single values or empties whole tables. Missing
 * nodes, failed lookups and reset errors are logged through logError, and the remaining nodes are
 * still processed.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.core.Profile;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ModelNode;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.clearconfig.jaxb.ClearConfig;
import com.calbetra.model.clearconfig.jaxb.ClearGroup;
import com.calbetra.model.clearconfig.jaxb.ClearNode;
import com.calbetra.model.extension.AbstractChangeFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Clears all nodes of the configured clear group.
 */
public class StandardClearFieldHandler extends AbstractChangeFunction {
	public static final String PARAM_GROUP_ID = "groupId";

	// Group ID this change handler will clear.
	private String groupId = null;
	
	/**
	 * Protected so subclasses can choose the group; execute uses the most recently set value.
	 */
	protected void setGroupId(String groupId) {
		this.groupId = groupId;
	}


	@Override
	public boolean checkParams(Map<String, String> params) {
		// Only the presence of the groupId key is checked; a value that names no group is reported
		// only when execute runs.
		return params.containsKey(PARAM_GROUP_ID);
	}

	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		// Nodes are cleared only in the document and context of the changed element's group.
		Group group = element.getGroup();
		Document document = group.getDocument();
		Context context = group.getContext();

		ModelConfiguration model = node.getModel();
		clearGroup(this.groupId, model, document, context, ce);
		
		// No alert is produced, and the result of clearGroup is ignored.
		return null;
	}

	/**
	 * @param group
	 * @param model
	 * @param document
	 * @param context
	 * @param ce
	 * @return <code>true</code>
	 */
	private boolean clearGroup( String group, ModelConfiguration model, Document document, Context context, ChangeEvent ce ) {
		// Each lookup failure yields an empty list, which makes this loop do nothing.
		final List<String> nodeIds = getGroupNodeIds(group, model);
		for ( String nodeId : nodeIds ) {
			ModelNode clearNode = model.getNode( nodeId );
			if ( clearNode == null ) { // missing node, log error but keep running
				String msg = "! Node '" + nodeId + "' not found in model. Group '" + group + "' !";

				this.logError( msg, null );
				
				continue;
			}
			// Single-value nodes are reset with the USER flag and tables are emptied with
			// clearAll; nodes of any other kind are skipped without a log entry.
			if ( clearNode instanceof ModelInstance ) {
				final ModelInstance instance = (ModelInstance) clearNode;

				try {
					instance.resetValue( document, context, ce, UpdateFlags.USER );
				} catch ( Exception e ) {
					this.logError( "error resetting " + nodeId + "'s value in context " + context, e );
				}
			} else if ( clearNode instanceof EntryModel ) {
				EntryModel clearTable = (EntryModel) clearNode;
				try {
					clearTable.clearAll( document, context, ce );
				} catch ( Exception e ) {
					this.logError( "error clearing table " + clearTable.getId() + " in context " + context, e );
				}
			}
			
		}
		
		// The result is always true, so callers can't detect failures from it.
		return true;
	}
	

	protected List<String> getGroupNodeIds( String groupId, ModelConfiguration model ) {
		final List<String> nodeIds = new ArrayList<>();
		Object descriptor = model.getVersionDescriptor();
		// Only a Profile descriptor carries a ClearConfig; any other descriptor gives an empty
		// list.
		if ( !(descriptor instanceof Profile) ) { // it must be a Profile to provide a clear configuration
			this.logError( "cannot get the clear configuration because the descriptor with version "+model.getMajorVersion()+" is not an "+Profile.class.getName()+" (it's a "+descriptor.getClass().getName()+")", null );
			return nodeIds;
		}
		ClearConfig clearConfig = ((Profile) descriptor).getClearConfig();
		
		if (clearConfig == null) {
			this.logError( "no clear configuration found in version descriptor with version "+model.getMajorVersion(), null );
			return nodeIds;
		}
		
		// A group id that the configuration doesn't contain gives an empty list after logging.
		ClearGroup clearGroup = clearConfig.getGroup( groupId );
		
		if ( clearGroup == null ) {
			this.logError( "no group '" + groupId + "' found in clear configuration of version descriptor with version "+model.getMajorVersion(), null );
			
			return nodeIds;
		}
		
		// Ids keep the group's node order, so nodes are cleared in that order.
		for ( ClearNode clearNode : clearGroup.getNodes() ) {
			nodeIds.add( clearNode.getId() );
		}
		
		return nodeIds;
	}

	@Override
	public void configure(Map<String, String> params) {
		// super.configure runs before groupId is read; a missing groupId key leaves the field
		// null.
		super.configure(params);
		this.setGroupId( params.get(PARAM_GROUP_ID) );
	}
	
	protected void logError( String msg, Exception e ) {
		// Without an exception only the message is logged, so the logger is never given a null
		// throwable.
		if (e == null) {
			this.getLogger().error("#error: {}", msg);
		} else {
			this.getLogger().error("#error: {}", msg, e);
		}
	}
}
