package com.allatra.libui.views.cassowary;

/**
 * The "constraints" of a view for a constraint layout. Which constraints there are is not in the
 * sources (no such layout is), so it holds none.
 */
public class Constraints {
}
