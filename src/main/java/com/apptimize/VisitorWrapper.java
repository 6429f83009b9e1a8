package com.apptimize;

/**
 * Carries a visitor over a whole config tree, depth first: each element is shown to the visitor, then its
 * children. The walk ends as soon as the visitor answers false.
 */
class VisitorWrapper implements ItemMatcher {

    private final ItemMatcher visitor;

    VisitorWrapper(ItemMatcher visitor) {
        this.visitor = visitor;
    }

    /**
     * Visits the children of a node the visitor accepted; false when the walk has to end.
     */
    private boolean descend(boolean accepted, Node node) {
        if (!accepted) {
            return false;
        }
        for (Node child : node.getChildren()) {
            if (!child.accept(this)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        return descend(visitor.matches(variant), variant);
    }

    @Override
    public boolean matches(Action action) {
        return descend(visitor.matches(action), action);
    }

    @Override
    public boolean matches(ExperimentSpec experimentSpec) {
        return descend(visitor.matches(experimentSpec), experimentSpec);
    }

    @Override
    public boolean matches(Condition condition) {
        return descend(visitor.matches(condition), condition);
    }

    @Override
    public boolean matches(ConfigNode node) {
        return descend(visitor.matches(node), node);
    }

    @Override
    public boolean matches(EventSpec eventSpec) {
        return descend(visitor.matches(eventSpec), eventSpec);
    }

    @Override
    public boolean matches(RuntimeTarget runtime) {
        return descend(visitor.matches(runtime), runtime);
    }

    @Override
    public boolean matches(VariantOverride override) {
        return descend(visitor.matches(override), override);
    }
}
