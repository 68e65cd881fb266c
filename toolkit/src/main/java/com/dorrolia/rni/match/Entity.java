package com.dorrolia.rni.match;

import javax.xml.bind.annotation.XmlType;

/**
 * Provides a way to specify a name entity relationship.
 */
@XmlType(name = "Entity")
public class Entity {


    /**
     * External ID of the entity.
     */
    String uid = "";

    /**
     * Optional data associated with the entity specification.
     */
    String associatedData = "";

    /**
     * The entity type to which the name belongs.
     */
    int entityType;

    /**
     * Name list for this entity.
     */
    Name[] names = new Name[0];

    /**
     * Construct name entity.
     */
    public Entity() {
        // Zero is also the field's default value; this assignment only makes that starting type
        // explicit.
        entityType = 0;
    }


    /**
     * Get the associated data (non-matching) of entity.
     *
     * @return the associated data, or an empty string if none is set
     */
    public String getAssociatedData() {
        // A null stored through setAssociatedData reads back as an empty string, so callers never
        // see null here.
        return associatedData != null ? associatedData : "";
    }

    /**
     * Sets the associated data (non-matching) of entity.
     *
     * @param associatedData the associated data to set
     */
    public void setAssociatedData(String associatedData) {
        this.associatedData = associatedData;
    }

    /**
     * Gets the entity type needed for matching the name.
     * @return the entityType
     */
    public int getEntityType() {
        return entityType;
    }

    /**
     * Sets the entity type needed for matching the name.
     *
     * @param entityType the entityType to set
     */
    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    /**
     * Get the names in this entity.
     * @return names
     */
    public Name[] getNames() {
        // The array itself is returned, not a copy, so changes made by a caller show up in this
        // entity.
        return names;
    }

    /**
     * Set the names for this entity.
     * @param names names to set
     */
    public void setNames(Name[] names) {
        this.names = names;
    }

    /**
     * Gets the external ID of the entity specification.
     *
     * @return the external ID of the entity specification, or an empty string if none is set
     */
    public String getUID() {
        // A null stored through setUID reads back as an empty string, matching how associated data
        // is read.
        return uid == null ? "" : uid;
    }

    /**
     * Sets the external ID of the entity specification.
     *
     * @param uid the external ID to set
     */
    public void setUID(String uid) {
        this.uid = uid;
    }

}
