/*
 * Exchanges a refresh token for an ID token by POSTing a JSON body to the auth server's
 * "/delegation" path over HTTPS, then reading "id_token" from a 200 response. Blank arguments
 * throw IllegalArgumentException. Past that check, every failure returns an empty string, so
 * callers must treat "" as no token: a non-200 status, an empty body, a missing field or any
 * exception.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.auth;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Responsible for fetching MyCloud Auth token, given a refresh token
 */
public class MyCloudAuthentication {

    /**
     * Read time out for connection
     */
    private final int READ_TIME_OUT = 10000;

    /**
     * Connection time out
     */
    private final int CONNECTION_TIME_OUT = 15000;

    /**
     * Get a valid MyCloud authtoken using refresh token
     *
     * @param authServerURL Auth server url
     * @param clientId      Client id
     * @param refreshToken  Refresh token
     * @return Auth token
     */
    public String getTokenUsingRefreshToken(String authServerURL, String clientId, String refreshToken) {
        // The check sits outside the try, so this exception reaches the caller instead of being
        // turned into "".
        if (TextUtils.isEmpty(authServerURL) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(refreshToken)) {
            throw new IllegalArgumentException("url, clientid and refreshtoken cannot be null");
        }
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
            jsonParam.put("client_id", clientId);
            jsonParam.put("refresh_token", refreshToken);
            jsonParam.put("scope", "openid");

            URL url = new URL(authServerURL + "/delegation");
            HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
            client.setReadTimeout(READ_TIME_OUT);
            client.setConnectTimeout(CONNECTION_TIME_OUT);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");
            client.setDoOutput(true);

            OutputStream outputPost = new BufferedOutputStream(client.getOutputStream());
            outputPost.write(jsonParam.toString().getBytes());
            outputPost.flush();
            outputPost.close();

            // This call sends the request and waits for the reply, so connect or read timeouts
            // surface here as exceptions handled by the catch.
            int responseCode = client.getResponseCode();
            if (responseCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line breaks, which JSON parsing tolerates because whitespace
                // between tokens is insignificant.
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
                if (TextUtils.isEmpty(result.toString())) {
                    Timber.d("Response is empty");
                    return "";
                }
                JSONObject json = new JSONObject(result.toString());
                // optString gives "" when the key is absent instead of throwing, so a reply
                // without "id_token" takes the else branch.
                String token = json.optString("id_token");
                if (!TextUtils.isEmpty(token)) {
                    Timber.d("Token received");
                    return token;
                } else {
                    return "";
                }
            } else {
                Timber.d("RefreshToken Response code " + responseCode);
                return "";
            }
        } catch (Exception e) {
            Timber.d("refresh token network exception " + e.getMessage());
            return "";
        }
    }

}
