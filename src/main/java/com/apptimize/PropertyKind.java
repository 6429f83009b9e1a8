package com.apptimize;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Kinds of editable view properties: how the editor shows a value and how a value from a diff reaches the view.
 */
enum PropertyKind {
    BOOLEAN,
    INTEGER,
    INT_RANGE,
    TEXT,
    DRAWABLE;

    private final String jsonName = name().toLowerCase(Locale.US);

    /** The kind's name in the editor's property list. */
    String getJsonName() {
        return jsonName;
    }

    /** The view's value as the editor and the diffs see it. */
    Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (this == TEXT && value instanceof CharSequence) {
            return value.toString();
        }
        return value;
    }

    /** A value from a diff as the view takes it. */
    Object fromJson(Object value) throws ApptimizeException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        switch (this) {
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                break;
            case INTEGER:
            case INT_RANGE:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                break;
            case TEXT:
                return value.toString();
            default:
                return value;
        }
        throw new ApptimizeException(jsonName + ": " + value);
    }

    /** A validator that accepts values of the given class only. */
    static PickerValidator of(Class<?> type) {
        return new PickerValidator(type);
    }
}
