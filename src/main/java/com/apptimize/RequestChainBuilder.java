package com.apptimize;

import java.lang.reflect.Method;

/** Collects an owner's named calls and builds the TaggedLogger that posts them to the owner. */
class RequestChainBuilder {
    private final RegistryBuilder calls;

    RequestChainBuilder(Object owner) {
        this.calls = new RegistryBuilder(owner);
    }

    RequestChainBuilder register(String name, Method method) {
        calls.register(name, method);
        return this;
    }

    TaggedLogger build(ExecutionContext context) {
        return new TaggedLogger(new ErrorSource(), calls.build(context));
    }
}
