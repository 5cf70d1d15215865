/*
 * Holds one mutable value so that a called method can replace it for its caller.
 */
package com.valnozo.core.NMEAParser;

public final class RefObject<T>
{
    public RefObject(T refarg)
    {
        argvalue = refarg;
    }

    public T argvalue;
}
