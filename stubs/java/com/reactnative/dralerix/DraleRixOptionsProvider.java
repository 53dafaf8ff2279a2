// Stand-in for the Cast React Native library's options provider (npm only, not served): the base
// of the app's own provider, which supplies the Cast options; it adds no session providers.
package com.reactnative.dralerix;

import android.content.Context;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public abstract class DraleRixOptionsProvider implements OptionsProvider {

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
