/*
 * Stand-in for the live runtime sync: the chat service it talks to is not part of this project.
 * A request only records its time in the settings, under "live_runtime_sync_requested".
 */
package com.vellavex.shiftsalary;

import android.content.Context;

public final class LiveRuntimeSync {
    private LiveRuntimeSync() {}

    public static void requestSync(Context context) {
        SecurityHelper.prefs(context).edit()
                .putLong("live_runtime_sync_requested", System.currentTimeMillis()).apply();
    }
}
