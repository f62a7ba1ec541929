package com.allatra.helper;

public class Mvo {

    public static boolean isEnabled = false;

    public static String toMVO(String s) {
        return s;
    }
}
