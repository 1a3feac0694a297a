/*
 * Binds an action to the model, document and context it applies to, so a view can ask whether it
 * is enabled without holding those itself. isEnabled first checks an optional descriptor condition
 * and then asks the action's own isEnabled.
 */
package com.calbetra.model.action;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.format.ToStringFormatter;

public class ModelActionDescriptor implements IModelActionDescriptor, AdapterBase {

	private IModelAction action;
	private IExpression condition;
	private ModelConfiguration model;
	private Document data;
	private Context context;
	
	
	public ModelActionDescriptor(IModelAction action, IExpression condition,
			ModelConfiguration model, Document data,
			Context context) {
		super();
		this.action = action;
		this.condition = condition;
		this.model = model;
		this.data = data;
		this.context = context;
	}


	
	@Override
	public IModelAction getAction() {
		return action;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean isEnabled() {
	  // With no condition the descriptor starts as enabled; with one, only Boolean.TRUE keeps it
	  // enabled.
	  boolean enabled = true;
	  if (this.condition != null) {
	    enabled = Boolean.TRUE.equals(this.condition.evaluate(this.data, this.context));
	  }
		try {
			// The && skips the action's own check once the condition is false.
			enabled = enabled && this.action.isEnabled(model, data, context);
		} catch (GroupException e) {
      // On either exception, enabled keeps the condition result, so a failing check after a true
      // condition still reports enabled.
      getLogger().error("#isEnabled: error", e);
    } catch (ContextException e) {
      getLogger().error("#isEnabled: error", e);
    }
		return enabled;
	}

	
	@Override
  public String toString() {
    // action.getName() is called directly, so a null action makes toString throw.
    return ToStringFormatter.format(this, new Object[] {"action", action.getName(), "context", context, "condition", condition});
  }

	
}
