// Stand-in for the log2file part of the LogUtils library (com.apkfuns.log2file), written for this project.
// The app only hands this engine to LogUtils.getLog2FileConfig() and never turns log-to-file on,
// so the engine keeps its Context and nothing more.
package com.apkfuns.log2file;

import android.content.Context;

public class LogFileEngineFactory {

    private final Context context;

    public LogFileEngineFactory(Context context) {
        this.context = context;
    }
}
