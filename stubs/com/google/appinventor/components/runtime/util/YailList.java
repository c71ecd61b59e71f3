// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime.util;

import org.json.JSONArray;

import java.util.ArrayList;

/** A list of the blocks language: items are numbered from 0 here. */
public class YailList extends ArrayList<Object> {

    /**
     * Unlike App Inventor's, this list holds no header item.
     */
    public Object getObject(int index) {
        return get(index);
    }

    /** The list as a JSON array, sublists as nested arrays. */
    public String toJSONString() {
        return new JSONArray(this).toString();
    }
}
