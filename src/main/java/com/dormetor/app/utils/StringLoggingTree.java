/*
 * Logging sink for both Timber and the beacon library's Logger interface that stores lines in an
 * in-memory buffer instead of Logcat. The tag-taking Logger methods format the message and call
 * log directly, while Timber's own calls pass isLoggable first, so only INFO entries arrive from
 * them. log prefixes each line with a timestamp, and getStrings returns everything stored so far.
 */
package com.dormetor.app.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.altbeacon.beacon.logging.Logger;

import timber.log.Timber;

public class StringLoggingTree extends Timber.DebugTree implements Logger {
    private static final String LOG_TAG = "StringLoggingTree";


    /**
     * Grows without bound; both log and getStrings lock on it, so a read never sees a
     * half-appended line.
     */
    private final StringBuilder strings = new StringBuilder();

    /**
     * Verbose entries from the Logger interface are dropped.
     */
    public void v(@Nullable String tag, @Nullable String message, @Nullable Object... args) {
    }

    public void v(@Nullable Throwable t, @Nullable String tag, @Nullable String message, @Nullable Object... args) {
    }

    @Override
    public void d(@Nullable String tag, @Nullable String message, @Nullable Object... args) {
        // Skips three frequent beacon-parsing debug messages; any other message has its arguments
        // formatted in before it is stored.
        if (message.contains("Decoding beacon. First parser layout")
                || message.contains("matches ranging region:")
                || message.contains("looking for ranging region matches for this beacon")) {
            return;
        }
        log(Log.DEBUG, tag, formatMessage(message, args), null);
    }

    @Override
    public void w(@Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.WARN, tag, formatMessage(message, args), null);
    }

    @Override
    public void e(@Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.ERROR, tag, formatMessage(message, args), null);
    }

    @Override
    public void i(@Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.INFO, tag, formatMessage(message, args), null);
    }

    public void i(@Nullable Throwable t, @Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.INFO, tag, formatMessage(message, args), t);
    }

    @Override
    public void w(@Nullable Throwable t, @Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.WARN, tag, formatMessage(message, args), t);
    }

    @Override
    public void e(@Nullable Throwable t, @Nullable String tag, @Nullable String message, @Nullable Object... args) {
        log(Log.ERROR, tag, formatMessage(message, args), t);
    }

    public void d(@Nullable Throwable t, @Nullable String tag, @Nullable String message, @Nullable Object... args) {
        if (message.contains("Decoding beacon. First parser layout")
                || message.contains("matches ranging region:")
                || message.contains("looking for ranging region matches for this beacon")) {
            return;
        }
        log(Log.DEBUG, tag, formatMessage(message, args), t);
    }

    @Override
    public String createStackElementTag(@NotNull StackTraceElement element) {
        // Tag used when Timber takes it from the call site, with the line number appended, for
        // example "MainActivity - 42".
        return super.createStackElementTag(element) + " - " + element.getLineNumber();
    }

    public String getStrings() {
        synchronized (strings) {
            return strings.toString();
        }
    }

    @Override
    public boolean isLoggable(@Nullable String tag, int priority) {
        // Affects only calls routed through Timber's own methods; the Logger methods above call
        // log whatever the priority.
        return priority == Log.INFO;
    }

    @Override
    public void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable t) {
        try {
            Date now = new Date();
            // The pattern gives day-month-year, then hours:minutes:seconds:milliseconds, in the
            // device locale; the priority and throwable are not stored.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault());
            String timeStamp = formatter.format(now);
            synchronized (strings) {
                strings.append(timeStamp).append(" ").append(tag).append(" ").append(message).append("\n");
            }
        } catch (Exception e) {
            Timber.e("Error while logging into file : %s", e.toString());
        }
    }
}
