/*
 * Reads every mapping in the constructor, creating, naming and parameterizing one action per entry
 * and storing it by id, so getAction is a plain lookup. buildDependencies is called later with the
 * version's context and prepares each stored action with the model and one expression parser.
 * Rejected mappings never reach the map, so they are neither found nor prepared.
 */
package com.calbetra.action;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.mappings.jaxb.MappingNode;
import com.calbetra.mappings.jaxb.MappingsNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.ClassInstantiator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry built from a mapping file: each mapping names an action id, its class and its
 * parameters. The actions are created and given their parameters when the registry is built, so
 * the model can look them up while it builds its own dependencies; buildDependencies then
 * prepares them against the model.
 */
public class MappingActionRegistry<T extends IParameterizableAction> implements ActionRegistry<T>, Configuration,
		AdapterBase {

	/**
	 * The insertion order follows the file, so actions are prepared in mapping order. A repeated
	 * id replaces the earlier action but keeps its first position.
	 */
	private final Map<String, T> actions = new LinkedHashMap<String, T>();

	/**
	 * A mapping whose class cannot be created, is no action, or rejects its parameters is logged
	 * and left out.
	 */
	@SuppressWarnings("unchecked")
	public MappingActionRegistry(MappingsNode mappings) {
		for (MappingNode mapping : mappings.getMappings()) {
			Object instance = ClassInstantiator.instantiate(mapping.getMappingClass());
			// A null result from the instantiator also fails instanceof and ends up here.
			if (!(instance instanceof IParameterizableAction)) {
				getLogger().error("action '{}': class '{}' cannot be created or is not an {}", mapping.getId(),
						mapping.getMappingClass(), IParameterizableAction.class.getName());
				continue;
			}
			// Only IParameterizableAction is verified; the cast to T is unchecked.
			T action = (T) instance;
			// The action is named before the check, so its own messages already use the mapping
			// id.
			action.setName(mapping.getId());
			Map<String, String> params = mapping.getParameters();
			if (!action.supportsParameters(params)) {
				getLogger().error("action '{}' ({}) does not support the parameters {}", mapping.getId(),
						mapping.getMappingClass(), params);
				continue;
			}
			action.applyParameters(params);
			actions.put(mapping.getId(), action);
		}
	}

	@Override
	public T getAction(String id) {
		return actions.get(id);
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		// One parser is fetched once and shared by every action's prepare.
		ExpressionParser parser = parserProvider.getParser();
		for (T action : actions.values()) {
			action.prepare(model, parser);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "actions", actions.keySet());
	}
}
