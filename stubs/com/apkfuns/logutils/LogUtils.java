// Stand-in for the LogUtils library (com.apkfuns.logutils), written for this project:
// only the members the app calls. Lines go to android.util.Log when allowed.
package com.apkfuns.logutils;

import android.util.Log;

import com.apkfuns.log2file.LogFileEngineFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogUtils {

    private static final LogConfig LOG_CONFIG = new LogConfig();
    private static final Log2FileConfig LOG2FILE_CONFIG = new Log2FileConfig();
    private static final Pattern FORMAT_TOKEN = Pattern.compile("%d\\{([^}]*)\\}|%t|%c(\\{-?\\d+\\})?");

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return LOG_CONFIG;
    }

    public static Log2FileConfig getLog2FileConfig() {
        return LOG2FILE_CONFIG;
    }

    public static void d(Object msg) {
        if (!LOG_CONFIG.allowLog) {
            return;
        }
        // Every object becomes its String.valueOf text in this stub, whereas the LogUtils library
        // lays out arrays, collections and maps in its own format.
        String text = String.valueOf(msg);
        if (LOG_CONFIG.showBorders) {
            text = "╔════════════════\n║ " + text.replace("\n", "\n║ ") + "\n╚════════════════";
        }
        Log.d(tag(), text);
    }

    // 标签: 前缀 + 按 formatTag 展开的时间(%d{…})、线程名(%t)、调用类名(%c)
    private static String tag() {
        String prefix = LOG_CONFIG.tagPrefix == null ? "LogUtils" : LOG_CONFIG.tagPrefix;
        if (LOG_CONFIG.formatTag == null) {
            return prefix;
        }
        Matcher m = FORMAT_TOKEN.matcher(LOG_CONFIG.formatTag);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group().startsWith("%d")) {
                value = new SimpleDateFormat(m.group(1), Locale.getDefault()).format(new Date());
            } else if (m.group().equals("%t")) {
                value = Thread.currentThread().getName();
            } else {
                value = callerClass();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return prefix + "-" + sb;
    }

    private static String callerClass() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(LogUtils.class.getName())) {
                String name = e.getClassName();
                return name.substring(name.lastIndexOf('.') + 1);
            }
        }
        return "";
    }

    public static final class LogConfig {
        boolean allowLog = true;
        String tagPrefix;
        boolean showBorders;
        String formatTag;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configFormatTag(String formatTag) {
            this.formatTag = formatTag;
            return this;
        }
    }

    public static final class Log2FileConfig {
        LogFileEngineFactory engine;

        public Log2FileConfig configLogFileEngine(LogFileEngineFactory engine) {
            // This stub only stores the engine and never writes log files; the library uses the
            // engine to write logs to file.
            this.engine = engine;
            return this;
        }
    }
}
