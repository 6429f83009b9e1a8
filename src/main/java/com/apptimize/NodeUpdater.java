package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on the ViewGroup methods that add or remove a child: the group's binding follows, on the main thread.
 */
class NodeUpdater extends MethodHandler {
    final ViewGroupPatcher patcher;

    NodeUpdater(ViewGroupPatcher patcher, Object unused) {
        this.patcher = patcher;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        if (!(proxy instanceof View)) {
            return;
        }
        Binding binding = patcher.config.bindingFor((View) proxy);
        if (binding != null) {
            patcher.config.getDispatcher().post(new NodeRefreshTask(this, binding));
        }
    }
}
