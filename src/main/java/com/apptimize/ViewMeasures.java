package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
 * Measures of views for the editor's view tree, and the root view of an Activity.
 */
final class ViewMeasures {
    private ViewMeasures() {
    }

    /** What to add to the view's left/top to get its place in the window: its parent's place, less the scroll. */
    static Point offsetOf(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            return new Point(0, 0);
        }
        View parentView = (View) parent;
        int[] location = new int[2];
        parentView.getLocationInWindow(location);
        return new Point(location[0] - parentView.getScrollX(), location[1] - parentView.getScrollY());
    }

    /** The number of the view's children. */
    static int countOf(View view) {
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
    }

    /** The Activity's root view, or null while it has none. */
    static View forActivity(Activity activity) {
        Window window = activity.getWindow();
        return window == null ? null : window.peekDecorView();
    }
}
