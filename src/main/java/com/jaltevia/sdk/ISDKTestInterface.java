/*
 * Implementers accept one ISDKTestEvents receiver through a single setter.
 */
package com.jaltevia.sdk;

/*
Lets SDK tests and debugging receive the SDK's log entries.
 */

public interface ISDKTestInterface {
    void setEventListener(ISDKTestEvents notify);
}
