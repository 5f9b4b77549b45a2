/*
 * States of a progression event, in declaration order: Opened, Closing, Closed.
 */
package com.eltenix.core.data.metrics.aggregated.progressionevent;

public enum EventState {
    Opened, Closing, Closed
}
