package com.calbetra.model.jaxb;

import com.calbetra.text.StringUtils;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.Dependent;
import com.calbetra.event.ChangeSource;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.DataElement;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.data.GroupException;
import com.calbetra.data.Group;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.IModelReference;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.NodeRegistry;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.NodeParent;
import com.calbetra.model.Node;
import com.calbetra.model.constraints.TextValueConstraints;
import com.calbetra.model.constraints.ValueConstraints;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class for model nodes. Defines properties common to all model element
 * nodes.
 * <p>
 * Implements the {@link Node}, {@link Dependent} and {@link AdapterBase} interfaces.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractNodeType", propOrder =
{
    "m_enableAttr",
    "m_ignoreParentEnableAttr",
    "m_defaultEnableAttr",
    "m_visibleAttr",
    "m_visibleInParentAttr",
    "m_requiresFocusAttr"
})
abstract public class AbstractNode implements Node, Dependent, AdapterBase
{

    // Stored state is compared against these defaults. Initialization and recalculation create a
    // container only when an evaluated condition departs from them.
    protected static final Boolean
        DEFAULT_IS_ENABLED = true,
        DEFAULT_IGNORE_PARENT_ENABLE = false,
        DEFAULT_DEFAULT_ENABLE_WITH_ENABLING_CONDITION = false,
        DEFAULT_DEFAULT_ENABLE_WITHOUT_ENABLING_CONDITION = true,
        DEFAULT_IS_VISIBLE = true;

    @XmlAttribute(name = "id", required = true)
    protected String m_id;

    @XmlAttribute(name = "labelProvider",required = false)
    protected String m_labelProviderAttr;

    @XmlTransient
    protected IModelReference m_labelProvider;

    @XmlElement(name = "enable",required = false)
    protected String m_enableAttr;

    @XmlElement(name = "requireFocus", required = false)
    protected String m_requiresFocusAttr;

    @XmlElement(name = "defaultEnable",required = false)
    protected Boolean m_defaultEnableAttr;

    @XmlTransient
    protected boolean m_defaultEnable;

    @XmlElement(name = "ignoreParentEnable", required = false)
    protected Boolean m_ignoreParentEnableAttr;

    // Stays false unless the attribute or a prototype sets it during buildDependencies.
    @XmlTransient
    protected boolean m_ignoreParentEnable = DEFAULT_IGNORE_PARENT_ENABLE;

    @XmlTransient
    protected IExpression m_enable,  m_requiresFocus;

    @XmlElement(name = "visible", required = false )
    protected String m_visibleAttr;

    @XmlTransient
    protected IExpression m_visible;

    @XmlElement(name = "visibleInParent", required = false )
    protected String m_visibleInParentAttr;

    @XmlTransient
    protected IExpression m_visibleInParent;

    // Notified in insertion order by propagate. addDependent keeps each entry once, by equals.
    @XmlTransient
    protected List<Dependent> m_dependents = new ArrayList<>();

    @XmlTransient
    protected NodeParent m_parent;

    // Set in buildDependencies when the node has a parent with an id and its enabling condition is
    // constant. It makes enabling changes also report under the context without the parent's
    // attribute.
    @XmlTransient
    private boolean m_enabledByParentContext;

    /**
     * Provides access to the Node's _id_ property.
     *
     * @return The Node's id.
     */
    @Override
    public String getId()
    {
        return m_id;
    }

    /**
     * <p>Pre-build step that initializes the Node's parent and registers the node
     * if this is the first pass.</p>
     *
     */
    @Override
    public void initializeNode( NodeRegistry registry, NodeParent parent, boolean first )
    {
        // The parent is set on every pass. Registration happens on the first pass only.
        setParent( parent );

        if ( first )
        {
            registry.registerNode( this );
        }
    }

