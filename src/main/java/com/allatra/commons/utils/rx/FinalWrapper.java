/*
 * Holds one value in a public field; a final reference to it can still reassign the value.
 */
package com.allatra.commons.utils.rx;

@SuppressWarnings({"WeakerAccess", "NoopMethodInAbstractClass", "unused"})
public class FinalWrapper<V> {
    public V var;

    public FinalWrapper() {
    }

    public FinalWrapper(V v) {
        var = v;
    }
}
