/*
 * Immutable pair of a drawer label and a drawable name, both set once by the constructor and only
 * read afterwards.
 */
package com.dravavan.dinnercall.model;

/**
 * one entry of the navigation drawer: its label and the name of its icon drawable
 */
public class NavigationItem {
    /**
     * resourceName is looked up with getIdentifier(name, "drawable", package), so it is the bare
     * drawable name.
     */
    private String name;
    private String resourceName;

    /**
     * Neither argument is checked, so a null value is stored as given.
     */
    public NavigationItem(String name, String resourceName) {
        this.name = name;
        this.resourceName = resourceName;
    }

    public String getName() {
        return name;
    }

    public String getResourceName() {
        return resourceName;
    }
}
