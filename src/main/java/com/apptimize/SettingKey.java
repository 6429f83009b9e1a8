package com.apptimize;

import org.json.JSONException;

/**
 * Codec of a stored setting: turns the stored text back into the value (the value's toString() is what is stored).
 */
abstract class SettingKey<T> {
    abstract T parse(String stored) throws JSONException;
}