    /**
     * Creates all dependent expressions and converts them into Expression
     * objects in member fields.
     */
    @Override
    public void buildDependencies( BuildContext buildContext, ModelConfiguration model, ExpressionParser parser )
    {
        // May be null. The prototype supplies defaultEnable and ignoreParentEnable when the node's
        // own attributes are absent; the enabling condition itself is never taken from it.
        AbstractNode prototype = model.getPrototype( this, AbstractNode.class );
       
        // Each compiled condition registers this node as dependent, so sourceChanged runs when its
        // inputs change. A null result leaves that condition absent.
        m_enable = ExpressionCompiler.compileExpressionChecked ( model, parser, m_enableAttr, true );
       
        if ( null != m_enable )
        {
            m_enable.addDependent( this );

            if ( null != getParent() && null != getParent().getId() )
        	{
        	        // A constant condition gives the same value whatever the parent's context
        	        // attribute, so sourceChanged also reports its change under the context
        	        // without that attribute.
        	        m_enabledByParentContext = m_enable.isConstant();	
	        }            
        }

        // Resolution order is explicit attribute, then prototype, then a default that depends on
        // the enabling condition. The default is true without a condition and false with one, so
        // the condition decides.
        if ( null != m_defaultEnableAttr )
        {
            m_defaultEnable = m_defaultEnableAttr;
        }
        else if ( null != prototype )
        {
            m_defaultEnable = prototype.m_defaultEnable;
        }
        else if ( null == m_enable )
        {
            m_defaultEnable = DEFAULT_DEFAULT_ENABLE_WITHOUT_ENABLING_CONDITION;
        }
        else
        {
            m_defaultEnable = DEFAULT_DEFAULT_ENABLE_WITH_ENABLING_CONDITION;
        }

        // Without attribute or prototype the field keeps its initializer, false.
        if ( null != m_ignoreParentEnableAttr )
        {
            m_ignoreParentEnable = m_ignoreParentEnableAttr;
        }
        else if ( null != prototype )
        {
            m_ignoreParentEnable = prototype.m_ignoreParentEnable;
        }

        m_visible = ExpressionCompiler.compileExpressionChecked ( model, parser, m_visibleAttr, true );

        if ( null != m_visible )
        {
            m_visible.addDependent( this );
        }

        // Without a parent the condition is logged and left uncompiled. m_visibleInParent then
        // stays null and the node counts as visible in its parent.
        if ( null != m_visibleInParentAttr )
        {
            if ( getParent() == null )
            {
                getLogger().error("'{}' has a 'visibleInParent' condition ({}) but it doesn't have a parent. This is incorrect; please delete the 'visibleInParent' condition. Maybe you meant to set the 'visible' condition?",  getId(), m_visibleInParentAttr);
            }
            else
            {
                m_visibleInParent = ExpressionCompiler.compileExpressionChecked ( model, parser, m_visibleInParentAttr, true );

                if ( null != m_visibleInParent )
                {
                    m_visibleInParent.addDependent( this );
                }
            }
        }

        m_labelProvider = ExpressionCompiler.compileReferenceChecked ( model, parser, m_labelProviderAttr, true );

        if ( null != m_labelProvider )
        {
            m_labelProvider.addDependent( this );
        }

        m_requiresFocus = ExpressionCompiler.compileExpressionChecked ( model, parser, m_requiresFocusAttr, true  );

        if ( null != m_requiresFocus )
        {
            m_requiresFocus.addDependent( this );
        }
    }

