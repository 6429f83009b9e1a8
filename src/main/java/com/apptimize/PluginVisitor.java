package com.apptimize;

/**
 * Walks a config for the {@link PluginCollector}.
 */
class PluginVisitor extends Pipeline {
    PluginVisitor(PluginCollector collector) {
        super(null, null, collector);
    }
}
