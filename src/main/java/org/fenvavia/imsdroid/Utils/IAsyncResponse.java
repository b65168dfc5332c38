/*
 * Callback with one no-argument notice that asynchronous work has finished.
 */
package org.fenvavia.imsdroid.Utils;

public interface IAsyncResponse {
    void processFinish();
}
