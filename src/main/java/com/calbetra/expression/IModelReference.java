/*
 * Declares what a model-reference expression answers beyond its value: whether the target at a
 * document and context is enabled, needs focus or has content, which wrong-format message code
 * applies, and its target model node and reference name.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.ModelNode;
import com.calbetra.model.ModelReference;

/**
 * References another object within the object model.
 *
 */
public interface IModelReference extends IExpression, ModelReference {

	boolean isEnabled(Document document, Context context) throws GroupException;

	boolean isFocusRequired(Document document, Context context) throws GroupException;
	
	boolean hasContent(Document document, Context context) throws GroupException;
	
	ModelNode getTargetModel();
	
	String getReferenceName();
	
	String getWrongFormatMessageCode(Document document, Context context) throws GroupException;
}
