/*
 * Carries one boolean flag, fixed at construction in a final field.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class CompetenceEvent {
    public final boolean active;
    public CompetenceEvent(boolean comp_active) {
        this.active = comp_active;
    }
}
