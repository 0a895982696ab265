/*
 * Holds a type string and a list of string items, readable only through getters.
 */
package com.raltetro.mirrar.library;

import java.util.ArrayList;

public class CodeMap {
    private String type;

    private ArrayList<String> items;

    public String getType() {
        return type;
    }

    /**
     * Returns the held list itself, not a copy, so callers' changes show here.
     */
    public ArrayList<String> getItems(){
        return items;
    }
}
