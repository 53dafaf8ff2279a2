package com.localytics.androidx;

/**
* Custom session timeout validator and converter that ensures customers are warned
* when supplied with invalid input. Takes the timeout in seconds and returns it in milliseconds.
*/
class SessionTimeoutConverter implements LocalyticsFunction<Object, Object> {

    @Override
    public Object apply(Object value) {
        // Input must be a Number, and anything else fails here; fractional seconds are truncated,
        // so 2.9 becomes 2.
        Long sessionTimeoutInput = ((Number) value).longValue();

        // Default of 15 seconds in milliseconds, returned for negative input and for exactly 15.
        long sessionTimeout = 15000L;
        Integer defaultTimeoutSeconds = 15;
        if (sessionTimeoutInput < 0L) {
            Logger.getInstance().log(Logger.LogLevel.DEBUG, String.format(
                "Attempted to set invalid custom session timeout duration of: %d seconds. Reverting to default value of %d seconds",
                sessionTimeoutInput, defaultTimeoutSeconds));
        } else if (sessionTimeoutInput != 15L) {
            Logger.getInstance().log(Logger.LogLevel.DEBUG, String.format("Session timeout set to: %d seconds", sessionTimeoutInput));
            // Zero is accepted here; for example, 30 seconds gives 30000 ms.
            sessionTimeout = 1000L * sessionTimeoutInput;
        } else {
            Logger.getInstance().log(Logger.LogLevel.DEBUG, String.format("Session timeout set to default value of %d seconds", defaultTimeoutSeconds));
        }

        return sessionTimeout;
    }

}
