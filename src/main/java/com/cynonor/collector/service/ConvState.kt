package com.cynonor.collector.service

/** State machine of the voice dialogue. */
enum class ConvState {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal values.
     */
    IDLE,
    WAKE_WAIT,
    CMD_WAIT,
    PROCESSING,
    SPEAKING,
    NOTES_WAIT,
    TIMER_WAIT
}
