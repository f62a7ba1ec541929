/*
 * Holds a one-byte method code and an array of argument indexes; no behavior.
 */
package com.allatra.libui.drawables.vector;

public class VectorCommand {
    public byte method;
    public int[] argumentsIndexes;
}
