/*
 * Provides one eagerly created shared instance and a public static foreground flag, which changes
 * only when other code assigns it.
 */
package fr.drasatra.pushnotification;

import androidx.lifecycle.LifecycleObserver;

/*
Lifecycle observer holding whether the app is in foreground.
 */
public class DjanahLifecycleObserver implements LifecycleObserver {

    static final DjanahLifecycleObserver ourInstance = new DjanahLifecycleObserver();

    public static DjanahLifecycleObserver getInstance() {
        return ourInstance;
    }

    /**
     * Starts false; the class defines no callbacks that set it.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;

    private DjanahLifecycleObserver() {
    }

}
