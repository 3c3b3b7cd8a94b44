/*
 * Action that opens another content item, named by a file path from XML, in a new MasterFragment.
 * The path is split into folder and file name and looked up through ContentProvider. The content
 * is then shown by replacing the current fragment when the host activity is a
 * MainFragmentActivity.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.SamContent;

import java.io.File;

public class SamAction  extends AbstractAction
{

    /**
     * Full file path; new File(path) splits it, so a/b/c.x gives folder a/b and name c.x.
     */
    public String path;
    
    public SamAction(XmlElement element)
    {
        super(element);
        if (element.attributes != null)
        {
            for (XmlAttribute a : element.attributes)
            {
                if ("path".equals(a.id))
                {
                    path = a.value;
                }
            }
        }
    }
    
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#execute(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean execute(MasterFragment fragment, AbstractFrame child)
    {
        if(fragment != null)
        {
            Metadata metadata = ContentProvider.getMetadata(fragment.context, new File(path).getParent(), new File(path).getName());
            SamContent content = ContentProvider.getContentImmediately(metadata);
            
            // With no content, nothing opens and false is returned.
            if(content != null)
            {
                MasterFragment frag = MasterFragment.instantiate(fragment, content);
                FragmentActivity activity = fragment.getActivity();
                
                if(activity instanceof MainFragmentActivity)
                {
                    ((MainFragmentActivity)activity).replaceFragment(fragment, frag);
                }
                // Success is reported once content is found, even when the activity is not a
                // MainFragmentActivity and no fragment replacement happens.
                return true;
            }
        }
        return false;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#isValid(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild)
    {
        // Runs the same metadata lookup that execute repeats, so the action is shown only for a
        // path that currently resolves.
        return path != null && fragment != null && 
                ContentProvider.getMetadata(fragment.context, new File(path).getParent(), new File(path).getName()) != null;
    }
    
}
