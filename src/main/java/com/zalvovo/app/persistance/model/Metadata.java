/*
 * Metadata keeps a node's descriptive data twice: as typed fields (nodeId, filename, path,
 * created, modified, links, samIcon) and as a string-to-string map keyed by JSON property names.
 * setMetadataValues copies every key of an incoming JSON object into the map as text, then fills
 * typed fields from selected keys. toJson goes the other way: it writes the public fields and then
 * overlays the map entries. toJsonCustomValues writes a filtered, partly renamed subset of the
 * map. Getters such as getSubtitle, getSamIcon and getBadgeCount parse JSON text kept in the map
 * on each call, and equals and hashCode use only filename and path.
 */
package com.zalvovo.app.persistance.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil.DataType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields copied in setMetadata but not declared here (id, title, actions, actionId, layout,
 * parent, visible) are inherited from the superclass chain.
 */
@SuppressWarnings("serial")
public class Metadata extends AbstractFrame  {

    protected static final String TAG = Metadata.class.getSimpleName();

    /**
     * Each constant carries the exact key used in incoming JSON and in metadataMap, some with an
     * "sbd:" or "cm:" prefix and some plain. getName returns that key, not the constant name, so
     * lookups must go through getName.
     */
    public enum Item {

        ID ("id"),
        TITLE ("sbd:title"),
        SUBTITLE ("sbd:subtitle"),
        ICON_PATH("iconPath"),
        NAME ("cm:name"),
        PATH ("path"),
        PRIORITY ("sbd:priority"),
        MODIFIED ("cm:modified"),
        CREATED ("cm:created"),
        LINKS ("links"),
        BADGE_IDS ("sbd:unread"),
        MESSAGES ("sbd:notifications");

        private String name;

        private Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Link is a non-static inner class, so a Link can only be created from a Metadata instance.
     * Its fields default to empty strings, a null type and the time of construction.
     */
    public class Link{
        public String id = "";
        public DataType type = null;
        public String reference = "";
        public Date modified = new Date();
        public String link = "";
        public String name = "";
    }

    /**
     * samIcon is not set while parsing JSON; it is filled only when getSamIcon finds a matching
     * link.
     */
    public String samIcon;
    public ArrayList<Link> links = new ArrayList<Link>();
    public String path = "";
    public String filename = "";
    public Date modified = new Date();
    public Date created = new Date();
    /**
     * The map is a Hashtable, so it rejects null keys and values with a NullPointerException, and
     * its iteration order is unspecified. Every method that loops over the map therefore produces
     * entries in no fixed order.
     */
    public Map<String, String> metadataMap = new Hashtable<String, String>();
    public String nodeId;

    public Metadata() {
        super(null);
    }

    /**
     * The id goes both into the map under "id" and into nodeId, and the default dates are written
     * as formatted strings, so the map and the fields agree from the start. A null id throws from
     * the Hashtable.
     */
    public Metadata(String id) {
        this();
        setMetadataValue(Item.ID, id);
        this.nodeId = id;
        setMetadataValue(Item.CREATED, DateUtils.format(this.created));
        setMetadataValue(Item.MODIFIED, DateUtils.format(this.modified));
    }

    /**
     * Constructor with parameter that create a metadata object from the potential JSON attributes.
     *
     * @param job, the potential JSON Metadata object received
     */
    public Metadata(final JSONObject job) {
        this();
        setMetadataValues(job);
    }

    /**
     * Copy constructor
     * @param metadata, the metadata from which copy the values
     */
    public Metadata(final Metadata metadata) {
        this();
        // Fields are copied by name through the Reflection helpers, using the fields declared
        // directly on the runtime class. Fields inherited from the superclass are not in this
        // list, so they are not copied here.
        for (final Field field : this.getClass().getDeclaredFields()) {
            Reflection.setValueToField(this.getClass(), this, field.getName(), Reflection.getValueFromField(this.getClass(), metadata, field.getName()));
        }
    }

