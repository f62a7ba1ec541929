package com.allatra.libui.actions.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a sprite sheet, in the order they are shown: {"frames":[{"frame":{x,y,w,h}},...]}.
 */
public class TextureFrameData {
    @SerializedName("frames")
    public List<Frame> frames = new ArrayList<>();
}
