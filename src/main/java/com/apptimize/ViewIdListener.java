package com.apptimize;

/**
 * Told when {@link ViewHooker} learns the id of a view.
 */
interface ViewIdListener {
    void onViewId(Object view, Integer id);
}
