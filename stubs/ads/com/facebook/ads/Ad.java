/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides the Ad type passed
 * to listeners.
 */
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad.
 */
public interface Ad {
}
