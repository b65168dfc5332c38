/*
 * Wraps one string, held in a public mutable field named Communication.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class StoreCommunicationEvent {
    public String Communication;

    public StoreCommunicationEvent(String communication) {
        this.Communication = communication;
    }
}
