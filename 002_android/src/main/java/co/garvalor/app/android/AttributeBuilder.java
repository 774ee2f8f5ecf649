/*
 * Collects string attributes through a fluent Builder and exposes them as a map.
 */
package co.garvalor.app.android;

import java.util.HashMap;

/**
 * Class to hold a map of string attributes
 */
public final class AttributeBuilder {

    private final HashMap<String, String> attributes;
    private AttributeBuilder(Builder builder) {
        // The builder's map itself is handed over, not copied, so adding to the same Builder after
        // build changes the built map, and callers of getAttributeMap can change it too.
        attributes = builder.attributes;
    }
    public  HashMap<String, String> getAttributeMap() {
        return attributes;
    }

    public static final class Builder {
        private HashMap<String, String> attributes;
        public Builder() {
            attributes = new HashMap<>();
        }

        /**
         * A repeated attribute name replaces its earlier value.
         */
        public Builder addAttribute(String attr, String value) {
            attributes.put(attr,value);
            return this;
        }

        public AttributeBuilder build() {
            return new AttributeBuilder(this);
        }


    }
}
