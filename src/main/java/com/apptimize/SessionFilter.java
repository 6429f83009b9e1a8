package com.apptimize;

/**
 * Accepts an element when all its targeting and audience rules hold for the session.
 * Run-time targets are not checked at allocation.
 */
class SessionFilter extends Pipeline.Step {
    private final SessionSettings settings;

    SessionFilter(SessionSettings settings) {
        this.settings = settings;
    }

    SessionSettings getSettings() {
        return settings;
    }

    @Override
    boolean matchesNode(Node node) {
        if (!(node instanceof Describable) || node instanceof RuntimeTarget) {
            return true;
        }
        Describable element = (Describable) node;
        return StateManager.allMatch(element.getTargets(), settings)
                && StateManager.allMatch(element.getAudiences(), settings);
    }
}
