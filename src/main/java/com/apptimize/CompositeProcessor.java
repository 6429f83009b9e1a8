package com.apptimize;

/**
 * Hands each element to two processors in turn; the walk goes on below it only when both accept it.
 */
class CompositeProcessor extends Pipeline.Step {
    private final ItemMatcher first;
    private final ItemMatcher second;

    CompositeProcessor(ItemMatcher first, ItemMatcher second) {
        this.first = first;
        this.second = second;
    }

    @Override
    boolean matchesNode(Node node) {
        return node.accept(first) && node.accept(second);
    }
}
