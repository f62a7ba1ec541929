/*
 * Collects, as compile-time String constants, the type names of the UI commands and of the
 * reactions that respond to view events. The annotation has source retention, so it is not kept in
 * class files, and the constants are inlined wherever they are referenced.
 */
package com.allatra.libui.commands;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CommandType {
    String CommandTypeUndefined = "";
    /**
     * Command names for screens, snackbars, date and time pickers, text, the keyboard, the loader
     * and the drawer.
     */
    String CommandTypeShowScreen = "showScreen";
    String CommandTypeCloseScreen = "closeScreen";
    String CommandTypeSnackBar = "showSnackBar";
    String CommandTypeDatePicker = "pickDate";
    String CommandTypeTimePicker = "pickTime";
    String CommandTypeGetText = "getCurrentText";
    String CommandTypeShowKeyboard = "showKeyboard";
    String CommandTypeHideKeyboard = "hideKeyboard";
    String CommandTypeShowLoader = "showLoader";
    String CommandTypeHideLoader = "hideLoader";
    String CommandTypeCreateDrawer = "createDrawer";
    String CommandTypeOpenDrawer = "openDrawer";
    String CommandTypeCloseDrawer = "closeDrawer";
    String CommandTypeLockDrawer = "lockDrawer";
    String CommandTypeUnlockDrawer = "unlockDrawer";
    /**
     * Command names for editing the view tree and list contents, their actions, back handling and
     * stopping actions.
     */
    String CommandTypeAdd = "add";
    String CommandTypeAddToList = "addToList";
    String CommandTypeModify = "modify";
    String CommandTypeModifyInList = "modifyInList";
    String CommandTypeRemove = "remove";
    String CommandTypeRemoveFromList = "removeFromList";
    String CommandTypeClearChildren = "clearChildren";
    String CommandTypeAddActions = "addActions";
    String CommandTypeClearActionsInList = "clearActionsInList";
    String CommandTypeEnableBack = "enableBack";
    String CommandTypeDisableBack = "disableBack";
    String CommandTypeStopActions = "stopActions";
    String CommandTypeSetupBack = "setupBack";


    /**
     * Reaction names, kept as a separate group from the command names above.
     */
    String ReactionTypeSimple = "simple";
    String ReactionTypeNavigate = "navigate";
    String ReactionTypeExecuteCommand = "executeCommand";
    String ReactionTypeBack = "back";
    String ReactionTypeDateToJS = "dateToJS";
    String ReactionTypeDateToView = "dateToView";
    String ReactionTypeTimeToView = "timeToView";
    String ReactionTypePredicate = "predicate";
    String ReactionTypeDelegate = "delegate";
    String ReactionTypeSelectionToView = "selectionToView";
    String ReactionTypeSelectionToJS = "selectionToJS";
    String ReactionTypeClearText = "clearText";
    String ReactionTypeShowPassword = "showPassword";
    String ReactionTypeDebug = "debug";
}
