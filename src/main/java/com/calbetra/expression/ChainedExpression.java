package com.calbetra.expression;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for conditions and result expressions.
 * 
 * <p><strong>ChainedExpressions</strong></p>
 *
 * A chain is a special kind of expression. Jumping
 * to different data nodes on all kinds of levels requires some kind
 * of abstraction. For example you should be able to go up and down even
 * in the hierarchy of a repeat group. 
 */
public abstract class ChainedExpression implements ContextOperation, AdapterBase
{
  /** 
   * Default for TARGET tags. Some value lookups should explicitely visit
   * only nodes that are active in the current configuration.
   */
  public final boolean DEFAULT_ONLY_ACTIVE_ENTRIES = true;
  
  /** 
   * Default for TARGET tags. The value entry should be set to empty() when
   * a target node is active.
   */
  public final boolean DEFAULT_RESPECT_EMPTY_ON_DISABLE = true;

  /**
   * The following step of the chain. setParent sets it and getParent returns it. Binding,
   * activation and both resolve walks recurse into it.
   */
  private ContextOperation next;
  /**
   * When set, this takes change notifications in place of the dependent. setChild sets it and
   * getChild returns it.
   */
  private ContextOperation source;
  
  private String name;
  private EntryModel node;
  
  private boolean respectEmptyOnDisable = DEFAULT_RESPECT_EMPTY_ON_DISABLE;
  private boolean onlyActiveEntries = DEFAULT_ONLY_ACTIVE_ENTRIES;

  /**
   * Holds at most one dependent; addDependent refuses a second one.
   */
  private Dependent dependent;

  

  @Override
  public String toString() 
  {
    StringBuffer buffer = new StringBuffer();
    // Any failure while rendering falls back to Object.toString, so printing or logging an
    // expression never throws.
    try {
      appendTo(buffer);
      return buffer.toString(); 
    } catch (Throwable t)
    {
      return super.toString();
    }
  }



  @Override
  public void setParent(ContextOperation parent) 
  {
    next = parent;
  }



  @Override
  public ContextOperation getParent() 
  {
    return next;
  }
  
  public EntryModel getNode() 
  {
    return node;
  }

  public String getName() 
  {
    return name;
  }

  public void setName(String name) 
  {
    this.name = name;
  }
  
  @Override
  public void setEnabled(boolean enabled) 
  {
    // Disabling makes lookups visit inactive entries as well, and appendAllMarker then adds
    // ".all".
    onlyActiveEntries = enabled;
  }

  public boolean isOnlyActiveEntries() 
  {
    return onlyActiveEntries;
  }
  
  
  public boolean isRespectEmptyOnDisable() 
  {
    return respectEmptyOnDisable;
  }

  
  protected void appendAllMarker(StringBuffer buffer) 
  {
    if (!onlyActiveEntries) buffer.append(".").append("all");
  }

  @Override
  public void bind(ModelConfiguration modelConfiguration) throws IllegalReferenceException
  {
    bindModel(modelConfiguration, false);
  }
  
  @Override
  public void bindModel(ModelConfiguration modelConfiguration, boolean silently) throws IllegalReferenceException
  {
    // activate and deactivate dereference node, so binding must come first. The cast requires the
    // configuration to return an EntryModel for this name.
    node = (EntryModel) modelConfiguration.getNode(getName(), silently);
    if (next != null) next.bindModel(modelConfiguration, silently);
  }


  @Override
  public void addDependent(Dependent dependent) 
  {

    // This also throws when the same object registers twice.
    if (this.dependent != null) throw new IllegalArgumentException("Can handle only one dependent.");
    this.dependent = dependent;
  }

  protected Dependent getDependent()
  {
    return this.dependent;
  }

  protected void notifyDependent(ModelConfiguration modelConfiguration, Document document, Context position, ChangeEvent change) 
  {
    if (dependent != null) 
    {
      dependent.sourceChanged(this, document, position, change);
    }
  }

  @Override
  public void removeDependent(Dependent dependent) 
  {
    // Clears only when the identical registered object is passed; any other argument is ignored.
    if (this.dependent == dependent) this.dependent = null;
  }

  /**
   * Override this method to give back true if the resolve methods need an incoming open
   * entry position. (Other steps should be removed in this case. An open context ends the 
   * walk.)
   * 
   * Do never override this method if the expression contains a @ step. 
   */
  @Override
  public boolean isRowDependent()
  {
    return false;
  }
  
  /**
   * True if the operation is active
   */
  @Override
  public boolean isEnabled()
  {
    return false;
  }
  
  @Override
  public void activate()
  {
    // Registers with the bound node so its changes reach sourceChanged, then continues down the
    // chain.
    node.addDependent(this);
    if (next != null) next.activate();
  }
  
  @Override
  public void deactivate()
  {
    node.removeDependent(this);
    if (next != null) next.deactivate();
  }

  /**
   * We are following a path that comes from a calculation. The change is passed
   * on to the source operation if there is one, otherwise to the dependent.
   * 
   */
  @Override
  public void sourceChanged(ChangeSource source, Document document, Context position, ChangeEvent change) 
  {
    // A set source takes precedence and receives the original source argument. The dependent is
    // told only when no source is set, and it sees this step as the source.
    if (this.source != null)
    {
      this.source.sourceChanged(source, document, position, change);
    }
    else
      if (dependent != null) dependent.sourceChanged(this, document, position, change);
  }

  @Override
  public ContextOperation getChild()
  {
    return this.source;
  }

  /**
   * Sets the operation that receives change notifications in place of the dependent.
   */
  @Override
  public void setChild(ContextOperation source) 
  {
    this.source = source;
  }

  /**
   * Resolve a list of target positions (<target>) where do we find the value given
   * by a CHAIN element in a FORWARD path. This means one step is sufficient in most cases to
   * resolve a target. The parameters define the position where we resolve the path. 
   */
  @Override
  public List<Context> resolveTargets(Document document, Context position) 
  {
    // This step is applied first, then each of its positions is fed into the next step and the
    // results are joined in order. For example, 2 local targets that each yield 3 give 6. An empty
    // local result returns empty without calling next.
    List<Context> targets = forwardLocal(document, position);
    if (next != null)
    {
      List<Context> nextTargets = new ArrayList<Context>();
      for (Context nextPosition : targets)
      {
        List<Context> nextPart = next.resolveTargets(document, nextPosition);
        nextTargets.addAll(nextPart);
      }
      targets = nextTargets;
    }
    return targets;
  }

  /**
   * Resolve a list of source positions from where to search to find the source of the value given
   * by a CHAIN element in a BACKWARD path.
   */
  @Override
  public List<Context> resolveSources(Document document, Context position) 
  {
    // This runs the reverse way: the rest of the chain is resolved first, and this step is applied
    // last to each position it returns.
    if (next != null)
    {
      List<Context> targets = new ArrayList<Context>();
      for (Context sourcePosition : next.resolveSources(document, position))
      {
        targets.addAll(backwardLocal(document, sourcePosition));
      }
      return targets;
    }
    return backwardLocal(document, position);
    
  }

  /**
   * Find the target positions where we find the value given by a CHAIN element in a FORWARD path.
   */
  public abstract List<Context>  forwardLocal(Document document, Context position);

  /**
   * Find the list of source positions where to search to find the source of the value given by a CHAIN 
   * element in a BACKWARD path.
   */
  public abstract List<Context> backwardLocal(Document document, Context position);
}
