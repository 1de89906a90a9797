/*
 * Holds a name, a child string and a has-node flag, all set by the constructor.
 */
package com.zenlatia.model;

public class TreeItem {
    String name;
    String child;
    Boolean hasNode;

    public TreeItem(String name, String child, Boolean hasNode) {
        this.name = name;
        this.child = child;
        this.hasNode = hasNode;
    }

    public String getName() {
        return name;
    }

    public String getChild() {
        return child;
    }

    public boolean hasNode() {
        // Unboxes the Boolean, so an item built with a null flag throws NullPointerException here.
        return hasNode;
    }

}
