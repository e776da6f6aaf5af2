/*
 * Serializable holder of a name and a list of Song items; the constructor keeps the passed list
 * itself, so outside changes to that list show through getItems.
 */
package com.zalsanex.musicplayer.x2player.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    String name;
    ArrayList<Song> items;

    public Category(String name, ArrayList<Song> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getItems() {
        return items;
    }

}
