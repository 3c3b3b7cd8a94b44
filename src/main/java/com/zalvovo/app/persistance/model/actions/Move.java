/*
 * Moves a metadata frame's file into a target folder and records the new location. The file is
 * renamed on disk, then the metadata's folder and full path are updated and written to
 * StaticMetadataDB. The target folder comes from the XML path attribute, or is set directly by
 * callers such as Archive. isValid offers the action only when the root metadata lives in a
 * different folder.
 */
package com.zalvovo.app.persistance.model.actions;

import android.util.Log;

import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class Move extends AbstractMetadataAction
{
    /**
     * Target folder without the file name; execute appends the metadata's filename to it.
     */
    public String path;

    public Move(XmlElement el)
    {
        super(el);
        if (el.attributes != null)
        {
            for (XmlAttribute a : el.attributes)
            {
                // If the attribute repeats, the last value wins.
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
    public boolean execute(MasterFragment fragment, AbstractFrame frameChild)
    {
        if(super.execute(fragment, frameChild))
        {
            Metadata md = (Metadata)frameChild;
            
            try
            {
                // The execute call casts frameChild to Metadata, so the frame must be metadata.
                // Without a folder, the file is the one the "path" value of the metadata map names.
                File sourceFile = 
                FileUtils.createFile(md.path == null ? md.getMetadataValue(Metadata.Item.PATH) : md.path + File.separator + md.filename);

                File destinationFile =
                FileUtils.createFile(path + File.separator + md.filename);
                
                // When source and destination are the same file there is nothing to move, so this
                // counts as success without a database write.
                if(sourceFile.getAbsolutePath().equals(destinationFile.getAbsolutePath()))
                {
                    return true;
                }
                
                // renameTo reports failure by returning false, not by throwing; in that case the
                // metadata and database stay unchanged and false is returned.
                if(sourceFile.renameTo(destinationFile))
                {
                    md.path = path;
                    // Example: path /a/b and filename c.jpg give the PATH item /a/b/c.jpg, while
                    // md.path becomes /a/b.
                    md.setMetadataValue(Metadata.Item.PATH, md.path + File.separator + md.filename);
                    StaticMetadataDB.update(fragment.context, md);
                    
                    return true;
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        
        return false;
    }
    
    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild)
    {
        if(frameChild != null)
        {
            Metadata md = frameChild.getRootMetadata();
            
            if(md != null && !path.equals((md.path == null) ? md.metadataMap.get("path") : md.path))
            {
                return true;
            }
        }
        return false;
    }
    
}
