/*
 * Static wrapper that constructs a NotificationChannel from an id, a name and an importance value.
 */
package de.alderix.apps.rebuild;

import android.app.NotificationChannel;

public final /* synthetic */ class OmUtil$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
