/*
 * Gives the Cast framework its options, naming the receiver application by the constant ID.
 */
package com.dralerix;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class DraleRixOptionsProvider implements OptionsProvider {
  private static final String GOOGLE_CAST_APP_ID = "YOUR_CAST_APP_ID";

  @Override
  public CastOptions getCastOptions(Context context) {
    return new CastOptions.Builder()
            .setReceiverApplicationId(GOOGLE_CAST_APP_ID)
            .build();
  }

  /**
   * Returning null adds no session providers beyond the built-in Cast one.
   */
  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }
}
