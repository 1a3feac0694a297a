/*
 * Base for functions that evaluate a wizard state. The parameter count is checked at parse time;
 * evaluate then resolves the profile from the document's major version, finds the wizard and its
 * state, and passes them to evaluateState, falling back to getDefaultValue on any failed lookup or
 * exception.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.StringUtils;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

import java.util.List;

public abstract class AbstractWizardStateFunction extends AbstractFunction
{
    /**
     * Expects either just the state id, or the wizard id and the state id.
     */
    @Override
    public void validateParameters(final DefaultExpressionParser parser, final List<IExpression> parameters)
            throws ParseError
    {
        // Only one or two parameters pass, so evaluate can read the state id from index 0 or 1.
        if (parameters.size() < 1 || parameters.size() > 2)
        {
            throw new ParseError(this.getFunctionName()
                    + ": incorrect param count (1 or 2 params (either just the state id, or wizard id + state id) expected)",
                    parser.currentInput(), parser.currentPosition());
        }
    }
    
    /**
     * Evaluates the state given by the parameters. The main wizard is used if no wizard id is given.
     */
    @Override
    public Object evaluate(final Document data, final Context inputCtx)
    {
        String wizardId = null;
        String stateId = null; 
        try
        {
            final Profile profile = ProfileRegistry.find(data.getMajorVersion());
            int paramIndex = 0;
            // With two parameters the first is the wizard id and paramIndex becomes 1; with one,
            // the state id sits at index 0.
            if(this.getParameterCount() > 1) 
                wizardId = StringUtils.toStringOrNull(this.getParameter(paramIndex++).evaluate(data, inputCtx));
            // A missing or null wizard id selects the main wizard.
            if(wizardId == null) wizardId = WizardDefinition.MAIN; 
                
            stateId = StringUtils.toStringOrNull(this.getParameter(paramIndex).evaluate(data, inputCtx));

            
            if (stateId != null)
            {
                final WizardDefinition wizard = profile.getWizardDefinition(wizardId);
                if (wizard != null)
                {
                    final WizardState state = wizard.getState(stateId);
                    if (state != null)
                    {
                        // Reached only when the state id, the wizard and the state are all found.
                        return evaluateState(profile, data, inputCtx, wizard, state);
                    }
                    else
                    {
                        this.getLogger().debug("No state '{}' could be found in wizard '{}' in version {}",
                                new Object[] { stateId, wizardId, data.getMajorVersion() });
                    }
                }
                else
                {
                    this.getLogger().debug("No wizard '{}' could be found in version {}", wizardId, data.getMajorVersion());
                }
            }
            else
            {
                this.getLogger().debug("The state-id cannot be null. data:{} - context:{}", data, inputCtx);
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from evaluateState, is logged rather than rethrown.
            this.getLogger().error("#eval: error evaluating for data:{} and context:{}", new Object[] { data, inputCtx, e });
        }
        return getDefaultValue();
    }

    /**
     * Receives a found wizard and one of its states; its result is returned unchanged.
     */
    protected abstract Object evaluateState(Profile profile, Document data,
            Context inputCtx, WizardDefinition wizard, WizardState state);

    /**
     * Returned whenever no state is reached or evaluation fails.
     */
    protected abstract Object getDefaultValue();
}
