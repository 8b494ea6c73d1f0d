/*
 * Buffers log messages for one tag and writes them to the Android log as a single entry. The
 * constructor sets a minimum level from stored preferences. d, i, w and e append only when that
 * level allows and return the same instance for chaining, and writeLog flushes the buffer and
 * empties it.
 */
package com.oblazo.android.commons.utils;

import android.content.Context;

import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.models.LogLevel;

public class Log {
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    /**
     * Pending text; messages are joined with no separator until writeLog emits and clears it.
     */
    private String log = "";
    /**
     * Minimum level that is recorded; a call passes when this is at or below its own level, so
     * WARNING (3) keeps w and e and drops d and i.
     */
    private int level = DEBUG;
    private String tag;

    public Log(String tag) {
        this(tag, null);
    }

    public Log(String tag, Context context) {
        this.tag = tag;
        LogLevel logLevel = CorePreferenceUtils.getLogLevel(context);
        int intLevel = DEBUG;
        if (logLevel != null) {
            intLevel = logLevel.getLevel();
        }
        // The tag must be non-null, since its length is read; a 30-character tag keeps only its
        // first 23.
        if (this.tag.length() > 23) {
            this.tag = this.tag.substring(0, 23);
        }
        if (intLevel >= DEBUG && intLevel <= ERROR) {
            level = intLevel;
        }
        // Stored values outside 1..4 leave DEBUG in place; with a context, a stored INFO (2) is
        // raised to WARNING (3), so i() is dropped.
        if (context != null
                && intLevel >= INFO && intLevel < WARNING) {
            level = WARNING;
        }
    }

    /**
     * Maps 2, 3 and 4 to their LogLevel; any other value, such as 0 or 7, yields DEBUG.
     */
    public static LogLevel getLogLevel(int logLevel) {
        LogLevel result = LogLevel.DEBUG;
        if (logLevel == INFO) {
            result = LogLevel.INFO;
        } else if (logLevel == WARNING) {
            result = LogLevel.WARNING;
        } else if (logLevel == ERROR) {
            result = LogLevel.ERROR;
        }
        return result;
    }

    public final Log d(String message) {
        if (level <= DEBUG) {
            log += message;
            innerWriteLog();
        }
        return this;
    }

    public final Log i(String message) {
        if (level <= INFO) {
            log += message;
            innerWriteLog();
        }
        return this;
    }

    public final Log w(String message) {
        if (level <= WARNING) {
            log += message;
            innerWriteLog();
        }
        return this;
    }

    public final Log e(ErrorModel errorModel) {
        if (level <= ERROR) {
            log += errorModel.getErrorCode() + " " + errorModel.getErrorCode().getErrorId() + ": " + errorModel.getErrorMessage();
            innerWriteLog();
        }
        return this;
    }

    public final Log e(String message) {
        if (level <= ERROR) {
            log += message;
            innerWriteLog();
        }
        return this;
    }

    /**
     * All buffered text goes out at debug priority, whichever call added it; an empty buffer
     * writes nothing.
     */
    public final void writeLog() {
        if (log.length() > 0) {
            android.util.Log.d(tag, log);
        }
        log = "";
    }

    private void innerWriteLog() {
        android.os.Process.myTid();
    }
}
