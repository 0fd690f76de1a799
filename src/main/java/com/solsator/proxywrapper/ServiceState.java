package com.solsator.proxywrapper;

import android.content.Context;

import java.io.File;

import text.Strings;

/**
 * Keeps the service state as plain text in a no-backup file, so it outlives the process and is
 * left out of backups.
 */
public final class ServiceState {
    private static final String FILE_NAME = "proxy_service_state";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_STOPPED = "STOPPED";
    public static final ServiceState INSTANCE = new ServiceState();

    private ServiceState() {}

    private final File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "proxy_service_state");
    }

    public final String getState(Context ctx) {
        String state = "STOPPED";
        checks.Checks.checkNotNullParameter(ctx, "ctx");
        // A missing or unreadable file, or one holding only whitespace, counts as STOPPED.
        try {
            String content = Strings.trim(files.FileIo.readText(file(ctx))).toString();
            if (content.length() != 0) {
                state = content;
            }
        } catch (Exception e) {}
        return state;
    }

    /**
     * Both CONNECTING and CONNECTED count as running; ERROR and STOPPED do not.
     */
    public final boolean isRunning(Context ctx) {
        checks.Checks.checkNotNullParameter(ctx, "ctx");
        String state = getState(ctx);
        return checks.Checks.areEqual(state, "CONNECTING") || checks.Checks.areEqual(state, "CONNECTED");
    }

    /**
     * Starting records CONNECTING; the service is left to move the state on to CONNECTED or ERROR.
     */
    public final void setRunning(Context ctx, boolean z) {
        checks.Checks.checkNotNullParameter(ctx, "ctx");
        setState(ctx, z ? "CONNECTING" : "STOPPED");
    }

    public final void setState(Context ctx, String state) {
        checks.Checks.checkNotNullParameter(ctx, "ctx");
        checks.Checks.checkNotNullParameter(state, "state");
        // Write failures are swallowed, so a caller cannot tell whether the state was stored.
        try {
            files.FileIo.writeText(file(ctx), state);
        } catch (Exception e) {}
    }
}
