package com.allatra.libui.views.view;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Units of a DimensionUnit.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface DimensionType {
    String DimensionTypeByAspect = "byAspect";
    String DimensionTypeAuto = "auto";
    String DimensionTypePx = "px";
    String DimensionTypeDp = "dp";
    String DimensionTypeSp = "sp";
    String DimensionTypePercent = "%";

    /**
     * The parser takes the first unit found in a string, so a unit that contains another comes
     * first ("byAspect" contains "sp"), and "%" last.
     */
    String[] all = {DimensionTypeByAspect, DimensionTypeAuto, DimensionTypePx, DimensionTypeDp,
            DimensionTypeSp, DimensionTypePercent};
}
