/*
 * Abstract ValueSource whose name is set from TraceWriter.describeClass at construction.
 */
package com.apptimize;

public abstract class NamedValue<E> implements ValueSource<E>
{
    private String name = TraceWriter.describeClass(this);
    public static int sequence = 0;

    public String getName() {
        return this.name;
    }
}