    @Override
    public void sourceChanged( ChangeSource source, Document document, Context context, ChangeEvent event )
    {
        // Sources are matched by reference against the compiled conditions; only the first
        // matching branch runs, and a source matching none is ignored.
        if ( source == m_enable )
        {
            try
            {
                // The enabled state is kept in the container's enabled flag. A true result from
                // updateEnabled leads to the dirty mark and propagation; a false one ends
                // here.
                DataElement container = getOrCreateContainer( document, context );
                Object newEnable = m_enable.evaluate( document, context );

                if ( container.updateEnabled( Boolean.TRUE.equals( newEnable ) ) )
                {   
                    document.setDirty( true );

                    if ( null != event )
                    {   
                        event.add( new ContextKey( context, getId() ) );
                        
                        // For a constant condition the change is also reported under the context
                        // with the parent's attribute removed (see buildDependencies).
                        if ( m_enabledByParentContext )
                    	{
                    	        event.add( new ContextKey( context.withoutAttribute( getParent().getId() ), getId() ) );
                    	}                    
                    }
                        // A null event is passed on to dependents as is.
                        propagate( document, context, event );
                    }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Could not update enabling: ", e );
            }
        }
        else if ( source == m_visible )
        {
            try
            {
                DataElement container = getOrCreateContainer( document, context );
                Object newVisible = m_visible.evaluate( document, context );

                // Visibility is kept in the container's visible flag.
                if ( container.updateVisible( Boolean.TRUE.equals( newVisible ) ) )
                {
                    document.setDirty( true );

                    if ( null != event )
                    {
                        event.add( new ContextKey( context, getId() ) );
                    }

                    propagate( document, context, event );
                }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Could not update visibility: ", e );
            }
        }
        else if ( source == m_visibleInParent )
        {
            try
            {
                DataElement container = getOrCreateContainer( document, context );
                Object newVisible = m_visibleInParent.evaluate( document, context );

                // Visibility in the parent is kept in the visibleInParent flag. The change is reported
                // under the parent's id, not this node's.
                if ( container.updateVisibleInParent( Boolean.TRUE.equals( newVisible ) ) )
                {
                    document.setDirty( true );

                    if ( event != null )
                    {
                        try
                        {
                            event.add( new ContextKey( context, this.getParent().getId() ) );
                        }
                        catch ( NullPointerException e )
                        {
                            // A missing parent surfaces as a NullPointerException above. It is
                            // logged, and propagation still proceeds.
                            if ( this.getParent() == null )
                            {
                                getLogger().error("'{}' has a visibleInParent condition but it doesn't have a parent", this.getId(), e);
                            }
                            else
                            {
                                getLogger().error("#sourceChanged: error", e);
                            }
                        }
                    }

                    propagate( document, context, event );
                }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Could not update visibility:", e );
            }
        }
        else if ( source == m_labelProvider )
        {
            // A label change only reports this node. No container, dirty flag or propagation is
            // involved.
            if ( null != event )
            {
                event.add( new ContextKey( context, getId() ) );
            }
        }        
        else if ( source == m_requiresFocus )
        {
            try
            {
                DataElement container = getOrCreateContainer( document, context );
                Object newRequiredFocus = m_requiresFocus.evaluate( document, context );

                if ( container.updateFocusRequired( Boolean.TRUE.equals( newRequiredFocus ) ) )
                {
                    document.setDirty( true );

                    if ( null != event )
                    {
                        event.add( new ContextKey( context, getId() ) );
                    }

                    propagate( document, context, event );
                }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Could not update required-focus: ", e );
            }
        }
    }

    /**
     * @return true if the enabled state needed to be changed
     */
    protected boolean updateEnabled( DataElement container, boolean isEnabled )
    {
        // Writes only when the flag differs, so the return value tells whether anything changed.
        if ( container.isEnabled() != isEnabled )
        {
            container.setEnabled( isEnabled );
            return true;
        }
        return false;
    }

    /**
     * @return true if the <b>visible</b> state needed to be changed
     */
    protected boolean updateVisible( DataElement container, boolean isVisible )
    {
        if ( container.isVisible() != isVisible )
        {
            container.setVisible( isVisible );
            return true;
        }
        return false;
    }

    /**
     * Convenience method to determine if the node is enabled in the provided
     * context.
     *
     * @param document
     *               The data model document.
     *
     * @param context
     *               The data model context.
     *
     * @return
     *               boolean indicating whether the node is enabled in the
     *               specified context.
     */
    @Override
    public boolean isEnabled( Document document, Context context )
                throws GroupException
    {
        // With an exact context and an existing container, the stored flag decides; otherwise the
        // condition is evaluated directly. Parent enablement is ANDed in either way.
        if ( sufficientContext( context ) )
        {
            DataElement container = getContainer( document, context );

            if ( null != container )
            {
                return isEnabled( container ) && parentIsEnabled( document, context  );
            }
        }

        // When enabled by default the condition is not evaluated, and with no condition the node
        // is enabled. Example: defaultEnable true and a condition yielding false still give true
        // if the parent is enabled.
        return ( isEnabledByDefault() || null == m_enable || Boolean.TRUE.equals( m_enable.evaluate( document, context ) ) )
                && parentIsEnabled( document, context );
    }

    public boolean isEnabledByDefault()
    {
        return m_defaultEnable;
    }

    /**
     * Convenience method to determine if the node is visible in the provided
     * context.
     *
     * @param document
     *               The data model document.
     *
     * @param context
     *               The data model context.
     *
     * @return
     *               true if the node and its parent are visible in the
     *               specified context, false otherwise.
     */
    @Override
    public boolean isVisible( Document document, Context context )
                throws GroupException
    {
        if ( sufficientContext( context ) )
        {
            DataElement container = getContainer( document, context );

            if ( null != container )
            {
                return isVisible( container ) && parentIsVisible( document, context );
            }
        }
        else if ( null != m_visible ) // if the condition isn't in the model the node is assumed to be visible
        {
            return Boolean.TRUE.equals( m_visible.evaluate( document, context ) ) && parentIsVisible( document, context );
        }

        // Reached with a sufficient context but no container, or with no condition. The condition
        // is not evaluated then; an absent container is taken to mean the default state.
        return DEFAULT_IS_VISIBLE && parentIsVisible( document, context );
    }

