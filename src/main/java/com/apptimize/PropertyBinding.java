package com.apptimize;

/**
 * A rule item that sets one property of a view: the property's path (its name) and the value to set.
 */
class PropertyBinding extends RuleItem {
    PropertyBinding(String path, Object value) {
        super(path, value);
    }

    /** The item as a property binding. */
    static PropertyBinding of(RuleItem item) {
        return item instanceof PropertyBinding ? (PropertyBinding) item : new PropertyBinding(item.getKey(), item.getValue());
    }

    String getPath() {
        return getKey();
    }

    @Override
    public String toString() {
        return getPath() + "=" + getValue();
    }
}
