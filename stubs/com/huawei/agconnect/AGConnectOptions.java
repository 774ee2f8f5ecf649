// Stand-in for Huawei AGConnect's AGConnectOptions, which no registry here serves: read-only view
// of the app's agconnect-services.json, looked up by '/'-separated paths.
package com.huawei.agconnect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Options read from agconnect-services.json. Built by {@link AGConnectOptionsBuilder}.
 */
public class AGConnectOptions {

    private final JSONObject root;

    AGConnectOptions(JSONObject root) {
        this.root = root;
    }

    /**
     * The value at a path such as "client/app_id", as a string. Null when the file, any path
     * segment or the value is absent, or when the path ends on an object or array.
     */
    public String getString(String path) {
        if (root == null || path == null) {
            return null;
        }
        Object node = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(segment);
        }
        if (node == null || node == JSONObject.NULL || node instanceof JSONObject
                || node instanceof JSONArray) {
            return null;
        }
        return node.toString();
    }
}
