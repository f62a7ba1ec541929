/*
 * Static helpers that turn Android graphics, view and collection values into short strings for log
 * output. Each method is independent and keeps no state. Flag and enum values become names through
 * bit tests or switch tables, and unmatched values get a fallback text. The collection formatters
 * all build "{a, b}" text by writing every element followed by ", " and then calling
 * closeCollection, which trims the last separator and adds the closing brace.
 */
package com.allatra.commons.utils;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static methods and no fields, so every method can be called from any thread without setup.
 */
public class LogUtils {
    // region Graphic

    public static String paintFlagsToReadable(int currentFlags) {
        // Each flag whose bits are fully set in currentFlags is written followed by "|", so a
        // non-empty result always ends with a trailing "|".
        StringBuilder stringBuilder = new StringBuilder();

        // ANTI_ALIAS_FLAG
        if ((currentFlags | Paint.ANTI_ALIAS_FLAG) == currentFlags) {
            stringBuilder.append("ANTI_ALIAS_FLAG");
            stringBuilder.append("|");
        }

        // DEV_KERN_TEXT_FLAG
        if ((currentFlags | Paint.DEV_KERN_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("DEV_KERN_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // DITHER_FLAG
        if ((currentFlags | Paint.DITHER_FLAG) == currentFlags) {
            stringBuilder.append("DITHER_FLAG");
            stringBuilder.append("|");
        }

        // EMBEDDED_BITMAP_TEXT_FLAG
        if ((currentFlags | Paint.EMBEDDED_BITMAP_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("EMBEDDED_BITMAP_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // FAKE_BOLD_TEXT_FLAG
        if ((currentFlags | Paint.FAKE_BOLD_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("FAKE_BOLD_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // FILTER_BITMAP_FLAG
        if ((currentFlags | Paint.FILTER_BITMAP_FLAG) == currentFlags) {
            stringBuilder.append("FILTER_BITMAP_FLAG");
            stringBuilder.append("|");
        }

        // HINTING_OFF
        // HINTING_ON
        if ((currentFlags | Paint.ANTI_ALIAS_FLAG) == currentFlags) {
            stringBuilder.append("HINTING_ON");
            stringBuilder.append("|");
        } else {
            stringBuilder.append("HINTING_OFF");
            stringBuilder.append("|");
        }

        // LINEAR_TEXT_FLAG
        if ((currentFlags | Paint.LINEAR_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("LINEAR_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // STRIKE_THRU_TEXT_FLAG
        if ((currentFlags | Paint.STRIKE_THRU_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("STRIKE_THRU_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // SUBPIXEL_TEXT_FLAG
        if ((currentFlags | Paint.SUBPIXEL_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("SUBPIXEL_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // UNDERLINE_TEXT_FLAG
        if ((currentFlags | Paint.UNDERLINE_TEXT_FLAG) == currentFlags) {
            stringBuilder.append("UNDERLINE_TEXT_FLAG");
            stringBuilder.append("|");
        }

        // No trailing "|" is removed, so callers see strings such as
        // "ANTI_ALIAS_FLAG|DITHER_FLAG|HINTING_ON|".
        return stringBuilder.toString();
    }

    /**
     * Prints only the scale, translation and skew entries and leaves out the perspective row. An
     * identity matrix gives "scl[1.0 1.0] tr[0.0 0.0] skw[0.0 0.0] " with a trailing space.
     */
    public static String matrixToReadable(Matrix matrix) {
        // Matrix.getValues writes all nine entries, so the array must hold at least nine floats.
        // The Matrix index constants then select the wanted entries.
        float[] values = new float[9];
        matrix.getValues(values);

        return String.format("scl[%s %s] tr[%s %s] skw[%s %s] ",
                values[Matrix.MSCALE_X],
                values[Matrix.MSCALE_Y],
                values[Matrix.MTRANS_X],
                values[Matrix.MTRANS_Y],
                values[Matrix.MSKEW_X],
                values[Matrix.MSKEW_Y]);
    }

    /**
     * Fixed lookup for command codes 1 through 7. Each label starts with its own number, so log
     * lines stay readable even where two codes share a name.
     */
    public static String commandBatchCommandToReadable(int command){
        switch (command) {
            case 1: return "1: Save";
            case 2: return "2: Restore";
            case 3: return "3: Draw Path";
            case 4: return "4: Concat";
            case 5: return "5: Save";
            case 6: return "6: Save Alpha";
            case 7: return "7: clip";
        }

        // Any other code, including 0 and negatives, falls through to this text with the raw
        // number appended.
        return "Unknown " + command;
    }

    // endregion

    // region Common

    public static String toPercent(float percent){
        // The fraction is scaled by 100 and printed with two decimals. The doubled percent sign
        // becomes a literal "%", so 0.256f gives "25.60%". String.format uses the default locale,
        // so the decimal separator may be a comma.
        return String.format("%.02f%%", percent * 100);
    }

    public static String getReadableHex(Object object) {
        // Shows the object's hash code in lowercase hex with no padding. A null argument throws
        // NullPointerException because hashCode is called on it.
        return Integer.toHexString(object.hashCode());
    }

    // endregion

    // region Array

    public static String floatArrayToReadable(float[] array) {
        // Output is the array's hash code in hex followed by its elements in square brackets. For
        // example, {1f, 2.5f} gives "<hex>[1.0, 2.5]", and an empty array gives "<hex>[]".
        StringBuilder stringBuilder = new StringBuilder();

        // A null array is reported as "[null]" with no hash prefix, since there is no object to
        // hash.
        if (array == null) {
            stringBuilder.append("[").append("null").append("]");
            return stringBuilder.toString();
        }

        // Arrays do not override hashCode, so this is an identity hash. It tells different array
        // instances apart in logs even when their contents match.
        stringBuilder.append(Integer.toHexString(array.hashCode()));
        stringBuilder.append("[");
        for (int i = 0; i < array.length; i++) {
            stringBuilder.append(array[i]);
            // The separator is written only between elements, so no trailing comma needs trimming
            // here, unlike the brace-style formatters that use closeCollection.
            if (i < array.length - 1) {
                stringBuilder.append(", ");
            }
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    /**
     * Same layout and null handling as floatArrayToReadable, applied to short values.
     */
    public static String shortArrayToReadable(short[] array) {
        StringBuilder stringBuilder = new StringBuilder();

        if (array == null) {
            stringBuilder.append("[").append("null").append("]");
            return stringBuilder.toString();
        }

        stringBuilder.append(Integer.toHexString(array.hashCode()));
        stringBuilder.append("[");
        for (int i = 0; i < array.length; i++) {
            stringBuilder.append(array[i]);
            if (i < array.length - 1) {
                stringBuilder.append(", ");
            }
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    /**
     * Only the mode bits of the measure spec are decoded and the size part is ignored, so specs
     * that differ only in size give the same name.
     */
    public static String measureSpecModeToReadable(int measureSpec) {
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
            case View.MeasureSpec.AT_MOST:
                return "AT_MOST";
            case View.MeasureSpec.EXACTLY:
                return "EXACTLY";
            default:
                return "UNKNOWN";
        }

    }

    // endregion

    // region View

    public static String drawableStatesToReadable(int[] states) {
        // Each state is followed by ", " and closeCollection later removes the last separator. Two
        // states, pressed and enabled, give "{pressed, enabled}", and an empty array gives "{}".
        StringBuilder builder = new StringBuilder();

        builder.append("{");

        // Iterates the array in its given order, so the output keeps the order in which the
        // drawable reported its states.
        for (int state : states) {
            builder.append(drawableStateToReadable(state));
            builder.append(", ");
        }

        closeCollection(builder);

        return builder.toString();
    }

    /**
     * Maps framework state attribute ids to short names. A value not in the table, such as a
     * negated id, falls to the default and is printed as its plain decimal number.
     */
    public static String drawableStateToReadable(int state) {
        switch (state) {
            case android.R.attr.state_focused:
                return "focused";
            case android.R.attr.state_window_focused:
                return "window_focused";
            case android.R.attr.state_enabled:
                return "enabled";
            case android.R.attr.state_checkable:
                return "checkable";
            case android.R.attr.state_checked:
                return "checked";
            case android.R.attr.state_selected:
                return "selected";
            case android.R.attr.state_active:
                return "active";
            case android.R.attr.state_single:
                return "single";
            case android.R.attr.state_first:
                return "first";
            case android.R.attr.state_middle:
                return "middle";
            case android.R.attr.state_last:
                return "last";
            case android.R.attr.state_pressed:
                return "pressed";
            case android.R.attr.state_expanded:
                return "expanded";
            case android.R.attr.state_empty:
                return "empty";
            case android.R.attr.state_above_anchor:
                return "above_anchor";
            case android.R.attr.state_long_pressable:
                return "long_pressable";
            case android.R.attr.state_activated:
                return "activated";
            case android.R.attr.state_accelerated:
                return "accelerated";
            case android.R.attr.state_multiline:
                return "multiline";
            case android.R.attr.state_hovered:
                return "hovered";
            case android.R.attr.state_drag_can_accept:
                return "drag_can_accept";
            case android.R.attr.state_drag_hovered:
                return "drag_hovered";
            default:
                return String.valueOf(state);
        }
    }

    // endregion

    // region Common

    public static String nanosToReadable(long nanos) {
        // Dividing by one million turns nanoseconds into milliseconds printed with two decimals,
        // so 1,500,000 gives "1.50". The division is done in float, so very large values lose
        // precision.
        return String.format("%.02f", nanos / (1000f * 1000f));
    }

    public static String attrsToReadable(AttributeSet attrs) {
        // Writes each attribute as "name: value, " by index, and closeCollection trims the last
        // separator. An attribute set with no entries yields "{}".
        StringBuilder builder = new StringBuilder();

        builder.append("{");

        // getAttributeCount is called again on every loop pass, and names and values are read by
        // the same index so each pair stays matched.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            builder.append(attrs.getAttributeName(i));
            builder.append(": ");
            builder.append(attrs.getAttributeValue(i));
            builder.append(", ");
        }

        closeCollection(builder);

        return builder.toString();
    }

    /**
     * A null set is reported as "Set{null}". Otherwise the elements are copied into a list in the
     * set's iteration order and formatted by listToReadable.
     */
    public static String setToReadable(Set set) {
        if (set == null) {
            return "Set{null}";
        }
        return listToReadable(new ArrayList(set));
    }

    /**
     * A null map is reported as "Map{null}". Otherwise every entry is written as "key: value, "
     * and the last separator is trimmed at the end.
     */
    public static String mapToReadable(Map map) {
        if (map == null) {
            return "Map{null}";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("{");
        for (Object objectEntry : map.entrySet()) {
            // The raw Map type makes entrySet return plain Objects, so each one is cast back to
            // Map.Entry before its key and value are read.
            Map.Entry entry = (Map.Entry) objectEntry;

            builder.append(entry.getKey());
            builder.append(": ");
            // List values are expanded with listToReadable so their elements appear in braces. All
            // other values, including null and other collection types, go through
            // StringBuilder.append(Object) and print via their own toString or as "null".
            if (entry.getValue() instanceof List) {
                builder.append(listToReadable((List) entry.getValue()));
            } else {
                builder.append(entry.getValue());
            }
            builder.append(", ");
        }

        closeCollection(builder);

        return builder.toString();
    }

    public static String listToReadable(List list) {
        // The opening brace is written before the null check so that a null list still produces a
        // balanced "{null}".
        StringBuilder builder = new StringBuilder();

        builder.append("{");

        if (list == null) {
            builder.append("null").append("}");
            return builder.toString();
        }

        for (Object object : list) {
            // Each element is followed by ", ", so a list of "a" and "b" becomes "{a, b, " before
            // closeCollection trims it to "{a, b}".
            builder.append(object.toString()).append(", ");
        }

        closeCollection(builder);

        return builder.toString();
    }

    public static String arrayToReadable(Object[] array) {
        // Arrays.asList wraps the array as a fixed-size list view, and the formatting is left to
        // listToReadable.
        return listToReadable(Arrays.asList(array));
    }

    /**
     * Finishes every brace-style formatter. Callers must have written "{" first and a ", " after
     * each element, because this method deletes the comma and the one character after it, then
     * appends "}".
     */
    private static void closeCollection(StringBuilder builder) {
        // The search covers the whole builder, not only the element part. For an empty collection
        // the builder holds just "{", no comma is found, and the result is "{}".
        int lastDelimiterIndex = builder.lastIndexOf(",");
        // A positive index means at least one element was written, since index 0 is always the
        // opening brace.
        if (lastDelimiterIndex > 0) {
            //remove last comma
            builder.delete(lastDelimiterIndex, lastDelimiterIndex + 2);
        }

        builder.append("}");
    }

    // region Replacements

    public static String javaBridgeToReadable(int javaFunctionValue) {
        // Fixed lookup from numeric bridge codes to their names. The codes are grouped by
        // thousands, and the gaps inside groups, such as 1008 or 8008, have no name.
        switch (javaFunctionValue) {
            case 1000: return "CREATE_VIDEO";
            case 1001: return "LOAD_VIDEO";
            case 1002: return "PLAY_VIDEO";
            case 1003: return "PAUSE_VIDEO";
            case 1004: return "STOP_VIDEO";
            case 1005: return "HIDE_PLAYER";
            case 1006: return "UNHIDE_PLAYER";
            case 1007: return "RELEASE_VIDEO";
            case 1009: return "PROGRESS_VIDEO_CALLBACK";
            case 1010: return "PLAY_SEEK";
            case 1011: return "SET_VOLUME";
            case 1101: return "SNS_SHARE";
            case 1102: return "SNS_CAN_SHARE";
            case 1103: return "SNS_SHARE_CALLBACK";
            case 1104: return "SNS_CAN_LOGIN";
            case 1105: return "SNS_AUTH";
            case 1106: return "SNS_AUTH_CALLBACK";
            case 1200: return "DATABASE_UPDATE_OR_INSERT";
            case 1201: return "DATABASE_UPDATE_OR_INSERT_CALLBACK";
            case 1202: return "DATABASE_SELECT_SQL";
            case 1203: return "DATABASE_SELECT_SQL_CALLBACK";
            case 2000: return "CREATE_AUDIO";
            case 2001: return "LOAD_AUDIO";
            case 2002: return "PLAY_AUDIO";
            case 2003: return "PAUSE_AUDIO";
            case 2004: return "STOP_AUDIO";
            case 2005: return "RELEASE_AUDIO";
            case 2006: return "PROGRESS_AUDIO_CALLBACK";
            case 3001: return "NETWORK_GET_JSON_CALLBACK";
            case 3002: return "NETWORK_GET_FILE_CALLBACK";
            case 3003: return "NETWORK_SEND_JSON_CALLBACK";
            case 3004: return "NETWORK_GET_IMAGE_CALLBACK";
            case 3005: return "NETWORK_GET_STRING_CALLBACK";
            case 3006: return "NETWORK_IS_CONNECTED_CALLBACK";
            case 3007: return "NETWORK_ERROR_CALLBACK";
            case 3008: return "NETWORK_SEND_MULTIPART_DATA_CALLBACK";
            case 3009: return "NETWORK_CLEAR_CACHE_CALLBACK";
            case 4000: return "DRAWING_CREATE_API";
            case 4001: return "DRAWING_DRAW_VIEW";
            case 4002: return "DRAWING_DRAW_VIEWS";
            case 4003: return "DRAWING_REMOVE_VIEW";
            case 4004: return "DRAWING_REMOVE_VIEWS";
            case 4005: return "DRAWING_CALLBACK";
            case 4021: return "DRAWING_CLICK_HANDLED";
            case 4022: return "DRAWING_DESTROY";
            case 4023: return "DRAWING_CREATE_LAYOUT2";
            case 4024: return "DRAWING_UPDATE_LISTVIEW_DATA";
            case 5001: return "LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK";
            case 5002: return "LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK";
            case 5003: return "LOCALIZATION_GET_USER_LANGUAGE_CALLBACK";
            case 6001: return "DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK";
            case 6002: return "DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK";
            case 6003: return "DEVICE_SET_ON_RESUME_LISTENER_CALLBACK";
            case 6004: return "DEVICE_IS_LANDSCAPE_CALLBACK";
            case 6005: return "DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK";
            case 6006: return "DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK";
            case 6007: return "DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK";
            case 6008: return "DEVICE_BROWSER_PAGE_LOADED_CALLBACK";
            case 6009: return "DEVICE_BROWSER_PAGE_FAILED_CALLBACK";
            case 6010: return "DEVICE_GET_DEVICE_INFO_CALLBACK";
            case 6011: return "DEVICE_GET_SCREENSHOT_CALLBACK";
            case 6012: return "DEVICE_ON_BACK_LISTENER_CALLBACK";
            case 6013: return "DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK";
            case 6014: return "DEVICE_GET_DEVICE_ID_CALLBACK";
            case 6015: return "DEVICE_LAUNCH_URI_CALLBACK";
            case 6016: return "DEVICE_CHANGE_APP_SPID_CALLBACK";
            case 7001: return "PAYMENT_PURCHASE_CALLBACK";
            case 7002: return "PAYMENT_INFO_CALLBACK";
            case 8001: return "NETWORK_GET_JSON";
            case 8002: return "NETWORK_GET_FILE";
            case 8003: return "NETWORK_SEND_JSON";
            case 8004: return "NETWORK_GET_IMAGE";
            case 8005: return "NETWORK_GET_STRING";
            case 8006: return "NETWORK_IS_CONNECTED";
            case 8007: return "NETWORK_SEND_MULTIPART_DATA";
            case 8009: return "NETWORK_CLEAR_CACHE";
            case 9001: return "DEVICE_DISPLAY_SPINNER";
            case 9002: return "DEVICE_HIDE_SPINNER";
            case 9003: return "DEVICE_DISPLAY_MESSAGE_BOX";
            case 9004: return "DEVICE_DISPLAY_CONFIRMATION_BOX";
            case 9005: return "DEVICE_EXIT_APP";
            case 9006: return "DEVICE_FORCE_SCREEN_REFRESH";
            case 9007: return "DEVICE_SHOW_SOFT_KEYBOARD";
            case 9010: return "DEVICE_GET_LOG_FILE";
            case 9011: return "DEVICE_GET_SCREENSHOT";
            case 9012: return "DEVICE_GET_GUID";
            case 9013: return "DEVICE_CLEAR_COOKIE";
            case 10002: return "LESSON_RUN_URL";
            case 11001: return "RELEASE_QASAR_SOCKET";
            case 12001: return "DEVICE_RUN_APPLICATION";
            case 12002: return "DEVICE_SEND_LOG";
            case 12003: return "DEVICE_SEND_DATABASE";
            case 13001: return "REPORT_WEB_VIEW_LOADING_PROGRESS";
            case 13002: return "REPORT_WEB_VIEW_FINISH_LOADING";
            case 13003: return "REPORT_WEB_VIEW_ERROR";
            case 13004: return "REPORT_WEB_VIEW_RECONNECTED";
            case 15001: return "IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE";
            case 15002: return "IMAGE_PICKER_PICK_IMAGE";
            case 15003: return "IMAGE_PICKER_PICK_IMAGE_CALLBACK";
            case 15004: return "IMAGE_PICKER_TAKE_PICTURE";
            case 15005: return "IMAGE_PICKER_TAKE_PICTURE_CALLBACK";
            case 15006: return "IMAGE_PICKER_CLIP_IMAGE";
            case 15007: return "IMAGE_PICKER_CLIP_IMAGE_CALLBACK";
            case 15008: return "IMAGE_PICKER_GET_BASE64_DATA";
            case 15009: return "IMAGE_PICKER_GET_BASE64_DATA_CALLBACK";
            case 16001: return "NOTIFICATION_ARRIVE_CALLBACK";
            case 16002: return "NOTIFICATION_OPEN_CALLBACK";
            case 16003: return "NOTIFICATION_ID_RECEIVE_CALLBACK";
            case 17001: return "ALARM_GET_ALL_CALLBACK";
            case 17002: return "ALARM_CREATION_FINISHED_CALLBACK";
            case 17003: return "ALARM_REMOVE_FINISHED_CALLBACK";
            case 17004: return "ALARM_REMOVE_ALL_FINISHED_CALLBACK";
            case 18001: return "RUN_ACTION_ON_TARGET";
            case 18002: return "REMOVE_ALL_ACTION_FROM_MANAGER";
            case 18003: return "ASSOCIATE_MANAGER_WITH_VIEW";
            case 18004: return "SET_SPEED_BY_ACTION_ID";
            case 18005: return "REMOVE_ACTION_FROM_TARGET";
            case 19001: return "RENDER_VIEW";
            case 19002: return "RENDER_VIEWS";
            case 19003: return "SEND_MESSAGE";
            case 19004: return "REMOVE_VIEWS";
            case 20000: return "VOIP_CALLBACK";
            case 20001: return "VOIP_INITIALIZE";
            case 20002: return "VOIP_AUTHORIZE";
            case 20003: return "VOIP_IS_AUTHORIZED";
            case 20004: return "VOIP_DEAUTHORIZE";
            case 20005: return "VOIP_GET_NEXT_AVAILABLE_TIMES";
            case 20006: return "VOIP_CREATE_SESSION_REQUEST";
            case 20007: return "VOIP_CANCEL_SESSION_REQUEST";
            case 20008: return "VOIP_GET_SESSION_REQUEST";
            case 20009: return "VOIP_START_SESSION";
            case 20010: return "VOIP_IS_STARTING_SESSION";
            case 20011: return "VOIP_SEND_SESSION_FEEDBACK";
            case 20012: return "VOIP_START_AV_TEST";
            case 20100: return "VOIP_TERMINATE";
            case 21001: return "COCOS_START_ACTIVITY";
            case 21002: return "COCOS_CALLBACK";
            case 22001: return "REQUEST_PERMISSIONS";
            case 22002: return "REQUEST_PERMISSIONS_CALLBACK";
            case 22003: return "SHOW_APPLICATION_SETTINGS";
            case 22004: return "TRACK_EVENT";
        }

        // Any code missing from the table, including the gaps, returns this lowercase text without
        // the number, so different unknown codes look the same in logs.
        return "unknown";
    }

    // endregion

    // Values of the Canvas save flags
    public static String saveLayerToReadable(int saveFlags) {
        // Matches whole values only, not single bits. A combined value such as 3 (1 and 2
        // together) returns "UNKNOWN", while 31, the sum of all five listed values, has its own
        // name.
        switch (saveFlags) {
            case 2:
                return "CLIP_SAVE_FLAG";
            case 16:
                return "CLIP_TO_LAYER_SAVE_FLAG";
            case 8:
                return "FULL_COLOR_LAYER_SAVE_FLAG";
            case 4:
                return "HAS_ALPHA_LAYER_SAVE_FLAG";
            case 1:
                return "MATRIX_SAVE_FLAG";
            case 31:
                return "ALL_SAVE_FLAG";
            default:
                return "UNKNOWN";

        }
    }

    public static String scrollStateToReadable(int state) {
        // Maps the three scroll state values 0, 1 and 2. Any other number returns "UNKNOWN".
        switch (state) {
            case 0:
                return "SCROLL_STATE_IDLE";

            case 1:
                return "SCROLL_STATE_DRAGGING";

            case 2:
                return "SCROLL_STATE_SETTLING";

            default:
                return "UNKNOWN";
        }
    }

    public static String visibilityToReadable(int visibility) {
        // Uses the View visibility constants directly. A value that matches none of the three
        // returns "UNKNOWN" rather than throwing.
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE";
            case View.INVISIBLE:
                return "INVISIBLE";
            case View.GONE:
                return "GONE";
            default:
                return "UNKNOWN";
        }
    }
}
