/*
 * Holds one listed entry's name, path, description, date and selection flag, and orders entries by
 * their name with letter case ignored.
 */
package com.cyvolix.documentscanner.home_activity.adapter.data;

import java.util.Date;

public class Item implements Comparable {
    public String name;
    public String path;
    public String description;
    public Date date;
    public boolean selected;

    public Item(String name, String description, Date date, String path, boolean selected) {
        this.name = name;
        this.path = path;
        this.date = date;
        this.description = description;
        this.selected=selected;
    }

    //Overriding compareTo to sort items in alphabetical order
    @Override
    public int compareTo(Object o) {
        // Both names are lowercased first, so "apple" sorts before "Banana"; an argument that is
        // not an Item fails this cast, and a null name on this item throws
        // IllegalArgumentException.
        Item ob = (Item)o;
        if (this.name != null)
            return this.name.toLowerCase().compareTo(ob.name.toLowerCase());
        else
            throw new IllegalArgumentException();
    }
}
