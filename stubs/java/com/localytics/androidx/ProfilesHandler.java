// Stand-in for the Localytics SDK's profile handler (the SDK is not served): only the operation
// type the in-tree ProfileLogger names.
package com.localytics.androidx;

import java.util.Locale;

final class ProfilesHandler {

    enum ProfileOperation {
        ASSIGN, DELETE, SETADD, SETREMOVE, INCREMENT;

        String getOperationString() {
            return name().toLowerCase(Locale.US);
        }
    }
}
