package com.allatra.commons.jsengine;

/**
 * Runs a JavaScript command, e.g. "javascript:fn(1)".
 */
public interface JavaScriptEngine {
    void callJS(String javaScriptCommand);
}
