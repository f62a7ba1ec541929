package com.allatra.libui.views.cassowary;

/**
 * Layout params of a constraint layout, whose constraints ViewData merges into. No such layout is in
 * the sources, so no view has them.
 */
public interface CassowaryParams {
    Constraints getRawConstraints();
}
