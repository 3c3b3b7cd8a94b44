/*
 * Menu action that switches the base layer of a GoogleMap between hybrid, normal, satellite and
 * terrain. Each instance pairs one MapType with the map it acts on and takes its title from the
 * type's label. execute sets the map type only when a fragment is given, the device has
 * connectivity and the map is non-null. The nested-action methods only log an error.
 */
package com.zalvovo.app.persistance.model.actions;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

public class MapTypeAction extends AbstractAction
{
    
    /**
     * This static TAG hides the inherited instance TAG, so log lines here use this class's name.
     */
    private static final String TAG = MapTypeAction.class.getSimpleName();
    
    private MapType mapType;
    
    private GoogleMap googleMap;

    public MapTypeAction(MapType mapType, GoogleMap googleMap)
    {
        super();
        this.mapType = mapType;
        this.googleMap = googleMap;
        setTitle(mapType.getLabel());
        // The inherited parent field is still null at this point, since nothing in the constructor
        // sets it.
        ActionFactory.createActions(this, parent);
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.AbstractAction#createActions(com.zalvovo.app.persistance.model.XmlElement, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public void createActions(XmlElement el, AbstractFrame parent)
    {
        // Logs an error and builds nothing, so nested actions from XML are ignored for this type.
        CustomLog.e(TAG, "Method not implemented.");
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.AbstractAction#addActions(java.lang.Object)
     */
    @Override
    public void addActions(Object actions)
    {
        CustomLog.e(TAG, "Method not implemented.");
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.AbstractAction#execute(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean execute(MasterFragment fragment, AbstractFrame frameChild)
    {
        // Without connectivity the call is skipped and false is returned, leaving the current map
        // type in place.
        if(fragment != null && WebUtil.checkInternetConnectivity(fragment.activity) && googleMap != null )
        {
            googleMap.setMapType(mapType.getMapType());
            return true;
        }
        return false;
    }
    
    /**
     * @see com.zalvovo.app.persistance.model.actions.AbstractAction#isValid(com.zalvovo.app.fragments.MasterFragment, com.zalvovo.app.persistance.model.elements.AbstractFrame)
     */
    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild)
    {
        // Always offered, whatever fragment or frame is passed; connectivity is checked only in
        // execute.
        return true;
    }
    
    /**
     * 
     * The Enum MapType.
     *
     */
    public enum MapType
    {
        /** The map type hybrid. */
        MAP_TYPE_HYBRID(GoogleMap.MAP_TYPE_HYBRID, App.getStringResource(R.string.lbl_hybrid)), 
        
        /** The map type normal. */
        MAP_TYPE_NORMAL(GoogleMap.MAP_TYPE_NORMAL, App.getStringResource(R.string.lbl_standard)), 
        
        /** The map type satellite. */
        MAP_TYPE_SATELLITE(GoogleMap.MAP_TYPE_SATELLITE, App.getStringResource(R.string.lbl_satellite)), 
        
        /** The map type terrain. */
        MAP_TYPE_TERRAIN(GoogleMap.MAP_TYPE_TERRAIN, App.getStringResource(R.string.lbl_terrain));
        /**
         * The GoogleMap map type constant that execute passes to setMapType.
         */
        private int mapType;
        private String label;
        
        /**
         * Labels are read from string resources once, when the enum class is first initialized, so
         * a later locale change does not update them.
         */
        private MapType(int type, String label)
        {
            mapType = type;
            this.label = label;
            
        }
        @SuppressLint("DefaultLocale")
        public static MapType getMapType(String name)
        {
            for (MapType type : MapType.values())
            {
                // Matches by substring of the lowercased constant name, in declaration order. The
                // argument itself is not lowercased, so hybrid gives MAP_TYPE_HYBRID, while Hybrid
                // matches nothing and falls back to MAP_TYPE_NORMAL.
                if(type.name().toLowerCase().contains(name))
                {
                    return type;
                }
            }
            return MAP_TYPE_NORMAL;
        }
        
        public int getMapType()
        {
            return mapType;
        }
        
        public String getLabel()
        {
            return label;
        }
    }
    
}
