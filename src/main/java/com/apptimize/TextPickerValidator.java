package com.apptimize;

import org.json.JSONObject;

/**
 * Validator of text properties: any value becomes its text, and null the empty text.
 */
class TextPickerValidator extends PickerValidator {
    @Override
    Object validate(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }
}
