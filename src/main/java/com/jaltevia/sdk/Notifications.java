/*
 * Five constants name the kinds of event Flow reports; they carry no data.
 */
package com.jaltevia.sdk;

// Events that Flow passes to the game's JalteViaEventListener
enum Notifications {
    Ready,
    Before,
    After,
    Unavailable,
    View
}
