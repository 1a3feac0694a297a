package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.model.ModelConfiguration;

import java.util.List;

/**
 * Main interface for all context operations in expressions. 
 * <p>
 * Semantically the context operation returns a quantified context field of values.
 */
public interface ContextOperation extends ChangeSource, Dependent {

    /**
     * Modifier name for ignoring empty entries on disable.
     */
    static final String MODIFIER_IGNORE_EMPTY_ON_DISABLE = "all";

    // *** Transformation to source string for display ***

    /**
     * Transforms this operation to its string representation. Works recursively with parents in the operation tree.
     * @param sb string buffer for appending the string representation
     */
    void appendTo(StringBuffer sb);

    // *** Evaluation and execution ***

    /**
     * Resolves the list of all target contexts that can be referenced by this
     * context operation in the given document and context.
     * 
     * @param data
     *            data document for the resolution
     * @param ctx
     *            definition of all contexts that shall be considered
     * @return resolved target contexts in the given context and data environment
     */
    List<Context> resolveTargets(Document data, Context ctx);

    /**
     * Resolves the list of all source contexts that can serve as input for
     * evaluating the value for this context operation in the given context and data document.
     * 
     * @param data
     *            data document for the resolution
     * @param ctx
     *            definition of all contexts that shall be taken into
     *            consideration
     * @return resolved contexts that are used for deducing valid values for
     *         other contexts
     */
    List<Context> resolveSources(Document data, Context ctx);

    /**
     * Enables or disables this context operation. Disabled operations are ignored for processing.
     * @param enable if set to false, processing will ignore this operation
     */
    void setEnabled(boolean enable);

    // *** Parsing and binding ***

    /**
     * Sets the operation that {@link #getParent()} returns, the target of this resolution.
     * 
     * @param parent
     *            operation to have in output direction
     */
    void setParent(ContextOperation parent);

    /**
     * Sets the operation that {@link #getChild()} returns.
     * @param child operation that depends on this operation
     */
    void setChild(ContextOperation child);
    
    /**
     * Returns the target or receiver operation of this context operation (the expression that is used to fetch
     * the next set of contexts).
     * @return previous context operation for resolution 
     */
    ContextOperation getParent();

    /**
     * Returns the context operation that depends on this operation (its targets are resolved using this operation). 
     * @return next operation that receives target contexts as input
     */
    ContextOperation getChild();
    
    /**
     * Should fetch and cache all external references of this operation from the given model configuration.
     * 
     * @param cfg configuration with model references
     * @throws IllegalReferenceException thrown on binding errors
     */
    void bind(ModelConfiguration cfg) throws IllegalReferenceException;
    
    /**
     * Such as {@link #bind(ModelConfiguration)} but allows control over the exception behavior.
     * @param cfg model configuration for reference bindings
     * @param silent controls how binding errors are reported
     * @throws IllegalReferenceException thrown on binding errors
     */
    void bindModel(ModelConfiguration cfg, boolean silent) throws IllegalReferenceException;
    
    /**
     * Must be called explicitly by the clients of this object when the operation shall be activated so that it 
     * can listen to value.
     */
    void activate();

    /**
     * Deactivation must remove all references and dependencies of the operation so that the garbage
     * collector can remove this object and all involved objects from memory.
     * 
     * Deactivates the operation for use in value processing. 
     */
    void deactivate();

    /**
     * Returns true if this operation is enabled.
     * @return true if this operation is enabled
     */
    boolean isEnabled();

}
