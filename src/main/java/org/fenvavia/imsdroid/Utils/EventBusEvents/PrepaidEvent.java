/*
 * Carries one boolean flag, set once by the constructor and final.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class PrepaidEvent {
    public final boolean active;
    public PrepaidEvent(boolean p_active) {
        this.active = p_active;
    }
}
