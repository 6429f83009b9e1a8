package com.apptimize;

import java.lang.reflect.Method;

/**
 * The binding of one view: applies the visual changes that reach the view, keeps the values they replaced, and
 * follows the view's children.
 */
interface Binding extends Bindable {
    /** The binding is new: computes its changes and binds the view's children. */
    void onAttached();

    void rebind(Bindable parent, Integer index);

    void freeze();

    /** Recomputes the changes from the parent's and applies them. */
    void refresh();

    /** Binds the view's current children, resetting those that left. */
    void updateChildren();

    /** The app called the hooked setter of the setting on this binding's view. */
    void onMethodHooked(PickerSetting setting, Method method);

    void sendStartEvents();

    void sendEndEvents();

    /** Writes back every value the changes replaced. */
    void reset();

    /** Applies the binding afresh, children included. */
    default void apply() {
        onAttached();
    }

    /** Follows a change of the view: recomputes the changes and re-binds the children. */
    default void update() {
        refresh();
        updateChildren();
    }
}
