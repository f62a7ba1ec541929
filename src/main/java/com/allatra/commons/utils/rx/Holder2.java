package com.allatra.commons.utils.rx;

/**
 * Two values carried together through a stream.
 */
public class Holder2<V1, V2> {
    public V1 var1;
    public V2 var2;

    public Holder2(V1 var1, V2 var2) {
        this.var1 = var1;
        this.var2 = var2;
    }
}
