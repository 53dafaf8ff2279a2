/*
 * Supplies, for a given Context, the CastOptions to use and an optional list of extra
 * SessionProviders. Callers must accept null for that list.
 */
package app.cast.framework;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.cast.framework.CastOptions;

import java.util.List;

public interface CastOptionsProvider {
    @RecentlyNonNull
    CastOptions getCastOptions(@RecentlyNonNull Context context);

    @RecentlyNullable
    List<SessionProvider> getAdditionalSessionProviders(@RecentlyNonNull Context context);
}
