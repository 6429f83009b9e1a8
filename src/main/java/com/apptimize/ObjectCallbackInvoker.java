/*
 * Handles any intercepted call by ignoring the method and arguments and passing only the proxy to
 * the owner's onCallback.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ObjectCallbackInvoker extends MethodHandler {
    final ProxyCallbackHost owner;

    ObjectCallbackInvoker(ProxyCallbackHost owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        owner.onCallback(proxy);
    }
}
