/*
 * Holds one layout length as a number plus a unit string ("px", "dp", "sp", "%", "auto" or
 * "byAspect") and converts it to pixels. A value is built either from code or from a raw string
 * such as "50dp", which the String constructor parses. getSizeInPixel then resolves a percentage
 * against a length the caller passes in, and resolves dp and sp through the display metrics.
 * Equality and hashing use both the number and the unit, so 50dp and 50px are different values.
 */
package com.allatra.libui.views.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.allatra.commons.utils.assertions.Assertions;

import java.util.Objects;

public class DimensionUnit implements Cloneable {
    public Float size;
    public String type = "";

    public DimensionUnit(Integer integer, String type) {
        this.size = integer * 1f;
        this.type = type;
    }

    /**
     * A bare number is a percentage, so new DimensionUnit(50f) means 50% of the reference length.
     */
    public DimensionUnit(Float size)
    {
        this.size = size;
        this.type = "%";
    }

    public DimensionUnit(String rawData) {

        // The first entry of DimensionType.all that occurs anywhere in the string becomes the
        // unit, so the order of that list decides overlapping matches; for example "12dp" gives
        // type "dp" and size 12.
        for (String unitType : DimensionType.all) {
            if (rawData.contains(unitType)) {
                type = unitType;
                break;
            }
        }

        // byAspect and auto carry no number. auto stores WRAP_CONTENT as a float, so
        // getSizeInPixel passes it through unchanged.
        switch (type) {
            case "byAspect":
                size = 0f;
                break;
            case "auto":
                size = ViewGroup.LayoutParams.WRAP_CONTENT*1f;
                break;
            default:
                size = Float.valueOf(rawData.replace(type, ""));
                break;
        }

        // When no unit matched, the whole string is read as a number and treated as a percentage;
        // for example "30" becomes 30%.
        if (type.equals("")) {
            type = "%";
            size = Float.valueOf(rawData);
        }
    }

    public DimensionUnit(DimensionUnit dimensionUnit) {
        this.size = dimensionUnit.size;
        this.type = dimensionUnit.type;
    }

    public DimensionUnit(Float size, String type) {
        this.size = size;
        this.type = type;
    }

    /**
     * Maps the unit to a TypedValue complex unit. auto and byAspect already hold pixel values, so
     * they report pixels.
     */
    public int getComplexUnitType() {
        switch (type) {
            case "auto":
                return TypedValue.COMPLEX_UNIT_PX;
            case "%":
                Assertions.fail("Android has no complex unit percent!");
            case "px":
                return TypedValue.COMPLEX_UNIT_PX;
            case "dp":
                return TypedValue.COMPLEX_UNIT_DIP;
            case "sp":
                return TypedValue.COMPLEX_UNIT_SP;
            case "byAspect":
                return TypedValue.COMPLEX_UNIT_PX;
        }
        Assertions.fail("Unknown dimension type %s!", type);
        return 0;
    }

    /**
     * measureOfPercent is read only for "%" units. dp and sp are scaled by the display density
     * taken from the context's resources.
     */
    public float getSizeInPixel(Context context, float measureOfPercent) {
        switch (type) {
            case "auto":
                return size;
            case "byAspect":
                return size;
            case "%":
                // Example: 25% with measureOfPercent 400 gives 25 * 400 / 100 = 100 pixels.
                return size * measureOfPercent / 100f;
            case "px":
                return size;
            case "dp":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
            case "sp":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
        }
        Assertions.fail("Unknown dimension type %s!", type);
        return -1;
    }

    /**
     * Clones without the checked exception; a failure is reported through Assertions.fail instead.
     */
    public DimensionUnit quietClone() {
        try {
            return this.clone();
        } catch (CloneNotSupportedException e) {
            Assertions.fail("%s", e.getMessage());
            return null;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, size);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DimensionUnit) {

            DimensionUnit target = (DimensionUnit) obj;

            return Objects.equals(this.size, target.size)
                    && Objects.equals(this.type, target.type);
        } else return false;
    }

    @Override
    public String toString() {
        return String.format("%s%s", size, type);
    }

    /**
     * Field-by-field copy. Float and String are immutable, so sharing their references between the
     * clone and the original is enough.
     */
    @Override
    protected DimensionUnit clone() throws CloneNotSupportedException {
        DimensionUnit clone = (DimensionUnit) super.clone();
        clone.size = this.size;
        clone.type = this.type;
        return clone;
    }
}
