/*
 * Defines the event-name strings that reactions subscribe to, with a source-retained StringDef so
 * lint can check String parameters marked @EventType against this set. Because the annotation does
 * not exist at runtime, any string can still reach EventCore, which sends unknown values to
 * Assertions.fail. EventCore switches on these string values, not on the constant names, so
 * renaming a value changes what configurations must use.
 */
package com.allatra.libui.events;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({
        EventType.EventTypeUndefined,
        EventType.EventTypeClick,
        EventType.EventTypeLongClick,
        EventType.EventTypeScrollStart,
        EventType.EventTypeScrollEnd,
        EventType.EventTypeOnDone,
        EventType.EventTypeKeyboardClosed,
        EventType.EventTypeFocused,
        EventType.EventTypeSwipe,
        EventType.EventTypeCheck,
        EventType.EventTypeBack,
        EventType.EventTypeListItemClick,
        EventType.EventTypeTextChanged,
        EventType.EventTypeDatePicked,
        EventType.EventTypeAnimationStart,
        EventType.EventTypeAnimationEnd,
        EventType.EventTypeCallFunc,
        EventType.EventTypeSelected,
        EventType.EventTypeLinkClick,
        EventType.EventTypeKeyPressed,
        EventType.EventTypeVideoProgressChanged,
        EventType.EventTypeVideoLoaded,
        EventType.EventTypeVideoEnd
})
public @interface EventType {
    // Listed as valid, but EventCore has no case for it, so it reaches the default branch.
    String EventTypeUndefined = "";
    String EventTypeClick = "onClick";
    String EventTypeLongClick = "onLongClick";
    String EventTypeScrollStart = "onScrollStart";
    String EventTypeScrollEnd = "onScrollEnd";
    String EventTypeOnDone = "onDone";
    String EventTypeKeyPressed = "onKeyPressed";
    String EventTypeKeyboardClosed = "onKeyboardClosed";
    String EventTypeFocused = "onFocused";
    String EventTypeSwipe = "onSwipe";
    // The constant is named Check, but the string matched at runtime is onCheckChanged.
    String EventTypeCheck = "onCheckChanged";
    // Valid for the annotation, yet EventCore handles neither this nor onCallFunc, so both hit its
    // failure branch.
    String EventTypeBack = "onBack";
    String EventTypeListItemClick = "onListItemClick";
    String EventTypeTextChanged = "onTextChanged";
    String EventTypeDatePicked = "onDatePicked";
    String EventTypeAnimationStart = "onAnimationStart";
    String EventTypeAnimationEnd = "onAnimationEnd";
    String EventTypeCallFunc = "onCallFunc";
    String EventTypeSelected = "onSelected";
    String EventTypeLinkClick = "onLinkClick";
    String EventTypeVideoProgressChanged = "onVideoProgressChanged";
    String EventTypeVideoLoaded = "onVideoLoaded";
    String EventTypeVideoEnd = "onVideoEnd";
}
