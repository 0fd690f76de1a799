/*
 * Contract for activity results: subclasses build the launch Intent from an input and parse the
 * returned Intent and code, while the default synchronous shortcut null-checks the context and
 * returns null.
 */
package app.contract;

import results.SynchronousResult;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract
{
    public abstract Intent createIntent(Context context, Object input);

    public SynchronousResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Object parseResult(Intent intent, int resultCode);
}
