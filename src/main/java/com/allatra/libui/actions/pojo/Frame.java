/*
 * Frame is a Gson-mapped holder for one rectangle under the "frame" key. getViewPort converts it
 * to a ViewPort for drawing one sprite-sheet cell.
 */
package com.allatra.libui.actions.pojo;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.views.view.ViewPort;

public class Frame {
    @SerializedName("frame")
    public FrameViewPort frameViewPort;

    /**
     * Used when Gson builds the object; frameViewPort stays null unless the JSON has "frame".
     */
    public Frame() {
    }

    public Frame(float x, float y, float w, float h) {
        frameViewPort = new FrameViewPort();
        frameViewPort.x = x;
        frameViewPort.y = y;
        frameViewPort.w = w;
        frameViewPort.h = h;
    }

    public ViewPort getViewPort() {
        // Requires frameViewPort to be set. It builds a new ViewPort on every call.
        return new ViewPort(frameViewPort.x, frameViewPort.y, frameViewPort.w, frameViewPort.h);
    }
}
