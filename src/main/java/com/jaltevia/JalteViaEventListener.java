/*
 * Callbacks a client implements to hear when an ad becomes available or unavailable, starts, ends
 * and whether it was watched to the end.
 */
package com.jaltevia;

public interface JalteViaEventListener {
    void onAdAvailable();
    void onAdUnavailable();

    void onAdStart();
    void onAdEnd();
    void onView(boolean completed);
}
