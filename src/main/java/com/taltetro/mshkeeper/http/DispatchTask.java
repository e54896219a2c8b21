/*
 * A no-argument unit of work that GCD runs on a new thread or the main thread.
 */
package com.taltetro.mshkeeper.http;

public interface DispatchTask {
    public abstract void execute();
}
