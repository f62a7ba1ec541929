package com.allatra.libui.views.cassowary;

/**
 * The "constraints" of a view for a constraint layout. Compile-only until libui part 2: no such
 * layout is in the sources.
 */
public class Constraints {
}
