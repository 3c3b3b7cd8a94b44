/*
 * Contract every action model keeps: building and holding nested actions, adding and stripping
 * copies of parent actions, deciding validity and running against a fragment and frame, and
 * carrying an id, title, parent frame and menu placement. AbstractAction gives the shared
 * implementation of each method.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public interface ActionInterface
{
    //
    // ACTIONS
    //
    
    public void addParentAction(AbstractAction parentAction);
    
    public void removeParentActions();
    
    /**
     * Takes an Object; AbstractAction skips an action already present and sends the rest through
     * ActionFactory.
     */
    public void addActions(Object object);
    
    public void createActions(XmlElement el, AbstractFrame parent);

    public boolean execute(MasterFragment fragment, AbstractFrame frameChild);

    public boolean isValid(MasterFragment fragment,
	    AbstractFrame frameChild);

    public void setParent(AbstractFrame parent);

    public AbstractFrame getParent();

    public String getTitle();

    public void setTitle(String title);

    public int getActionId();

    public void setId(int id);

    public void setParentAction();

    public boolean isParentAction();
    
    public boolean isSubMenu();

    public void setSubMenuName(String name);

    public String getSubMenuName();
    
    public boolean isActionBarItem();
    
    public void setActionBarItem(boolean isActionBarItem);
}
