/*
 * Keeps one access token in a static in-memory field, stores it and a refresh token in a private
 * shared preferences file, and gets a new access token from AuthTokenProvider when needed. The
 * preferences handle is opened on first use and reused by every later call. clearTokens,
 * getValidToken and setRefreshToken each pass their work, with the one shared mutex, to
 * Util.INSTANCE.runBlockingOperation. getValidToken tries the cached token first, then the stored
 * one, and only fetches when both are empty. A fetched token is written back to storage, so a
 * later empty cache can be filled from storage without a new fetch.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.media.Util;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * Caches the access token in memory and persists the access and refresh tokens in shared
 * preferences.
 */
public final class TokenStore {

    private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";

    private static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN";
    /**
     * Name of the preferences file that getPrefs opens.
     */
    private static final String ACCESS_TOKEN_PERSIST = "TOKEN_PERSIST";
    /**
     * Set once by the first getPrefs call; whatever Context comes first opens the file for all
     * later callers.
     */
    private static SharedPreferences prefs;

    public static final TokenStore INSTANCE = new TokenStore();

    /**
     * An empty string means no token is cached; syncAccessToken tests only the length, never null.
     */
    private static String accessToken= "";

    /**
     * Serialises token reads, refreshes and clears.
     */
    private static Mutex mutex = MutexKt.Mutex(false);

    private TokenStore() {}

    /**
     * Writes empty strings rather than removing the keys; readPref returns "" for an absent key
     * too, so both cases read the same afterwards.
     */
    private void clearAll(Context ctx) {
        setCachedToken("");
        writeStoredToken(INSTANCE, ctx, ACCESS_TOKEN_KEY, "");
        writeStoredToken(INSTANCE, ctx, REFRESH_TOKEN_KEY, "");
    }

    public void clearTokens(Context context) {
        // Clearing holds the same mutex as getValidToken, so it cannot land between a fetch and
        // that fetch's write to storage.
        Util.INSTANCE.runBlockingOperation(mutex, new Function0() {
            @Override
            public Object invoke() {
                clearAll(context);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Trace with updateOnly false: a cache of "abc" returns at once; an empty cache with "xyz"
     * stored caches "xyz" and skips the fetch; both empty leads to a fetch. With updateOnly true
     * the checks are skipped and a fetch always runs.
     */
    private void syncAccessToken(Context ctx, boolean refresh, boolean updateOnly) {
        TokenStore store;

        if (!updateOnly) {
            if (!(getAccessToken().length() == 0)) {
                return;
            }
            store = INSTANCE;
            String stored = readStoredToken(store, ctx, ACCESS_TOKEN_KEY);
            // A null read is treated as empty, so the length check below and getAccessToken never
            // see null.
            if (stored == null) {
                stored = "";
            }

            setCachedToken(stored);
            if (!(getAccessToken().length() == 0)) {
                return;
            }
        } else {
            store = INSTANCE;
        }
        // refresh is passed through as the account flag of AuthTokenProvider.
        refreshAccessToken(store, ctx, refresh);
    }

    /**
     * Returns the access token, loading it from storage or fetching a new one when none is cached.
     *
     * @param context    used to reach the stored tokens
     * @param updateOnly if true, always fetches a new access token
     * @param refresh    passed on to the token fetch
     */
    public String getValidToken(final Context context, final boolean updateOnly, final boolean refresh) {
        Util.INSTANCE.runBlockingOperation(mutex, new Function0() {
            @Override
            public Object invoke() {
                syncAccessToken(context, refresh, updateOnly);
                return Unit.INSTANCE;
            }
        });
        // Reads the static cache that syncAccessToken set inside the locked block.
        return getAccessToken();
    }

    /**
     * Default-argument bridge: mask bit 2 sets updateOnly to false and mask bit 4 sets refresh to
     * false; marker is ignored. For example, mask 6 becomes getValidToken(context, false, false).
     */
    public static String getValidToken$default(TokenStore tokenStore, Context context,
                                               boolean updateOnly, boolean refresh, int mask,
                                               Object marker) {
        if ((mask & 2) != 0) {
            updateOnly = false;
        }
        return tokenStore.getValidToken(context, updateOnly, (mask & 4) != 0 ? false : refresh);
    }

    private String readPref(Context ctx, String key) {
        return getPrefs(ctx).getString(key, "");
    }

    private SharedPreferences getPrefs(Context ctx) {
        SharedPreferences localPrefs;
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(ACCESS_TOKEN_PERSIST, ctx.MODE_PRIVATE);
        }
        localPrefs = prefs;
        return localPrefs;
    }

    private void writePref(Context ctx, String key, String value) {
        // commit() writes synchronously before it returns, so the value is on disk when the locked
        // block ends.
        getPrefs(ctx).edit().putString(key, value).commit();
    }

    private void fetchAccessToken(Context ctx, boolean account) {
        // Stored right after the fetch, so a later call with an empty cache reads it back instead
        // of fetching again.
        accessToken = AuthTokenProvider.Companion.getAccessToken(ctx, account);
        writePref(ctx, ACCESS_TOKEN_KEY, accessToken);
    }

    public String getRefreshToken(Context context) {
        return readPref(context, REFRESH_TOKEN_KEY);
    }

    public void setRefreshToken(final String refreshToken, final Context context) {
        Util.INSTANCE.runBlockingOperation(mutex, new Function0() {
            @Override
            public Object invoke() {
                // Changes only the stored refresh token; the cached access token stays as it is.
                writeStoredToken(INSTANCE, context, REFRESH_TOKEN_KEY, refreshToken);
                return Unit.INSTANCE;
            }
        });
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Static bridges like this one let the anonymous Function0 bodies and syncAccessToken reach
     * the private preference helpers.
     */
    public static String readStoredToken(TokenStore tokenStore, Context context, String key) {
        return tokenStore.readPref(context, key);
    }

    public static void writeStoredToken(TokenStore tokenStore, Context context, String key, String value) {
        tokenStore.writePref(context, key, value);
    }

    public static void setCachedToken(String cachedToken) {
        accessToken = cachedToken;
    }

    public static void refreshAccessToken(TokenStore tokenStore, Context context, boolean includeRefresh) {
        tokenStore.fetchAccessToken(context, includeRefresh);
    }
}
