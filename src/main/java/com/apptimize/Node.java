package com.apptimize;

import java.util.List;

/**
 * An element of the config tree: it can be shown to an {@link ItemMatcher} and has child elements.
 */
interface Node {

    /**
     * Hands this element to the matcher's overload for its type; returns the matcher's answer.
     */
    boolean accept(ItemMatcher matcher);

    /**
     * The direct children of this element (never null).
     */
    List<Node> getChildren();
}
