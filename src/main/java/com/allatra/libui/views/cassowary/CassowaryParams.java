package com.allatra.libui.views.cassowary;

/**
 * Layout params of a constraint layout. Compile-only until libui part 2: no such layout is in the
 * sources.
 */
public interface CassowaryParams {
    Constraints getRawConstraints();
}
