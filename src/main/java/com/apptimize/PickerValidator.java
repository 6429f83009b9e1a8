package com.apptimize;

import org.json.JSONObject;

/**
 * Checks a value from a diff before it is written to a view: no null, and of the given class if there is one.
 */
class PickerValidator {
    private final Class<?> type;

    PickerValidator() {
        this(null);
    }

    PickerValidator(Class<?> type) {
        this.type = type;
    }

    /** The value to write; throws when the value does not fit. */
    Object validate(Object value) throws ApptimizeException {
        if (value == null || value == JSONObject.NULL) {
            throw new ApptimizeException("null value");
        }
        if (type != null && !type.isInstance(value)) {
            throw new ApptimizeException("not a " + type.getSimpleName() + ": " + value);
        }
        return value;
    }
}
