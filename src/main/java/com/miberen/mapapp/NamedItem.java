/*
 * Abstract base that keeps a mutable name and description, both null until set. The accessors are
 * final, so subclasses cannot change how the values are stored.
 */
package com.miberen.mapapp;

/**
 * A class for an item with name and description.
 */
public abstract class NamedItem {

    private String name;
    private String description;

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
