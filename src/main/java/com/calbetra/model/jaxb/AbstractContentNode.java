/*
 * Gives model nodes a content test that an optional ignoreContent expression can switch off; that
 * expression is compiled from its XML text while dependencies are built. A node reports content
 * only when its context is sufficient, neither it nor any ContentNode ancestor says to ignore
 * content, and the subclass's own doesHaveContent check succeeds. The same answer is exposed
 * through getProperty under the name "hasContent", with other names passed to the superclass.
 */
package com.calbetra.model.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ContentNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.NodeParent;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class for model tree nodes that may have content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractContentNodeType", propOrder = {
    "m_ignoreContentAttr"
})
public abstract class AbstractContentNode extends AbstractNode implements ContentNode {

    @XmlElement(name = "ignoreContent", required = false)
    protected String m_ignoreContentAttr;

    @XmlTransient
    protected IExpression m_ignoreContent;

    /**
     * @see com.calbetra.model.jaxb.AbstractNode#buildDependencies(com.calbetra.core.BuildContext,
     * com.calbetra.model.ModelConfiguration, com.calbetra.expression.ExpressionParser)
     */
    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration config, ExpressionParser exprParser) {
        super.buildDependencies(buildContext, config, exprParser);
        // The expression is compiled only here, after the superclass build; until
        // buildDependencies runs the field is null and the null check in mustIgnoreContent skips
        // it.
        m_ignoreContent = ExpressionCompiler.compileExpressionChecked(config, exprParser, m_ignoreContentAttr, true);
    }

    /**
     * @see com.calbetra.model.ContentNode#hasContent(com.calbetra.data.Document,
     * com.calbetra.data.Context)
     */
    @Override
    public boolean hasContent(Document doc, Context context) throws GroupException {
        if (sufficientContext(context)) {
            // The ignore test runs first, so doesHaveContent is never called when content is to be
            // ignored.
            if (mustIgnoreContent(doc, context)) {
                return false;
            }
            return doesHaveContent(doc, context);
        }
        return false;
    }

    /**
     * @see com.calbetra.model.ContentNode#mustIgnoreContent(com.calbetra.data.Document,
     * com.calbetra.data.Context)
     */
    @Override
    public boolean mustIgnoreContent(Document doc, Context context) throws GroupException {
        if (sufficientContext(context)) {
            // Only an exact Boolean.TRUE result ignores content; false, null or any non-Boolean
            // result falls through to the parent check.
            if (m_ignoreContent != null && Boolean.TRUE.equals(m_ignoreContent.evaluate(doc, context))) {
                return true;
            }

            NodeParent parent = getParent();
            if (parent != null && parent instanceof ContentNode) {
                // The parent's id attribute is dropped from the context before asking the parent,
                // so each ancestor is evaluated in its own wider context; the recursion climbs
                // until an ancestor returns true or a parent is not a ContentNode.
                return ((ContentNode) parent).mustIgnoreContent(doc, context.withoutAttribute(parent.getId()));
            }
        }
        return false;
    }

    /**
     * Subclasses implement this method to perform a test to determine if content exists for the
     * given node withn the provided context.
     * 
     * @return true if the given node has content, false otherwise
     * @throws GroupException
     */
    protected abstract boolean doesHaveContent(Document doc, Context context) throws GroupException;

    @Override
    public Object getProperty(Document doc, Context context, String property) throws GroupException {
        if ("hasContent".equals(property)) {
            return hasContent(doc, context);
        }

        return super.getProperty(doc, context, property);
    }
}
