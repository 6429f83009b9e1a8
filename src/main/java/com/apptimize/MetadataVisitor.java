package com.apptimize;

/**
 * Walks a config for the {@link MetadataProcessor}.
 */
class MetadataVisitor extends Pipeline {
    MetadataVisitor(MetadataProcessor processor) {
        super(null, null, processor);
    }
}
