/*
 * Reads and writes a LinearLayout's gravity as an INTEGER property. Reads use getGravity on API 24
 * and up, and the private mGravity field by reflection below that; writes always go through
 * setGravity.
 */
package com.apptimize;

import android.os.Build;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 * The gravity of a LinearLayout, which has no public getter before API 24.
 */
class LinearLayoutPropertyAccessor implements PropertyAdapters.Accessor<LinearLayout, Integer> {
    private static final String GRAVITY_FIELD = "mGravity";
    private static final String GRAVITY_SETTER = "setGravity";

    @Override
    public Class<LinearLayout> viewClass() {
        return LinearLayout.class;
    }

    @Override
    public Class<Integer> valueClass() {
        return Integer.class;
    }

    @Override
    public PropertyKind kind() {
        return PropertyKind.INTEGER;
    }

    @Override
    public Integer get(LinearLayout view) throws ApptimizeException {
        // Build.VERSION_CODES.N is API 24, the first level where getGravity is public.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return view.getGravity();
        }
        try {
            Field field = LinearLayout.class.getDeclaredField(GRAVITY_FIELD);
            // The field is private, so access must be enabled before getInt; a missing field or
            // refused access is rethrown as an ApptimizeException naming the field.
            field.setAccessible(true);
            return field.getInt(view);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ApptimizeException(GRAVITY_FIELD + ": " + e);
        }
    }

    @Override
    public void set(LinearLayout view, Integer value) throws ApptimizeException {
        // Unboxing a null Integer would throw NullPointerException, so null is rejected with an
        // ApptimizeException first.
        if (value == null) {
            throw new ApptimizeException("null gravity");
        }
        view.setGravity(value);
    }

    @Override
    public String setterName() {
        return GRAVITY_SETTER;
    }
}