    /**
     * Convenience method to determine if the node is visible in the parent in
     * the provided context.
     *
     * @param document            The data model document.
     *
     * @param context             The data model context.
     *
     * @return                    true if the node is visible in its parent
     *                            in the specified context; true if there is
     *                            no visibleInParent condition.
     */
    @Override
    public boolean isVisibleInParent( Document document, Context context )
                throws GroupException
    {
        // The parent's own visibility is not consulted here, unlike in isVisible.
        if ( sufficientContext( context ) )
        {
            DataElement container = getContainer( document, context );

            if ( null != container )
            {
                return isVisibleInParent( container );
            }
        }

        if ( null != m_visibleInParent )
        {
            return Boolean.TRUE.equals( m_visibleInParent.evaluate( document, context ) );
        }

        return DEFAULT_IS_VISIBLE;
    }

    // The parent is asked with its own attribute removed from the context, matching the parent's
    // level, so the check recurses up the chain. Parents that aren't AbstractNode count as
    // enabled. ignoreParentEnable stops the walk at this node, and a lookup failure is logged and
    // treated as enabled.
    private boolean parentIsEnabled( Document document, Context context )
    {
        if ( null != m_parent &&
            m_parent instanceof AbstractNode &&
            !m_ignoreParentEnable )
        {
            AbstractNode parent = (AbstractNode) m_parent;
            try
            {
                return parent.isEnabled( document, context.withoutAttribute( parent.getId() ) );
            }
            catch (GroupException e)
            {
                getLogger().error ( "the parent's group cannot be found", e );
            }
        }

        return true;
    }

    // Same walk as parentIsEnabled, but for visibility there is no flag to opt out of it.
    private boolean parentIsVisible( Document document, Context context )
    {
        if ( null != m_parent &&
            m_parent instanceof AbstractNode )
        {
            AbstractNode parent = (AbstractNode) m_parent;
            try
            {
                return parent.isVisible( document, context.withoutAttribute( parent.getId() ) );
            }
            catch (GroupException e)
            {
                getLogger().error("#parentIsVisible: the parent's group cannot be found", e);
            }
        }

        return true;
    }

    @Override
    public boolean isEnabled( DataElement element )
    {
        Group group = element.getGroup();

        // A group with an inexact context falls back to evaluating the conditions. A missing group
        // then yields the default enablement.
        if ( !sufficientContext( group.getContext() ) )
        {
            try
            {
                return isEnabled( group.getDocument(), group.getContext() );
            }
            catch ( GroupException e )
            {
                return isEnabledByDefault();
            }
        }

        // A cleared enabled flag means disabled regardless of the parent. A set one still needs
        // the parent enabled.
        if( element.isEnabled() )
        {
            if ( null != m_parent &&
                m_parent instanceof AbstractNode &&
                !m_ignoreParentEnable )
            {
                AbstractNode parent = (AbstractNode) m_parent;

                try {
                    return parent.isEnabled( group.getDocument(), group.getContext().withoutAttribute( parent.getId() ) );
                }
                catch (GroupException e)
                {
                    getLogger().error("#isEnabled: the parent's group cannot be found", e);
                }
            }

           return true;
        }

        return false;
    }


