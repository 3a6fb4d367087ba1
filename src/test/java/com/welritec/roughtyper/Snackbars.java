package com.welritec.roughtyper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Material's SnackbarManager is a process-wide singleton that outlives Robolectric's per-test
 * reset: a Snackbar an earlier test left on screen never times out and queues every later one.
 * Tests that read a Snackbar start from a new manager.
 */
public final class Snackbars {
    public static void forgetEarlierTests() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Snackbars.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }
}
