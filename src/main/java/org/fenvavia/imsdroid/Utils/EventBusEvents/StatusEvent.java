/*
 * Holds a single boolean state that the constructor sets and nothing can change.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class StatusEvent {
    public final boolean active;

    public StatusEvent(boolean status_active) {
        this.active = status_active;
    }
}
