/*
 * Gives greenrobot EventBus a prebuilt map from subscriber class to its event-handling methods,
 * filled once in a static block for three classes. EventBus asks getSubscriberInfo for each
 * registered class and, for these, uses the listed method names and event types instead of
 * scanning the class.
 */
package fr.drasatra.djanah;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.imsdroid.Screens.ScreenPreferencesFragmentV3;
import org.fenvavia.imsdroid.Screens.ScreenWidgets;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class; putIndex replaces any earlier entry for the same class.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag lets EventBus also check the subscriber's superclasses; each
        // SubscriberMethodInfo pairs a method name with its event type and keeps the default
        // thread mode, priority and stickiness.
        putIndex(new SimpleSubscriberInfo(ScreenPreferencesFragmentV3.SettingsFragment.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handleSetSkill", SetSkillEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ScreenWidgets.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("updateMessageEvent", UpdateVMEvent.class),
                new SubscriberMethodInfo("updateCallCenterAvailabilityEvent", UpdateStatusEvent.class),
                new SubscriberMethodInfo("hideCallCenterAvailabilityEvent", HideStatusEvent.class),
        }));

        // Names must match the methods declared on the subscriber exactly, so renaming one there
        // without updating this list breaks its lookup.
        putIndex(new SimpleSubscriberInfo(djanah.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handleVideoMail", VideoMailEvent.class),
                new SubscriberMethodInfo("handleStatus", StatusEvent.class),
                new SubscriberMethodInfo("handleCompetence", CompetenceEvent.class),
                new SubscriberMethodInfo("handleStoreCompetence", StoreCommunicationEvent.class),
                new SubscriberMethodInfo("handSetSkill", SetSkillEvent.class),
                new SubscriberMethodInfo("handlePrepaidEvent", PrepaidEvent.class),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Classes not listed yield null, leaving EventBus without indexed methods for them.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
