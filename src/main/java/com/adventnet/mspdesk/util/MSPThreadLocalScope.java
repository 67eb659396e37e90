package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

/**
 * Runs a task under another thread context, then restores the one before.
 */
public class MSPThreadLocalScope {

    public interface Task {
        void run() throws Exception;
    }

    /** A copy of the thread's context, empty when it has none. */
    public static HashMap getCurrentMap() {
        HashMap current = MSPThreadLocal.get();
        return current == null ? new HashMap() : new HashMap(current);
    }

    public static void run(HashMap resources, Task task) throws Exception {
        HashMap previous = MSPThreadLocal.get();
        MSPThreadLocal.set(resources);
        try {
            task.run();
        } finally {
            MSPThreadLocal.set(previous);
        }
    }
}
