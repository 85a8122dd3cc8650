/*
 * Receives SDK log entries, with layer constants separating public, internal and HTTP output.
 */
package com.jaltevia.sdk;

/*
Receives SDK log entries, for SDK tests and debugging.
 */

public interface ISDKTestEvents {
    int LOG_ENTRY_PUBLIC=1;
    int LOG_ENTRY_INTERNAL=2;
    int LOG_ENTRY_HTTP=4;

    void logSDKPublic(String msg);
    void logSDKInternalVerbose(int layer, String msg);
}