    /**
     * Check if a string representation is a boolean or not
     * 
     * @param value the string to check
     * @return true if the string is a representation of a boolean, otherwise false
     */
    public static boolean isBoolean(String value) {
        // Only the exact lowercase texts "true" and "false" count: "True", "TRUE", "" and null all
        // return false.
        boolean result = false;
        if(value != null) {
            if ("true".equals(value)) {
                result = true;
            } else if("false".equals(value)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Get metadata values from JSONObject
     * 
     * @param job, the potential JSONObject from which retrieve the metadatas
     */
    public void setMetadataValues(final JSONObject job) {

        try {

            String key = "";

            String value = "";

            // First pass: every key is stored as text. Android's getString coerces non-string
            // values, so a nested array or a number arrives as its JSON text.
            for (final Iterator<?> k = job.keys(); k.hasNext();) {

                key = (String) k.next();
                value = job.getString(key);

                // Text that looks like an array is reparsed and stored in normalized form, e.g. [
                // "a" , "b" ] is stored as ["a","b"]. If it fails to parse, the warning is logged
                // and the raw text is stored below instead.
                if (JSONUtils.mayBeJSONArray(value)) {
                    try {
                        JSONArray jArray = new JSONArray(value);
                        this.metadataMap.put(key, jArray.toString());
                        continue;
                    } catch (final JSONException e) {
                        CustomLog.w(TAG, e.getMessage());
                    }
                }

                this.metadataMap.put(key, value);
            }

            key = "messages";

            if (job.has(key)) {
                value = (String) job.get(key);
                try {
                    JSONArray array = new JSONArray(value);
                    System.out.println(array);

                } catch (final JSONException e) {
                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                }
            }

            // Each typed field below is replaced only when its key is present; otherwise it keeps
            // its earlier value, which for a new object means a null nodeId and the
            // construction-time dates.
            key = Item.ID.getName();
            if (job.has(key)) {
                this.nodeId = (String) job.get(key);
            }

            key = Item.NAME.getName();
            if (job.has(key)) {
                this.filename = job.getString(key);
            }

            // The field keeps only the parent directory, while the map keeps the full value. For
            // example "/a/b/c.txt" gives path "/a/b", and a value with no separator gives a null
            // path.
            key = Item.PATH.getName();
            if (job.has(key)) {
                value = job.getString(key);
                this.path = new File(value).getParent();
            }

            key = Item.CREATED.getName();
            if (job.has(key)) {
                this.created = DateUtils.parse(job.getString(key));
            }

            key = Item.MODIFIED.getName();
            if (job.has(key)) {
                this.modified = DateUtils.parse(job.getString(key));
            }

            // getJSONArray needs a real array value; if "links" holds text, it throws and the
            // outer catch ends parsing here. Links are appended, never cleared, so calling this
            // method twice on one object duplicates them.
            key = Item.LINKS.getName();
            if (job.has(key)) {
                final JSONArray linkArray = job.getJSONArray(key);

                // An element that is not an object fails in getJSONObject before a Link is
                // created, so it is skipped. A failure after the add leaves a partly filled Link
                // in the list.
                for (int i = 0; i < linkArray.length(); i++) {
                    try {
                        final JSONObject linkJson = linkArray.getJSONObject(i);
                        final Link link = new Link();
                        this.links.add(link);
                        if (linkJson.has("id")) {
                            link.id = linkJson.getString("id");
                        }
                        if (linkJson.has("name")) {
                            link.name = linkJson.getString("name");
                        }
                        if (linkJson.has("type")) {
                            link.type = DataType.getType(linkJson.getString("type"));
                        }
                        if (linkJson.has("reference")) {
                            link.reference = linkJson.getString("reference");

                        }
                        if (linkJson.has("modified")) {
                            link.modified = DateUtils.parse(linkJson.getString("modified"));
                        }
                        if (linkJson.has("link")) {
                            link.link = linkJson.getString("link");
                        }
                    } catch (final JSONException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
            }

        } catch (final JSONException e) {
            // Any JSONException outside the per-element catches abandons the remaining steps, but
            // map entries already stored remain.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Set all values of the metadata to the current metadata.
     * 
     * @param metadata, the metadata from which we retrieve the metadata values
     */
    public void setMetadata(final Metadata metadata) {
        // This shares references rather than copying: links, actions and metadataMap become the
        // same objects as in the source, so a later change through either Metadata shows in both.
        // A null argument changes nothing.
        if (metadata != null) {
            this.actionId = metadata.actionId;
            this.actions = metadata.actions;
            this.created = metadata.created;
            this.filename = metadata.filename;

            this.id = metadata.id;
            this.layout = metadata.layout;
            this.links = metadata.links;
            this.setMetadataMap(metadata);
            this.modified = metadata.modified;
            this.nodeId = metadata.nodeId;
            this.parent = metadata.parent;
            this.path = metadata.path;
            this.samIcon = metadata.samIcon;
            this.title = metadata.title;
            this.visible = metadata.visible;
        }
    }

    /**
     * @param metadata, Map that have to be set in the current metadata object
     */
    public void setMetadataMap(final Metadata metadata) {
        if(metadata!=null) {
            // The map reference is shared, not duplicated; puts through either object affect both.
            this.metadataMap = metadata.metadataMap;
        }
    }

    /**
     * Convert this object in a JSON object.
     * @return a JSONObject representing this object
     */
    public JSONObject toJson() {

        final JSONObject jobject = new JSONObject();
        // getFields returns public fields, including inherited ones, in no guaranteed order.
        // metadataMap is flattened into the top-level object rather than nested, and nodeId is
        // written a second time under "id". The map is written after all fields, so a map key
        // equal to a field name (such as links or path) keeps the map's value.
        final Field fields[] = this.getClass().getFields();

        for (final Field field : fields) {

            try {
                // The map is skipped here because metadataMapToJson writes its entries one by one
                // after all fields, so map values override same-named fields.
                if("metadataMap".equals(field.getName())) {
                    continue;
                } else {
                    jobject.put(field.getName(), field.get(this));
                    if ("nodeId".equals(field.getName())) {
                        jobject.put("id", field.get(this));
                    }
                }
            } catch (final JSONException e) {
                CustomLog.e(TAG, e);
            } catch (final IllegalAccessException e) {
                CustomLog.e(TAG, e);
            } catch (final IllegalArgumentException e) {
                CustomLog.e(TAG, e);
            }
        }
        this.metadataMapToJson(jobject);

        return jobject;
    }

    /**
     * Add to the given JSONObject all metadata key and values coming from metadataMap Metadata attribute
     *
     * @param metadataJSONObject the JSONObject that receives the values
     */
    protected void metadataMapToJson(JSONObject metadataJSONObject) {

        // Rules are tried in order. Array-looking text becomes a JSONArray. "true" or "false"
        // becomes a boolean. Three cases are dropped: wbsElement and orderCode under the EEAPP
        // app, cm:content always, and an empty value whose key a field already wrote, so an empty
        // map entry can't blank a field's value. Everything else is written as a string.
        for (String mapkey : this.metadataMap.keySet()) {

            String mapValue = this.metadataMap.get(mapkey);

            try {
                // Text that passes the array check but fails to parse is logged and then falls
                // through to the boolean and string handling below, so it is written as plain
                // text.
                if (JSONUtils.mayBeJSONArray(mapValue)) {
                    try {
                        metadataJSONObject.put(mapkey, new JSONArray(mapValue));
                        continue;
                    } catch (final JSONException e) {
                        CustomLog.w(TAG, e.getMessage());
                    }
                }

                if(isBoolean(mapValue)) {
                    metadataJSONObject.put(mapkey, Boolean.valueOf(mapValue));

                } else if(App.isAppName(App.AppName.EEAPP) && ("sbd:wbsElement".equals(mapkey) || "sbd:orderCode".equals(mapkey))
                        || "cm:content".equals(mapkey)
                        || (metadataJSONObject.has(mapkey) && TextUtils.isEmpty(mapValue))) {
                    continue;

                } else {
                    metadataJSONObject.put(mapkey, mapValue);
                }

            } catch (final JSONException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }

    }

    /**
     * Builds a JSON object from metadataMap alone, ignoring the typed fields. cm:content is never
     * written. For any app, the keys sbd:notifications, sbd:unread and path are written. For
     * example, a map {sbd:title=X, path=/a} outside EEAPP yields {"path":"/a"}.
     */
    public JSONObject toJsonCustomValues() {

        final JSONObject jobject = new JSONObject();

        String value;

        for (String key : this.metadataMap.keySet()) {

            value = this.metadataMap.get(key);

            CustomLog.i("MetaData2.toJsonCustomValues()", key + "=" + value);

            try {
                if (!"cm:content".equals(key)) {

                    // Under EEAPP almost every key is copied, with the title renamed to
                    // sbd:zalvovoTitle and the subtitle split into numbered lines.
                    if(App.isAppName(App.AppName.EEAPP)) {
                        // EE : begin
                        if ("sbd:wbsElement".equals(key)) {
                            jobject.put(key, value);
                        } else if ("sbd:orderCode".equals(key)) {
                            jobject.put(key, value);
                        } else if (Item.TITLE.getName().equals(key)) {
                            jobject.put("sbd:zalvovoTitle", value);
                        } else if (Item.SUBTITLE.getName().equals(key)) {
                            // The subtitle must be JSON array text: ["Line A","Line B"] becomes
                            // sbd:zalvovoLine1="Line A" and sbd:zalvovoLine2="Line B". A non-array
                            // value throws, the per-key catch logs it, and only that key is lost.
                            JSONArray subtitles = new JSONArray(value);
                            for(int i = 0; i < subtitles.length(); i ++) {
                                jobject.put("sbd:zalvovoLine" + (i + 1), subtitles.get(i));
                            }
                        } else {
                            jobject.put(key, value);
                        }
                        // EE : end
                    }

                    // others : use normal keys
                    if (Item.MESSAGES.getName().equals(key)) {
                        jobject.put(Item.MESSAGES.getName(), value);

                    } else if("sbd:unread".equals(key)) {
                        jobject.put(key, value);

                    } else if ("path".equals(key)) {
                        jobject.put(key, value);

                    }
                }

            } catch (final JSONException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }

        }

        return jobject;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Fields are appended with no separators, e.g. "id=5path=/aname=f.txt…". id here is the
        // inherited field, not nodeId.
        sb.append("id=" + this.id)
        .append("path=" + this.path)
        .append("name=" + this.filename)
        .append("modified=" + this.modified)
        .append("created=" + this.created)
        ;

        String value = null;
        // Only map values that look like JSON are appended: each is tried as an object first, then
        // as an array. Plain string values never appear.
        for (String key : metadataMap.keySet()) {

            value = metadataMap.get(key);
            if(JSONUtils.mayBeJSON(value)) {
                try {
                    JSONObject metadataJSONObject = new JSONObject(value);
                    sb.append(key + "=" + metadataJSONObject.toString());
                } catch (JSONException e) {

                    CustomLog.w(TAG, e.getMessage());
                    try {
                        JSONArray metadataJSONArray = new JSONArray(value);
                        sb.append(key + "=" + metadataJSONArray.toString());
                    } catch (JSONException e1) {
                        CustomLog.w(TAG, e1.getMessage());
                    }
                }
            }
        }

        return sb.toString();
    }

    public void setMetadataValue(final Item key, final String value, final Context context) {
        setMetadataValue(key, value);
    }

    public void setMetadataValue(final Item key, final String value) {
        // The entry is stored under the Item's JSON key, replacing any earlier value. A null value
        // throws from the Hashtable.
        this.metadataMap.put(key.getName(), value);
    }

    public void addSubtitle(final String value) {
        // Appends to the stored subtitle array: no subtitle plus "A" gives ["A"], then adding "B"
        // gives ["A","B"]. If the stored text is not an array, the exception is logged and the map
        // is left unchanged.
        try {
            String subtitleJSON = getMetadataValue(Item.SUBTITLE);
            JSONArray subtitles = TextUtils.isEmpty(subtitleJSON) ? new JSONArray() : new JSONArray(subtitleJSON);
            subtitles.put(value);
            setMetadataValue(Item.SUBTITLE, subtitles.toString());
        } catch (JSONException e) {
            CustomLog.e(TAG, e);
        }
    }

    public String getMetadataValue(Item item) {
        return metadataMap.containsKey(item.getName()) ? metadataMap.get(item.getName()) : null;
    }

    public String getMetadataValue(String item) {
        return metadataMap.containsKey(item) ? metadataMap.get(item) : null;
    }

    public String getSamIcon() {
        // Reads the raw "links" map entry, not the parsed links field. Only elements whose JSON
        // text contains "samIcon" anywhere are examined.
        String linkJSON = getMetadataValue(Item.LINKS);

        try {
            if(linkJSON != null) {
                JSONArray array = new JSONArray(linkJSON);

                // One Link is reused across the loop, so an element without id or name keeps the
                // values taken from an earlier matching element.
                Link link = new Link();
                JSONObject json;
                for(int i = 0; i < array.length(); i++) {
                    try {
                        json = array.getJSONObject(i);
                        if(json.toString().contains("samIcon")) {
                            if(json.has("id")) {
                                link.id = json.getString("id");
                            }

                            if(json.has("name")) {
                                link.name = json.getString("name");
                            }

                            if(json.has("type")){
                                link.type = DataType.getType(json.getString("type"));
                                if(link.type == DataType.SAM_ICON) {
                                    String extension = FileExtensionFilter.getExtensionFromFile(link.name);
                                    // Built as image folder, separator, link id, then the
                                    // extension of the link name, or ".png" when no extension is
                                    // found. For example, id "n1" with name "logo.jpg" gives
                                    // <folder>/n1.jpg. The first SAM_ICON match is stored and
                                    // returned; without one the method returns null and leaves
                                    // samIcon as it was.
                                    this.samIcon = SystemInfo.getImageFolderName() + File.separator + link.id + (extension != null && !extension.isEmpty() ? "."+extension : ".png");
                                    return this.samIcon ;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                    }
                }
            }
        } catch (JSONException je) {
            CustomLog.e(TAG, je.getMessage(), Thread.currentThread().getStackTrace());
        }

        return null;
    }

    /**
     * Returns null when there is no subtitle or its text fails to parse, and a zero-length array
     * for "[]". For example ["A","B"] gives {"A","B"}.
     */
    public String[] getSubtitle() {
        String[] values = null;

        try {
            String source = getMetadataValue(Item.SUBTITLE);

            if(source != null) {
                JSONArray array = new JSONArray(source);

                values = new String[array.length()];

                for(int index = 0; index < array.length(); index++) {
                    values[index] = array.getString(index);
                }

            }

        } catch (JSONException e) {
            CustomLog.e(TAG, e.getMessage());
        } catch (NullPointerException npe) {
            CustomLog.e(TAG, npe.getMessage());
        }

        return values;
    }

    public String getFileUrl() {

        // With a non-empty filename, the result joins path and filename, e.g. "/a/b" and "c.txt"
        // give "/a/b/c.txt". Otherwise it falls back to the raw "path" map entry, which may be
        // null.
        return filename != null && !"".equals(filename) ? path + File.separator + filename : getMetadataValue(Item.PATH);
    }

    @Override
    public int hashCode() {
        // Built from filename and path alone, the fields equals compares.
        return Arrays.hashCode(new Object[] { filename, path });
    }

    @Override
    public boolean equals(final Object o) {
        // TextUtils.equals treats two nulls as equal, and subclass instances pass the instanceof
        // check, so two objects with matching filename and path are equal whatever their other
        // fields.
        if(!(o instanceof Metadata)) {
            return false;

        } else if(!TextUtils.equals(((Metadata) o).filename, this.filename)) {
            return false;

        } else if(!TextUtils.equals(((Metadata) o).path, this.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int getBadgeCount() {
        // Parses the sbd:unread entry as a JSON object and hands it to getBadgeFromJson. The count
        // stays 0 when the entry is missing or not a valid object.
        int count = 0;

        try {
            final String badgeStringJSON = getMetadataValue(Item.BADGE_IDS);
            JSONObject jObj = null;
            if(badgeStringJSON != null) {
                jObj = new JSONObject(badgeStringJSON);
                if (jObj != null) {
                    count = getBadgeFromJson(jObj);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return count;
    }

    public String getMetadataInfo() {

        StringBuilder builder = new StringBuilder();
        // Produces one "key : value" line per map entry, in the map's unspecified order.
        for (String key : metadataMap.keySet()) {
            String value = metadataMap.get(key);
            builder.append(key + " : " + value + "\n");
        }

        return builder.toString();
    }

    public boolean haveChanged(Metadata obj) {
        boolean changed = true;

        // Comparing Field arrays looks only at the declarations of each runtime class, never at
        // field values, so typed fields such as filename or modified don't affect the result.
        // Value changes are detected only through metadataMap, and Map.equals compares entries
        // regardless of order.
        Field[] fieldsFromVal = this.getClass().getDeclaredFields();
        Field[] fieldsFromObj = obj.getClass().getDeclaredFields();

        boolean equalFields = Arrays.equals(fieldsFromVal, fieldsFromObj);
        boolean equalsValues = this.metadataMap.equals(obj.metadataMap);

        changed  = !equalFields || !equalsValues;

        return changed;

    }

}
