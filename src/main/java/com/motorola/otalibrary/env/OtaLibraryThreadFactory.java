/*
 * A thread factory that names each thread from a base name plus a running counter, and applies a
 * fixed priority from inside the new thread when it starts. The two-argument constructor sets the
 * priority explicitly, and the one-argument constructor defaults to background priority.
 */
package com.motorola.otalibrary.env;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Otalibrary ThreadFactory which is used by all threads in the Ota Library
 *
 */
public class OtaLibraryThreadFactory implements ThreadFactory {

    private final int mPriority;

    private final String mName;

    /**
     * Each call to newThread takes the next suffix: for base name X the threads are X-0, X-1, X-2.
     */
    private int mCounter = 0;

    public OtaLibraryThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public OtaLibraryThreadFactory(String name) {
        this(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public Thread newThread(Runnable r) {
        return new OtaLibraryThread(r, mName + "-" + (mCounter++),
                mPriority);
    }

    public static final class OtaLibraryThread extends Thread {
        private final int mPriority;

        OtaLibraryThread(Runnable r, String name, int priority) {
            super(r, name);
            mPriority = priority;
        }

        @Override
        public void run() {
            // Process.setThreadPriority(int) changes the calling thread, so it must run here on
            // the new thread, before its task.
            Process.setThreadPriority(mPriority);
            super.run();
        }
    }
}
