/*
 * Carries no data; a receiver can act only on its type.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class HideStatusEvent {}
