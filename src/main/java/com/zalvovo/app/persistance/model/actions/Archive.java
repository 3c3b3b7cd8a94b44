/*
 * Archive action that runs only after the shared metadata checks pass. It moves the file into the
 * system archive subfolder by building a Move on the fly, and it is offered only for files not
 * already in that folder.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class Archive extends AbstractMetadataAction
{

    public Archive(XmlElement el)
    {
        super(el);
    }

    /**
     * @see com.zalvovo.app.persistance.model.actions.ActionInterface#execute(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean execute(MasterFragment fragment, AbstractFrame frameChild)
    {
        // A failed shared check stops the action before any file is touched.
        if(!super.execute(fragment, frameChild))
        {
            return false;
        }
        
        // Archiving is a move into the archive folder: the file goes there, and the path that
        // the sync uploads is set with it.
        Move move = new Move(new XmlElement(0, "move"));
        // This overwrites any path the bare element gave the move, so the destination here is the
        // archive subfolder.
        move.path = SystemInfo.getArchiveSubfolder();
        return move.execute(fragment, frameChild);
    }
    
    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild)
    {
        if(frameChild != null)
        {
            Metadata md = frameChild.getRootMetadata();
            
            // The folder compared is md.path, or the map's path entry when md.path is null; a
            // folder equal to the archive subfolder means the file is already archived, so the
            // result is false.
            if(md != null && !SystemInfo.getArchiveSubfolder().equals((md.path == null) ? md.metadataMap.get("path") : md.path))
            {
                return true;
            }
        }
        return false;
    }
    
}