    @Override
    public boolean isVisible( DataElement element )
    {
        // No context check happens here. The visible flag is read as visibility, then the parent
        // is consulted.
        if ( element.isVisible() )
        {
            if ( null != m_parent &&
                 m_parent instanceof AbstractNode )
            {
                Group group = element.getGroup();
                AbstractNode parent = (AbstractNode) m_parent;
                try {
                    return parent.isVisible( group.getDocument(), group.getContext().withoutAttribute( parent.getId() ) );
                }
                catch ( GroupException e )
                {
                    getLogger().error ( "the parent's group cannot be found", e );
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isVisibleInParent (DataElement element)
    {
        return element.isVisibleInParent();
    }

    @Override
    public Object getProperty ( Document document, Context context, String name ) throws GroupException
    {
        // Only enabled, visible and label are known; any other name is logged and yields null. The
        // label lookup goes through getModel, so it needs a ModelConfiguration ancestor.
        if ( "enabled".equals( name ) ) // NOI18N
        {
            return isEnabled( document, context );
        }
        else if ( "visible".equals( name ) ) // NOI18N
        {
            return isVisible( document, context );
        }
        else if ( "label".equals( name ) ) // NOI18N
        {
            return getModel().getVersionDescriptor().getNodeLabel( this, document, context, Locale.getDefault() );
        }
        else
        {
            getLogger().error ( "unknown property name for node '{}': '{}'", m_id, name );
        }
        return null;
    }

    protected boolean sufficientContext( Context context )
    {
        // The context's attribute names must equal the parent's context keys, no more and no
        // fewer. A null context is insufficient, and the node must have a parent.
        boolean sufficient = null != context && context.getAttributes().keySet().equals( getParent().getContextKeys() );

        if ( !sufficient )
        {
            getLogger().debug ( "Insufficient context provided: {} for node {}", context, this );
        }
        return sufficient;
    }

    /**
     * Utility method: looks up the value container for this node in the group
     * of the given context; doesn't create a value container or check the type
     * of existing containers.
     *
     * @param document
     *               The data model document.
     *
     * @param context
     *               The context scoping the data group.
     *
     * @return
     *               The DataElement if it could be found, null otherwise.
     *
     * @throws GroupException
     *               If the group information cannot be found for the
     *               group context.
     */
    protected DataElement getContainer( Document document, Context context ) throws GroupException
    {
        try
        {
            // Returns null when the group has no element for this id. A missing group is logged
            // and rethrown.
            return document.getGroup ( context ).getElement( getId() );
        }
        catch ( GroupException e )
        {
            getLogger().debug ( "ValueGroup not found: {}", context, e );
            throw e;
        }
    }

    /**
     * Returns the value container for this node in the group of the given
     * context, creating one if none exists. A container of the wrong type is
     * removed and replaced, keeping its value where possible.
     *
     * @param document
     *               The data model document.
     *
     * @param context
     *               The context scoping the data group.
     *
     * @return
     *               The DataElement.
     *
     * @throws GroupException
     *               If the value group for the specified context cannot be
     *               found.
     */
    protected DataElement getOrCreateContainer ( Document document, Context context ) throws GroupException
    {
        Group group = document.getGroup( context );
        DataElement container = group.getElement( getId() );

        Object strayValue = null;
        // checkContainerType must accept null, since a rejected container is dereferenced in the
        // warning below.
        if ( !checkContainerType ( container ) )
        {
            if ( container instanceof FlaggedValueElement )
            {
                // Only a FlaggedValueElement's value can be carried over; anything else in a
                // rejected container is lost.
                strayValue = ((FlaggedValueElement) container).getValue();
            }
            getLogger().warn ( "Removing value container {}{} to resolve type conflict: {} found.", new Object[] { getId(), context, container.getType() });
            group.removeElement( getId() );
            container = null;
        }

        if ( null == container )
        {
            container = createContainer( group );

            // carry the value of the removed container over to the new one
            if ( strayValue != null && container instanceof FlaggedValueElement )
            {
                ((FlaggedValueElement) container).setValue( strayValue );
            }
        }

        return container;
    }

    /**
     * Factory method that creates the value container as appropriate for the
     * type of node.
     */
    abstract protected DataElement createContainer( Group valueGroup );

    /**
     * Method that checks whether an existing container exists and is of the
     * appropriate type for the node.
     *
     * @param container
     *               The DataElement to check the type of.
     *
     * @return
     *               True if the container type is appropriate for the node,
     *               false otherwise.
     */
    abstract protected boolean checkContainerType ( DataElement container );


    @Override
    public void addDependent( Dependent dependent )
    {
        // Keeps each dependent once, so it is notified once per propagate.
        if ( !m_dependents.contains( dependent ) )
        {
            m_dependents.add( dependent );
        }
    }

    @Override
    public void removeDependent( Dependent dependent )
    {
        m_dependents.remove( dependent );
    }

    // Dependents receive this node as source and match it by reference, as sourceChanged does
    // here.
    protected void propagate( Document document, Context context, ChangeEvent event )
    {
        for ( Dependent dependent : m_dependents )
        {
            dependent.sourceChanged( this, document, context, event );
        }
    }

    // With rowContextOnly set, only dependents reporting isRowDependent are notified. With it
    // false, all are notified, as in the other overload.
    protected void propagate( Document document, Context context, ChangeEvent event, boolean rowContextOnly )
    {
        for ( Dependent dependent : m_dependents )
        {
            if ( !rowContextOnly || dependent.isRowDependent() )
            {
                dependent.sourceChanged( this, document, context, event );
            }
        }
    }

    /**
     *
     * @return the model with which this node is associated, if any
     */
    @Override
    public ModelConfiguration getModel()
    {
        // Walks up to the nearest ModelConfiguration ancestor. Returns null if the chain ends
        // without one.
        for ( NodeParent parent = getParent(); parent != null; parent = parent.getParent() )
        {
            if ( parent instanceof ModelConfiguration )
            {
                return ( ModelConfiguration ) parent;
            }
        }
        return null;
    }

    @Override
    public NodeParent getParent()
    {
        return m_parent;
    }

    @Override
    public void setParent( NodeParent parent )
    {
        m_parent = parent;
    }

    @Override
    public void initialize( Document document, Context context, ChangeEvent event )
    {
        ChangeEvent newEvent = innerInitialize( document, context );
        // Null means every condition matched its default. Nothing is then reported, propagated or
        // merged into the caller's event.
        if ( newEvent != null )
        {
            newEvent.add( new ContextKey( context, getId() ) );
            propagate( document, context, newEvent );
            if ( event != null )
            {
                event.addAll( newEvent );
            }
        }
    }

    /**
     * Forces recalculation of the node's state, marks the document dirty and
     * propagates a change of this node to all dependents.
     *
     * @return the change event that was propagated.
     */
    @Override
    public ChangeEvent recalculate( Document document, Context context )
    {
        ChangeEvent event = innerRecalculate ( document, context );
        if ( event == null )
        {
            event = new ChangeEvent();
        }

        // unlike in #initialize, a change of this node is added whether or not
        // innerRecalculate reported a change
        document.setDirty( true );
        event.add( new ContextKey( context, getId() ) );
        propagate( document, context, event );
        return event;
    }

    protected ChangeEvent innerInitialize( Document document, Context context )
    {
        ChangeEvent event = null;
        // Each result must be a Boolean or null, or the cast fails. A null result differs from the
        // default and is stored as false. The blocks share one event, and only whether it is
        // non-null matters.
        if (m_enable != null)
    	{
         Boolean newEnabled = (Boolean) m_enable.evaluate( document, context );
         // A container is created only for a non-default result, so a node whose conditions all
         // yield defaults gets none.
         if ( !DEFAULT_IS_ENABLED.equals( newEnabled ) )
         {
             try
             {
                 getOrCreateContainer( document, context ).setEnabled( Boolean.TRUE.equals( newEnabled ) );
                 event = new ChangeEvent();
             }
             catch ( GroupException e )
             {
                 getLogger().error ( "Enabled initialization: ", e );
             }
         }
     }

     if ( m_visible != null )
     {
         Boolean newVisible = (Boolean) m_visible.evaluate( document, context );

         if ( !DEFAULT_IS_VISIBLE.equals( newVisible) )
         {
             try
             {
                 getOrCreateContainer( document, context ).setVisible( Boolean.TRUE.equals( newVisible ) );
                 event = new ChangeEvent();
             }
             catch ( GroupException e )
             {
                 getLogger().error ("Visibility initialization: ", e );
             }
         }
     }

     if ( m_visibleInParent != null )
     {
         Boolean newVisibleInParent = (Boolean) m_visibleInParent.evaluate( document, context );

         if ( !DEFAULT_IS_VISIBLE.equals( newVisibleInParent) )
         {
             try
             {
                 getOrCreateContainer( document, context ).setVisibleInParent( Boolean.TRUE.equals( newVisibleInParent ) );
                 event = new ChangeEvent();
             }
             catch ( GroupException e )
             {
                 getLogger().error ( "Visibility-in-parent initialization: ", e );
             }
         }
     }

     return event;
 }

 /**
  * Re-evaluates the enabling and visibility conditions and updates the
  * existing containers.
  *
  * @return a change event if any state changed, null otherwise.
  */
    protected ChangeEvent innerRecalculate( Document document, Context context  )
    {
        ChangeEvent event = null;
        if ( m_enable != null )
        {
            Boolean newEnabled = (Boolean) m_enable.evaluate( document, context );

            try
            {
                // only create a container if the state differs from the default
                DataElement container = DEFAULT_IS_ENABLED.equals( newEnabled ) ? getContainer ( document, context ) : getOrCreateContainer( document, context );
                // An existing container is set back to the default. A missing one already stands
                // for the default and is left absent.
                if (container != null && container.updateEnabled( Boolean.TRUE.equals( newEnabled ) ) )
                {
                    event = new ChangeEvent();
                }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Enable recalculation: ", e );
            }
        }

        if ( m_visible != null )
        {
            Boolean newVisible = (Boolean) m_visible.evaluate( document, context );

            try
            {
                // only create a container if the state differs from the default
                DataElement container = DEFAULT_IS_VISIBLE.equals( newVisible ) ? getContainer ( document, context ) : getOrCreateContainer( document, context );
                if (container != null && container.updateVisible( Boolean.TRUE.equals( newVisible ) ) )
                {
                    event = new ChangeEvent();
                }
            }
            catch ( GroupException e )
            {
                getLogger().error ( "Visibility recalculation: ", e );
            }
        }

        if ( m_visibleInParent != null )
        {
            Boolean newVisibleInParent = (Boolean) m_visibleInParent.evaluate( document, context );

            try
            {
                DataElement container = DEFAULT_IS_VISIBLE.equals( newVisibleInParent) ? getContainer ( document, context ) : getOrCreateContainer( document, context );
                if ( null != container )
                {
                    if ( container.updateVisibleInParent( Boolean.TRUE.equals( newVisibleInParent ) ) )
                    {
                        event = new ChangeEvent();
                    }
                }
            }
            catch ( GroupException e )
            {
                getLogger().error("Visibility-in-parent recalculation: ", e);
            }
        }

        return event;
    }

    @Override
    public String getLabelText( BuildContext buildContext, Document document, Context context, Locale locale ) throws GroupException
    {
        return getLabelText ( buildContext, document, context, locale, true );
    }

    @Override
    public String getLabelText( BuildContext buildContext, Document document, Context context, Locale locale, boolean resolveMarkup ) throws GroupException
    {
        // A label provider takes priority over the resource lookup. STRING values are rendered
        // through their text constraints; other types go through toStringOrNull.
        if ( null != m_labelProvider )
        {
            ValueConstraints cons = m_labelProvider.getConstraints( document, context );

            if ( Document.ValueType.STRING == cons.getValueType() )
            {
                return ((TextValueConstraints)cons).getValueText( document, m_labelProvider.evaluateEntry( document, context ), locale );
            }
            else
            {
                return StringUtils.toStringOrNull( m_labelProvider.getValue( document, context ) );
            }
        }
        else
        {
            try
            {
                return buildContext.getEntityLabel( getId(), document, context, locale, resolveMarkup );
            }
            catch ( MissingResourceException e )
            {
                // A missing resource yields a visible marker; for example, id "total" gives
                // "!total!".
                return "!" + m_id + "!";
            }
        }
    }

    @Override
    public String getDescriptionText( BuildContext buildContext, Document document, Context context, Locale locale ) throws GroupException
    {
        try
        {
            return buildContext.getEntityDescription( getId(), document, context, locale );
        }
        catch ( MissingResourceException e )
        {
            return "!" + m_id + "!";
        }
    }

    @Override
    public boolean labelIsDynamic()
    {
        return null != m_labelProvider;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format ( this, "id", m_id );
    }

    @Override
    public boolean isRowDependent()
    {
        // Nodes of this type are skipped by the row-only propagate.
        return false;
    }

    @Override
    public boolean isFocusRequired( DataElement element )
    {
        Group group = element.getGroup();

        // With an exact context a cleared focusRequired flag (set by sourceChanged when the condition
        // turned false) answers false. A set one, which is also the start value of a new
        // container, is confirmed by evaluating the condition, as with an inexact context.
        if ( !sufficientContext( group.getContext() ) || element.isFocusRequired() )
        {
            try
            {
                return isFocusRequired( group.getDocument(), group.getContext() );
            }
            catch ( GroupException e )
            {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean isFocusRequired( Document document, Context context ) throws GroupException
    {
        // Needs the condition true and the parent chain enabled; this node's own enablement is not
        // part of it.
        return null != m_requiresFocus && Boolean.TRUE.equals( m_requiresFocus.evaluate( document, context ) ) && parentIsEnabled( document, context );
    }
}
