package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook on a method of a marked view class: the first int argument of the call becomes the view's id.
 */
class ViewMethodHook extends MethodHandler {
    final ViewHooker hooker;

    ViewMethodHook(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        ClassMethodHook.recordId(hooker, proxy, args);
    }
}
