/*
 * Base model for a menu action read from an XML element. It holds a title, icons, colors, an id
 * and a list of nested child actions built through ActionFactory. That nested list is the state
 * most methods share: XML and addActions fill it, addParentAction puts in flagged copies of a
 * parent's actions, and removeParentActions strips those copies again. When the action is itself
 * an AbstractFrame with a parent and isSingleChild is true, getActions and hasActions also count
 * the parent's actions. Subclasses override execute and isValid, whose defaults here succeed.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractAction implements ActionInterface, Cloneable
{
    /** the class TAG for logging purposes */
    public final String TAG = getClass().getSimpleName();
    
    /** A reference to the parent of this Action */
    public AbstractFrame                                 parent;
    /** title or display name of this action */
    public String                                        title;
    
    /**
     * Own nested actions, in insertion order; addActions(List) appends without a duplicate check,
     * so the same action can appear twice.
     */
    protected List< AbstractAction >                     actions          = new ArrayList< AbstractAction >();
    
    /** id of the action */
    public int                                           actionId         = -1;

    public String icon;

    public String iconSelected;        
    
    public Integer iconColor;
    
    public Integer iconColorSelected;
    
    /** Indicates if this ACTION is a PARENT ACTION, means this action will be rendered in PARENT CONTENT */
    private boolean isParentAction = false;
    
    /** The name this action will be included in the submenu name*/
    private String subMenuName;
    
    /** indicates if this action should be included in the action bar or not*/
    private boolean isActionBarItem = false;
    
    public AbstractAction()
    {
        
    }
    
    public AbstractAction(XmlElement el)
    {
        // A null element leaves every field at its default, the same as the no-argument
        // constructor.
        if (el != null)
        {
            if (el.attributes != null)
            {
                title = el.getAttribute("titleKey", "title-key");
                icon = el.getAttribute("icon");
                iconSelected = el.getAttribute("iconSelected");
                String colorCode = el.getAttribute("iconColor");
                // Colors are parsed only when the attribute is present; otherwise iconColor stays
                // null.
                if(colorCode != null)
                {
                    iconColor = ColorUtils.colorFrom(colorCode, 1f);
                }
                colorCode = el.getAttribute("iconColorSelected");
                if(colorCode != null)
                {
                    iconColorSelected = ColorUtils.colorFrom(colorCode, 1f);
                }
            }
            
            if(el.children != null)
            {
                for (XmlElement elChild : el.children)
                {
                    //frame children
                    if("actions".equals(elChild.name))
                    {
                        // Each child element named actions is handed to the factory with no
                        // parent, and the created actions are appended in document order.
                        addActions(ActionFactory.createActions(elChild, null));
                    }
                }
            }
        }
    }

    public void addActions(List< AbstractAction > actions)
    {
        this.actions.addAll(actions);
    }
    
    public List< AbstractAction > getActions()
    {
        // A fresh list is built on each call, so callers can change the result without touching
        // this action's own list.
        List< AbstractAction > actions = new ArrayList< AbstractAction >(); 
        
            actions.addAll(this.actions);
        
        // For a frame that is its parent's single child, the parent's actions follow its own. The
        // parent applies the same rule, so the result collects actions up the chain, stopping
        // after the first ancestor that has no parent or is not a single child.
        if(parent != null && this instanceof AbstractFrame && ((AbstractFrame)this).isSingleChild())
        {
            actions.addAll(parent.getActions());
        }
       
        
        return actions;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#createActions(com.zalvovo.app.persistance.model.XmlElement, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public void createActions(XmlElement el, AbstractFrame parent)
    {
        // The list the factory returns is not stored here, so this call adds nothing to this
        // action's own nested list.
        if(el != null && el.children != null)
        {
            for (XmlElement elAction : el.children)
            {
                if("actions".equals(elAction.name))
                {
                    ActionFactory.createActions(elAction, parent);
                }
            }
        }
    }

    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#addActions(java.lang.Object)
     */
    @Override
    public void addActions(Object actions)
    {
        // An action already in the list by equals is skipped; anything else, including an
        // AbstractAction not yet present, goes through the factory before being appended.
        if(actions instanceof AbstractAction)
        {
            
            for (AbstractAction abstractAction : this.actions)
            {
                if(abstractAction.equals(actions))
                {
                    return;
                }
            }
        }
        this.actions.addAll(ActionFactory.createActions(actions, null));
        
    }

    public boolean hasActions()
    {
        // Mirrors getActions: a single-child frame reports actions if its parent does, even when
        // its own list is empty.
        if(parent != null && this instanceof AbstractFrame && ((AbstractFrame)this).isSingleChild() && parent.hasActions())
        {
            return true;
        }
        
        return !actions.isEmpty();
    }

    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#addParentAction(com.zalvovo.app.persistance.model.actions.AbstractAction)
     */
    @Override
    public void addParentAction(AbstractAction parentAction)
    {
        // Duplicates are found by title; a child without a title matches none.
        for (ActionInterface actionInterface : actions)
        {
            if(actionInterface.getTitle() != null && actionInterface.getTitle().equals(parentAction.getTitle()))
            return ;
        }
        
        // The copy is flagged, not the original, so the parent's own action keeps isParentAction
        // false. AbstractAction does not override clone, so unless a subclass does, the copy is
        // shallow and shares the nested action list with the original.
        try
        {
            AbstractAction clone = (AbstractAction) parentAction.clone();
            clone.setParentAction();
            actions.add(clone);
        }
        catch (CloneNotSupportedException e)
        {
            // On failure the error is only logged and nothing is added.
            CustomLog.e(TAG, e.getMessage());
        }
    }

    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#removeParentActions()
     */
    @Override
    public void removeParentActions()
    {
        // Removing through the iterator avoids the ConcurrentModificationException that a list
        // remove inside a for-each loop would raise.
        Iterator< AbstractAction > iterator = actions.iterator();
        
        while(iterator.hasNext())
        {
            AbstractAction action = iterator.next();
            
            if(action.isParentAction())
            {
                iterator.remove();
            }
        }
        
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#getTitle()
     */
    @Override
    public String getTitle()
    {
        return title;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#getActionId()
     */
    @Override
    public int getActionId()
    {
        return actionId;
    }
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#setId(int)
     */
    @Override
    public void setId(int id)
    {
        this.actionId = id;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#isValid(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild)
    {
        // By default every action is offered; subclasses narrow this.
        return true;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#setParent(com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public void setParent(AbstractFrame parent)
    {
        this.parent = parent;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#getParent()
     */
    @Override
    public AbstractFrame getParent()
    {
        return parent;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#setParentAction()
     */
    @Override
    public void setParentAction()
    {
        isParentAction = true;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#isParentAction()
     */
    @Override
    public boolean isParentAction()
    {
        return isParentAction;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#execute(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean execute(MasterFragment fragment, AbstractFrame frameChild)
    {
        // Subclasses are expected to override this; the base version only logs and reports
        // success.
        CustomLog.i(TAG, "This method [execute()] should never be called");
        
        return true;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#isSubMenu()
     */
    @Override
    public boolean isSubMenu()
    {
        return subMenuName != null;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#setSubMenuName(java.lang.String)
     */
    @Override
    public void setSubMenuName(String name)
    {
       this.subMenuName = name;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#getSubMenuName()
     */
    @Override
    public String getSubMenuName()
    {
        return subMenuName;
    }
    
    /**
     * A plain flag, false until setActionBarItem sets it.
     */
    @Override
    public boolean isActionBarItem()
    {
        return isActionBarItem;
    }
    
    @Override
    public void setActionBarItem(boolean isActionBarItem)
    {
        this.isActionBarItem = isActionBarItem;
    }
}
