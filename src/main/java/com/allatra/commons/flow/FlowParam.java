/*
 * Holds three string keys: intent data, request code and result code.
 */
package com.allatra.commons.flow;

public interface FlowParam {
    String INTENT_DATA = "intentData";
    String REQUEST_CODE = "requestCode";
    String RESULT_CODE = "resultCode";
}
