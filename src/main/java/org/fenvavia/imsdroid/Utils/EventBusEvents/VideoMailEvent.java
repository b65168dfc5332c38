/*
 * Carries one immutable boolean flag passed in through the constructor.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class VideoMailEvent {
    public final boolean active;

    public VideoMailEvent(boolean vm_active) {
        this.active = vm_active;
    }
}
