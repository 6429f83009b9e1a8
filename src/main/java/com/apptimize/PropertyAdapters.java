package com.apptimize;

import android.view.View;

/**
 * Turns a hand-written property accessor into a {@link PickerBinding}.
 */
final class PropertyAdapters {
    private PropertyAdapters() {
    }

    /** Reads and writes one property of views of class V, of type T. */
    interface Accessor<V extends View, T> {
        Class<V> viewClass();

        Class<T> valueClass();

        PropertyKind kind();

        T get(V view) throws ApptimizeException;

        void set(V view, T value) throws ApptimizeException;

        /** The name of the view's setter, whose calls change the value. */
        String setterName();
    }

    /** A binding that goes through an accessor. */
    static final class Adapter extends PickerBinding {
        private final Accessor<View, Object> accessor;

        @SuppressWarnings("unchecked")
        Adapter(Accessor<? extends View, ?> accessor) {
            super(PickerBinding.create(accessor.viewClass(), accessor.valueClass(), null, accessor.setterName(), accessor.setterName()));
            this.accessor = (Accessor<View, Object>) accessor;
        }

        PropertyKind kind() {
            return accessor.kind();
        }

        @Override
        Object get(View view) throws ApptimizeException {
            if (!viewClass.isInstance(view)) {
                throw new ApptimizeException("not a " + viewClass.getName());
            }
            return accessor.get(view);
        }

        @Override
        void set(View view, Object value) throws ApptimizeException {
            if (!viewClass.isInstance(view) || (value != null && !valueClass.isInstance(value))) {
                throw new ApptimizeException("cannot set " + value + " on " + view);
            }
            accessor.set(view, value);
        }
    }

    static Adapter adapt(Accessor<? extends View, ?> accessor) {
        return new Adapter(accessor);
    }
}
