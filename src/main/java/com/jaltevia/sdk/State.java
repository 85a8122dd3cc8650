/*
 * Eight constants; the current one appears in the log as state:NAME, which FlowTest waits for.
 */
package com.jaltevia.sdk;

// States of Flow's thread
enum State {
    INIT,
    LOAD_AD,
    READY_FOR_PLAY_AD,
    PLAYING,
    TEMPORARY_DO_NOTHING,
    LONG_DO_NOTHING,
    DEBUG_DO_NOTHING,
    SHUTDOWN
}
