/*
 * Creates the ServiceClient for one API entry: c casts the options, then passes the context,
 * looper, config and both connection callbacks to ServiceClient.
 */
package app.gms;

import android.content.Context;
import android.os.Looper;

import app.client.ClientConfig;

import com.google.android.gms.common.api.GoogleApiClient;

final class ClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 c(Context context, Looper looper, ClientConfig playServiceKey, Object options,
                               GoogleApiClient.b_2 connectedCallback, GoogleApiClient.c_2 connectionFailedListener) {
        // Rejects options of any other type.
        com.google.android.gms.common.api.a_2.d_2.c_2 checkedOptions = (com.google.android.gms.common.api.a_2.d_2.c_2) options;
        // options is only cast and is never passed on to ServiceClient.
        return new ServiceClient(context, looper, playServiceKey, connectedCallback, connectionFailedListener);
    }

}
