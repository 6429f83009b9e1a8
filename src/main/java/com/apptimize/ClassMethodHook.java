package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook on the (ViewGroup, int) method of a hooked class: the int argument becomes the id of the call's receiver.
 */
class ClassMethodHook extends MethodHandler {
    final ViewHooker hooker;

    ClassMethodHook(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        recordId(hooker, proxy, args);
    }

    /** Stores the first int argument as the object's id and tells the hooker's listeners. */
    static void recordId(ViewHooker hooker, Object object, Object[] args) {
        if (object == null || args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg instanceof Integer) {
                Integer id = (Integer) arg;
                synchronized (hooker) {
                    hooker.viewIds.put(object, id);
                }
                for (ViewIdListener listener : hooker.listeners) {
                    listener.onViewId(object, id);
                }
                return;
            }
        }
    }
}
