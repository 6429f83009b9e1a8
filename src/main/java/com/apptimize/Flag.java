package com.apptimize;

/**
 * A config node (variable, code block or visual change) together with the id of the variant that sets it.
 */
class Flag {

    private final Long id;
    private final ConfigNode node;

    /**
     * @param id the variant's id, or null when the node belongs to no variant
     */
    Flag(Long id, ConfigNode node) {
        this.id = id;
        this.node = node;
    }

    Long getId() {
        return id;
    }

    ConfigNode getNode() {
        return node;
    }
}
