/*
 * Pairs an event kind with a flag; MainActivity's switch follows SWITCH_ON values.
 */
package com.solvodex.nightlightmode.event

import com.solvodex.nightlightmode.data.Events

class ColorEvent(val type: Events.EventType, val value: Boolean)
