/*
 * Callback contract for view events: views bound to an activity or unbound, screens opened or
 * closed, and activities bound.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ViewEventHandler {
    public void onViewBound(Object view, Activity activity);

    public void onViewUnbound(Object view);

    public void onScreenOpened(Object screen);

    public void onScreenClosed(Object screen, View view);

    public void onActivityBound(Object activity);
}
