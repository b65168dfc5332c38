/*
 * Carries one string, assigned by the constructor to a public mutable field.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class UserSkillReceivedEvent {
    public String competence;

    public UserSkillReceivedEvent(String comp) {
        competence = comp;
    }
}
