/*
 * Resets every node in a named group from the clear configuration of the version descriptor. The
 * groupId parameter selects a ClearGroup. Each node id in that group is looked up in the model
 * configuration: value nodes (ModelInstance) are reset, and tables (EntryModel) have all their
 * entries cleared. The result is false only when the descriptor is not a Profile, has no clear
 * configuration, or lacks the group. Problems with individual nodes are logged and skipped, so a
 * partly completed clear still reports success.
 */
package com.calbetra.model.actions;

import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.clearconfig.jaxb.ClearConfig;
import com.calbetra.model.clearconfig.jaxb.ClearGroup;
import com.calbetra.model.clearconfig.jaxb.ClearNode;

import java.util.Locale;
import java.util.Map;

public class ClearAction extends AbstractModelAction {

	public static final String PARAM_GROUP_ID = "groupId";

	/**
	 * Key used to look up the group in the ClearConfig; set by applyParameters.
	 */
	private String groupId = null;

	protected void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		// The result mirrors clearGroup's boolean; the locale is not used.
		boolean success = this.clearGroup(groupId, config, doc, context, updates);
		return new ModelActionResult(success);
	}

	private boolean clearGroup(String groupId, ModelConfiguration config, Document doc, Context context,
			ChangeEvent updates) {
		// Only a Profile descriptor offers a clear configuration, so any other descriptor type
		// ends the action with false.
		if (!(config.getVersionDescriptor() instanceof Profile)) {
			getLogger()
					.error("#clearGroup: cannot get the clear configuration because the descriptor with version {} is not an {} (it's a {})",
							config.getMajorVersion(), Profile.class.getName(),
							config.getVersionDescriptor().getClass().getName());
			return false;
		}
		ClearConfig clearConfig = ((Profile) config.getVersionDescriptor()).getClearConfig();
		if (clearConfig == null) {
			getLogger()
					.error("#clearGroup: no clear configuration found in version descriptor with version {}",
							config.getMajorVersion());
			return false;
		}
		// An unknown group id gives null here, which fails the action before any node is touched.
		ClearGroup group = clearConfig.getGroup(groupId);
		if (group == null) {
			getLogger()
					.error("#clearGroupd: no group '{}' found in clear configuration of version descriptor with version {}",
							groupId, config.getMajorVersion());
			return false;
		}
		// Nodes are handled one after another in the group's order, and each is independent of the
		// others.
		for (ClearNode clearNode : group.getNodes()) {
			ModelNode node = config.getNode(clearNode.getId());
			// A missing node id is logged and skipped so that one bad entry does not stop the rest
			// of the group.
			if (node == null) {
				getLogger().error("#clearGroup: node '{}' not found in model", clearNode.getId());
				continue;
			}
			// Nodes that are neither ModelInstance nor EntryModel fall through both branches and
			// are left untouched.
			if (node instanceof ModelInstance) {
				ModelInstance model = (ModelInstance) node;
				try {
					// The USER flag marks this reset as a user update, whereas ClearTableRowAction
					// resets with INTERNAL.
					model.resetValue(doc, context, updates, ModelInstance.UpdateFlags.USER);
				} catch (Exception e) {
					// Each failure is caught per node, so later nodes are still processed.
					getLogger().error("#clearGroup: error resetting {}s value in context {}", model.getId(), context, e);
				}
			} else if (node instanceof EntryModel) {
				EntryModel table = (EntryModel) node;
				try {
					table.clearAll(doc, context, updates);
				} catch (Exception e) {
					getLogger().error("#clearGroup: error clearing table {} in context {}", table.getId(), context, e);
				}
			}
		}
		// Still true when some nodes were missing or failed to reset.
		return true;
	}

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		// If the key is absent, the current groupId is kept.
		if (params.containsKey(PARAM_GROUP_ID)) {
			this.setGroupId(params.get(PARAM_GROUP_ID));
		}

	}

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		return super.checkMandatoryParams(params, PARAM_GROUP_ID);
	}

}
