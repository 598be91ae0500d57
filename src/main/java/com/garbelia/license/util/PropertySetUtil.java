/*
 * Helpers for OpenSymphony PropertySets addressed by entity name and numeric id in Jira.
 * getPropertySet obtains a caching set from JiraPropertySetFactory. createPropertySet takes a new
 * id from the entity delegator's sequence when none is given, then writes each parameter with a
 * setter chosen by its value type. clonePropertySet copies another set into a freshly created one
 * while keeping the new id, and getPropertyAsMap reads every key back using its stored type.
 */
package com.garbelia.license.util;

import com.atlassian.core.ofbiz.CoreFactory;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;

public class PropertySetUtil {


    private static Map<String, Object> buildPropertySet(String entityName, Long entityId) {
        HashMap<String, Object> ofbizArgs = new HashMap<String, Object>();
        ofbizArgs.put("delegator.name", "default");
        ofbizArgs.put("entityName", entityName);
        ofbizArgs.put("entityId", entityId);
        return ofbizArgs;
    }



    @SuppressWarnings("rawtypes")
    public static PropertySet getPropertySet(final String _entityName, final Long _entityId) {

        JiraPropertySetFactory propertySetFactory = ComponentAccessor.getComponentOfType(JiraPropertySetFactory.class);

        return propertySetFactory.buildCachingPropertySet(_entityName, _entityId);

    }

    @SuppressWarnings("rawtypes")
    public static PropertySet getPropertySet(String _entityName, long _entityId) {

        // Boxes the primitive id and delegates to the Long overload.
        return getPropertySet(_entityName, new Long(_entityId));
    }

    public static Long getNextSeqId(String _entityName) {

        // Takes the next value from the generic delegator's sequence for that entity name.
        return CoreFactory.getGenericDelegator().getNextSeqId(_entityName);
    }

    @SuppressWarnings("rawtypes")
    public static PropertySet clonePropertySet(String _entityName, PropertySet _source) throws GenericEntityException {

        // Null params make createPropertySet allocate a fresh id and store it under "id".
        PropertySet cloned = createPropertySet(_entityName, null);

        // Saved because clone copies every source key, including any "id" the source holds, which
        // would overwrite the new set's id. It is restored right after.
        Long entityId = cloned.getLong("id");

        PropertySetManager.clone(_source, cloned);

        cloned.setLong("id", entityId);

        return cloned;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map getPropertyAsMap(PropertySet _propertySet) {

        Map map = new HashMap();

        for (Iterator<String> iterator = _propertySet.getKeys().iterator(); iterator.hasNext();) {

            String key = iterator.next();

            Object value = null;

            // Keys whose type matches no case are still put in the map, with a null value.
            switch(_propertySet.getType(key)) {

                case PropertySet.BOOLEAN:
                    value = _propertySet.getBoolean(key);
                    break;
                case PropertySet.DATA:
                    value = _propertySet.getData(key);
                    break;
                case PropertySet.DATE:
                    value = _propertySet.getDate(key);
                    break;
                case PropertySet.DOUBLE:
                    value = _propertySet.getDouble(key);
                    break;
                case PropertySet.INT:
                    value = _propertySet.getInt(key);
                    break;
                case PropertySet.LONG:
                    value = _propertySet.getLong(key);
                    break;
                case PropertySet.OBJECT:
                    value = _propertySet.getObject(key);
                    break;
                case PropertySet.PROPERTIES:
                    value = _propertySet.getProperties(key);
                    break;
                case PropertySet.STRING:
                    value = _propertySet.getString(key);
                    break;
                case PropertySet.TEXT:
                    value = _propertySet.getText(key);
                    break;
                case PropertySet.XML:
                    value = _propertySet.getXML(key);
                    break;
                default:
                    value = null;
            }

            map.put(key, value);

        }

        return map;
    }


    /**
     * Creates a Core Atlassian PropertySet
     *
     * @throws GenericEntityException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static PropertySet createPropertySet(String _entityName, Map _params) throws GenericEntityException {

        // A non-null caller map is modified: "id" is added to it when missing.
        Map params = _params;

        Long entityId = null;

        if (params == null) {
            params = new HashMap();
        }

        // The id must be a Long; an Integer such as 5 under "id" makes this cast throw
        // ClassCastException.
        entityId = (Long) params.get("id");

        if (entityId == null) {
            entityId = getNextSeqId(_entityName);
            params.put("id", entityId);
        }

        // The id entry is also written into the set as a long property by the loop below.
        PropertySet ps = getPropertySet(_entityName, entityId);

        Object value;

        Map.Entry entry;
        String key;


        for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
            entry = (Map.Entry) iterator.next();
            key = (String) entry.getKey();
            value = entry.getValue();

            // Boolean, Long, Date and Integer values use typed setters; anything else is stored
            // via toString, so a null value throws NullPointerException. For example, {"name":
            // "A", "count": 3} gives setString("name"), setInt("count") and setLong("id").
            if(value instanceof Boolean ) {
                ps.setBoolean(key, (Boolean)value);
            }
            else if(value instanceof Long ) {
                ps.setLong(key, (Long)value);
            }
            else if(value instanceof Date) {
                ps.setDate(key, (Date)value);
            }
            else if(value instanceof Integer) {
                ps.setInt(key, (Integer) value);
            }
            else {
                ps.setString(key, value.toString());
            }

        }

        return ps;
    }



}
