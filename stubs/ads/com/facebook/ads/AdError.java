/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides AdError; the
 * stand-in only ever reports "No fill".
 */
package com.facebook.ads;

/**
 * Every instance reports only no fill.
 */
public class AdError {

    private final int code = 1001;
    private final String message = "No fill";

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
