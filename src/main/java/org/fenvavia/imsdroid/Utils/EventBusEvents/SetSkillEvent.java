/*
 * Carries one string in a public, non-final field that receivers may reassign.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

public class SetSkillEvent {
    public String setSkill;

    public SetSkillEvent(String setSkill) {
        this.setSkill = setSkill;
    }
}
