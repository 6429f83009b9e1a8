package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Walks a config tree: a node whose filters all accept it goes to the processor, then its children are walked.
 * Holds the app key and user id that deterministic bucketing is seeded with.
 */
class Pipeline implements ItemMatcher {
    private final String appKey;
    private final String userId;
    private final ItemMatcher processor;
    private final List<ItemMatcher> filters = new ArrayList<>();

    Pipeline(String appKey, String userId, ItemMatcher processor) {
        this.appKey = appKey;
        this.userId = userId;
        this.processor = processor;
    }

    /** Adds a filter; filters are asked in the order they were added. */
    Pipeline addFilter(ItemMatcher filter) {
        filters.add(filter);
        return this;
    }

    /**
     * This user's fixed place in [0, 1) for the given seed: the same app key, user id and seed give the same place.
     */
    double bucket(String seed) {
        CRC32 crc = new CRC32();
        crc.update((appKey + '\n' + userId + '\n' + seed).getBytes(StandardCharsets.UTF_8));
        return crc.getValue() / (double) (1L << 32);
    }

    private boolean visit(Node node) {
        for (ItemMatcher filter : filters) {
            if (!node.accept(filter)) {
                return false;
            }
        }
        if (processor != null && !node.accept(processor)) {
            return false;
        }
        for (Node child : node.getChildren()) {
            child.accept(this);
        }
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        return visit(variant);
    }

    @Override
    public boolean matches(Action action) {
        return visit(action);
    }

    @Override
    public boolean matches(ExperimentSpec experimentSpec) {
        return visit(experimentSpec);
    }

    @Override
    public boolean matches(Condition condition) {
        return visit(condition);
    }

    @Override
    public boolean matches(ConfigNode node) {
        return visit(node);
    }

    @Override
    public boolean matches(EventSpec eventSpec) {
        return visit(eventSpec);
    }

    @Override
    public boolean matches(RuntimeTarget runtime) {
        return visit(runtime);
    }

    @Override
    public boolean matches(VariantOverride override) {
        return visit(override);
    }

    /**
     * Base of the pipeline's filters and processors: every node type goes to {@link #matchesNode}, which accepts.
     */
    abstract static class Step implements ItemMatcher {
        boolean matchesNode(Node node) {
            return true;
        }

        @Override
        public boolean matches(Variant variant) {
            return matchesNode(variant);
        }

        @Override
        public boolean matches(Action action) {
            return matchesNode(action);
        }

        @Override
        public boolean matches(ExperimentSpec experimentSpec) {
            return matchesNode(experimentSpec);
        }

        @Override
        public boolean matches(Condition condition) {
            return matchesNode(condition);
        }

        @Override
        public boolean matches(ConfigNode node) {
            return matchesNode(node);
        }

        @Override
        public boolean matches(EventSpec eventSpec) {
            return matchesNode(eventSpec);
        }

        @Override
        public boolean matches(RuntimeTarget runtime) {
            return matchesNode(runtime);
        }

        @Override
        public boolean matches(VariantOverride override) {
            return matchesNode(override);
        }
    }
}
