/*
 * An empty marker type whose class alone is the message.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class UpdateVMEvent {}
