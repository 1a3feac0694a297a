package com.calbetra.expression;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.model.ModelConfiguration;

import java.util.List;

/**
 * Represents a model expression. 
 *
 * Expressions operate on a single data item, the data graph to match this expression to
 * is represented by a Document.
 * The Context argument provides the path in the data graph pointing to the current 
 * data item, depending on the context, a model reference may resolve to multiple items.
 * 
 */
public interface IExpression
	extends Dependent, ChangeSource, AdapterBase {

	public static final boolean	DEFAULT_SILENT_BIND = false;
	
	/**
	 * Appends a textual representation of this expression to the buffer.
	 */
	void appendTo(StringBuffer buff);
	
	/**
	 * Evaluates the expression to the value at the given context.
	 * @param document the document root of the data graph
	 * @param context path pointing to the data item to use in this expression.
	 * @return the value of evaluating this expression or <code>null</code>
	 * 
	 */
	Object evaluate(Document document, Context context);
	
	/**
	 * Evaluates the expression to a Context object.
	 * @param document the document root of the data graph
	 * @param context the path through the document for which the context entry
	 * 		is searched.
	 * @return a Context representing the current entry in the path given by context or
	 * 		<code>null</code> if this expression cannot be represented by a Context
	 */
	Context evaluateEntry(Document document, Context context);
	
	/**
	 * Counterpart of evaluate that returns a list, because a reference may resolve to several
	 * items in a context.
	 */
	List<Object> evaluateAll(Document document, Context context);
	
	/**
	 * Returns a list of contexts, as a reference may resolve to several data items from one
	 * context.
	 */
	List<Context> resolveContexts(Document data, Context context);
	
	/**
	 * Binds the references to or this expression itself and its depending expressions.
	 * 	 
	 * @param config provides the target model and build context.
	 * @throws IllegalReferenceException if one or more references are not resolvable.
	 * 
	 */
	public void bind(ModelConfiguration config) throws IllegalReferenceException;
	
	/**
	 * Binds the references to or this expression itself and its depending expressions.
	 * 	 
	 * @param config provides the target model and build context.
	 * @param activateAfterBinding if true activates the expression for change propagation
	 * 	after the binding is successful.
	 * @throws IllegalReferenceException if one or more references are not resolvable.
	 * 
	 */
	public void bindSilently(ModelConfiguration config, boolean activateAfterBinding) throws IllegalReferenceException;

	/**
	 * Activates this expression for change propagation.
	 */
	public void activate();
	
	/** 
	 * Deactivates this expression.
	 * 
	 */
	public void deactivate();
	
	/**
	 * @return <code>true</code> if this expression is constant. Constant expressions
	 * will have the same value independent of the context in which they are evaluated.
	 */
	boolean isConstant();
	
}
