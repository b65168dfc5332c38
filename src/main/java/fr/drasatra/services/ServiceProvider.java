/*
 * Implemented by the application context, which NativeService casts to reach the ServiceManager.
 */
package fr.drasatra.services;

public interface ServiceProvider {
    ServiceManager provideServiceManager();
}
