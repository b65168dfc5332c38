/*
 * Has no fields or methods; only its type carries meaning.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class UpdateStatusEvent {
}
