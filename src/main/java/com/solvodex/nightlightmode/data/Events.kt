/*
 * Holds the kinds of event a ColorEvent can carry; SWITCH_ON is the only one.
 */
package com.solvodex.nightlightmode.data

class Events {

    enum class EventType {
        SWITCH_ON
    }
}
