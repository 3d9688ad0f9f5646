/*
 * Each call returns a new FxThreadsAsynced, not a shared instance.
 */
package org.quarevik.gaardfx;

public class FxThreads {

    public static FxAsynced getInstance() {
        return new FxThreadsAsynced();
    }
}
