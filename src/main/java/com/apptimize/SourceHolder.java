/*
 * Holds either a ViewBinder or a copied list of PropertyMap segments; when a binder is present,
 * its attributes take precedence over any stored segments.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class SourceHolder
{
    private final ViewBinder source;
    private final List<PropertyMap> segments;

    public SourceHolder(ViewBinder source, List<PropertyMap> segments) {
        this.source = source;
        // Copied so later changes to the caller's list don't show here; a null list stays null.
        this.segments = segments == null ? null : new ArrayList<PropertyMap>(segments);

    }

    public static SourceHolder fromSource(ViewBinder source) {
        return new SourceHolder(source, null);
    }

    public static SourceHolder fromSegments(List<PropertyMap> segments) {
        return new SourceHolder(null, segments);
    }

    public ViewBinder getSource() {
        return source;
    }

    public List<PropertyMap> getSegments() {
        return source != null ? source.listAttributes() : segments;
    }

}
