/*
 * Source-retained annotation used as a holder for event name strings. The all array lists all
 * five, and FlowCore creates listener lists only for these names.
 */
package com.allatra.commons.flow;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FlowEventType {
    String FlowEventOnSetupStatusBar = "onSetupStatusBar";
    String FlowEventOnResume = "onResume";
    String FlowEventOnPause = "onPause";
    String FlowEventOnActivityResult = "onActivityResult";
    String FlowEventOnWillRestart = "onWillRestart";

    String[] all = {
            FlowEventOnSetupStatusBar,
            FlowEventOnResume,
            FlowEventOnPause,
            FlowEventOnActivityResult,
            FlowEventOnWillRestart
    };
}
