package com.garbelia.license.prefs;

import com.garbelia.license.util.PropertySetUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.prefs.AbstractPreferences;

/**
 * Preferences kept in a Jira property set: the root node's values live in the property set of
 * the entity named by the constructor's argument, each child node in one named by its path.
 */
public class PropertySetPreferences extends AbstractPreferences {

    /**
     * Every node uses entity id 1, so nodes differ only by entity name.
     */
    private static final long ENTITY_ID = 1L;

    private final String entityName;

    @SuppressWarnings("rawtypes")
    private final PropertySet propertySet;

    public PropertySetPreferences(String _name) {
        super(null, "");
        this.entityName = _name;
        this.propertySet = PropertySetUtil.getPropertySet(_name, ENTITY_ID);
    }

    private PropertySetPreferences(PropertySetPreferences _parent, String _name) {
        super(_parent, _name);
        // A child's entity name is its parent's plus its own, e.g. root "Settings" and child "a"
        // give "Settings/a".
        this.entityName = _parent.entityName + "/" + _name;
        this.propertySet = PropertySetUtil.getPropertySet(entityName, ENTITY_ID);
    }

    @Override
    protected void putSpi(String _key, String _value) {
        propertySet.setString(_key, _value);
    }

    @Override
    protected String getSpi(String _key) {
        // Preferences expects null for an absent key, so existence is checked before reading.
        return propertySet.exists(_key) ? propertySet.getString(_key) : null;
    }

    @Override
    protected void removeSpi(String _key) {
        if (propertySet.exists(_key)) {
            propertySet.remove(_key);
        }
    }

    @Override
    protected void removeNodeSpi() {
        // Clears every key of this node's own property set only.
        for (String key : keysSpi()) {
            propertySet.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String[] keysSpi() {
        return (String[]) propertySet.getKeys().toArray(new String[0]);
    }

    @Override
    protected String[] childrenNamesSpi() {
        // No children are read from storage, so only children created through node() in this run
        // are known to the node.
        return new String[0];
    }

    @Override
    protected AbstractPreferences childSpi(String _name) {
        return new PropertySetPreferences(this, _name);
    }

    /**
     * The property set is written on each change, so there is nothing to sync or flush.
     */
    @Override
    protected void syncSpi() {
    }

    @Override
    protected void flushSpi() {
    }
}
