/*
 * Lets a view switch its own event reporting off and on; EventCore toggles it across a view tree.
 */
package com.allatra.libui.events;

public interface EventTumbler {
    void disableReporting();

    void enableReporting();
}
