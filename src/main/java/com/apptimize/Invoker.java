/*
 * Forwards a function object, an id boxed through LongBoxer, and eight arguments to
 * Constants.dispatch, and returns whatever that dispatch returns.
 */
package com.apptimize;

public class Invoker {
    public static Object invoke(Object fn, long id, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        return Constants.dispatch(fn, LongBoxer.box(Long.valueOf(id)), first, second, third, fourth, fifth, sixth, seventh, eighth);
    }
}
