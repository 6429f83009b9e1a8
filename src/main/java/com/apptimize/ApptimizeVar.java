package com.apptimize;

/**
 * A dynamic variable: a named value with a default that experiments may change.
 */
public class ApptimizeVar<T> {

    // Type names; each is the type name of the config node that carries such a value.
    static final String STRING_TYPE = ConfigNode.keys[14];
    static final String DOUBLE_TYPE = ConfigNode.keys[7];
    static final String BOOLEAN_TYPE = ConfigNode.keys[11];

    final String name;
    final String type;
    final T defaultValue;
    final String extra;

    ApptimizeVar(String name, String type, T defaultValue, String extra) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.extra = extra;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return declare(new ApptimizeVar<String>(name, STRING_TYPE, defaultValue, null));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return declare(new ApptimizeVar<Double>(name, DOUBLE_TYPE, defaultValue, null));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return declare(new ApptimizeVar<Boolean>(name, BOOLEAN_TYPE, defaultValue, null));
    }

    // Declares the variable on the SDK thread; a variable declared before with the same name and type is returned instead.
    @SuppressWarnings("unchecked")
    static <T> ApptimizeVar<T> declare(ApptimizeVar<T> var) {
        return (ApptimizeVar<T>) new VariableRequest(var).getValue();
    }

    // The value experiments give this variable now, or its default.
    public T value() {
        return cast(new ObjectVariable(defaultValue, this, Apptimize.options()).getValue());
    }

    // A session value as this variable's type: a number as Double for a Double variable.
    @SuppressWarnings("unchecked")
    T cast(Object value) {
        if (defaultValue instanceof Double && value instanceof Number) {
            return (T) Double.valueOf(((Number) value).doubleValue());
        }
        return (T) value;
    }
}
