package com.apptimize;

public abstract class NamedValue<E> implements ValueSource<E>
{
    private String name = ValueNames.nameFor(this);
    public static int sequence = 0;

    public String getName() {
        return this.name;
    }
}
