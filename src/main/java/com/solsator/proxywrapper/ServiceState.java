/*
 * Keeps the proxy service's state as one word in a file under the no-backup files directory, so
 * any component of the app can read it. Reads trim the text and fall back to STOPPED when the file
 * is missing, unreadable or blank. Writes replace the whole file and swallow failures.
 */
package com.solsator.proxywrapper;

import android.content.Context;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ServiceState {
    private static final String FILE_NAME = "proxy_service_state";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_STOPPED = "STOPPED";

    private ServiceState() {}

    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), FILE_NAME);
    }

    public static String getState(Context ctx) {
        String state = STATE_STOPPED;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            String content = StringsKt.trim(FilesKt.readText(file(ctx), Charsets.UTF_8)).toString();
            // A blank or whitespace-only file counts as STOPPED; any other text is returned
            // unchecked, even text outside the four constants.
            if (content.length() != 0) {
                state = content;
            }
        } catch (Exception e) {}
        return state;
    }

    public static boolean isRunning(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String state = getState(ctx);
        // Only CONNECTING and CONNECTED count as running; ERROR, STOPPED or unknown text do not.
        return Intrinsics.areEqual(state, STATE_CONNECTING) || Intrinsics.areEqual(state, STATE_CONNECTED);
    }

    public static void setRunning(Context ctx, boolean running) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        setState(ctx, running ? STATE_CONNECTING : STATE_STOPPED);
    }

    public static void setState(Context ctx, String state) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(state, "state");
        try {
            FilesKt.writeText(file(ctx), state, Charsets.UTF_8);
        } catch (Exception e) {}
    }
}
