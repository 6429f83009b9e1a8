/*
 * Sends each intercepted call's first argument to the tracker's recorder as the value of a fixed
 * namespace attribute; the method and receiver are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class NamespaceAttributeHook extends MethodHandler {
    final Namespace namespace;
    final String  attribute;
    final PropertyTracker outer;

    NamespaceAttributeHook(PropertyTracker outer, Namespace namespace, String attribute)
    {
        this.outer     = outer;
        this.namespace = namespace;
        this.attribute = attribute;
    }

    @Override
    public void invoke(Method thisMethod, Object thisObject, Object[] arguments)
    {
        outer.recorder.recordAttribute(namespace, attribute, arguments[0]);
    }
}
