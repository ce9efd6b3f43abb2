/*
 * Sentry consults this gate before sending; isConnected delegates to
 * NetworkUtil.isNetworkAvailable with the context given at construction.
 */
package de.alderix.apps.rebuild;

import android.content.Context;

import io.sentry.transport.ITransportGate;

public class OmSentryTransportGate implements ITransportGate {

    private final Context context;

    public OmSentryTransportGate(final Context context) {
        this.context = context;
    }

    @Override
    public boolean isConnected() {
        return NetworkUtil.isNetworkAvailable(context);
    }
}
