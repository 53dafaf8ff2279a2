/*
 * Completes a CompletionSource with the connection Bundle when onConnected fires; the client
 * argument is not kept.
 */
package app.gms;

import android.os.Bundle;

import app.tasks.CompletionSource;

final class ConnectedCallback extends BundleCallback {
    final CompletionSource listener;

    ConnectedCallback(ServiceApi client, CompletionSource listener) {
        this.listener = listener;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        listener.setResult(bundle);
    }
}
