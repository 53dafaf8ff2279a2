/*
 * Picks the network route used to reach the device before an upload, and keeps the choice in
 * RoutePersist. The routes are local LAN, port-forward or relay. getRoute reuses the stored route
 * while the last scan is under 10 minutes old and its URL still answers. When reuse fails it tries
 * the LAN first, then every stored URL. Otherwise triggerRouteSelection probes the stored URLs and
 * asks the device service for fresh ones only when none works. RoutePersist is the only shared
 * state: scan time, route type, per-route URLs, device URL, SSID and access token.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.connection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.auth.MyCloudAuthentication;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.net.HttpURLConnection;
import java.util.Map;

import timber.log.Timber;

public class RouteSelection {

    public static final String DEVICE_TYPE = "type";
    public static final String FIRMWARE_VERSION = "firmwareVersion";
    //keep 10 minutes interval
    private static final int RESCAN_DELAY = 10*60*1000;
    private Context mContext;
    private MyCloudReSTWrapper mReSTWrapper;
    private MyCloudAuthentication mAuthentication;
    /**
     * Every method reads or writes route state through this object, so results persist between
     * getRoute calls.
     */
    private RoutePersist mPersistWrapper;
    public RouteSelection(final Context context, final MyCloudReSTWrapper restWrapper, final MyCloudAuthentication authentication,
                          final RoutePersist persistWrapper) {
        mContext = context;
        mReSTWrapper = restWrapper;
        mAuthentication = authentication;
        mPersistWrapper = persistWrapper;
    }

    /**
     * Example: a scan stored at T and a call at T+5 min, with a non-empty URL for the stored type,
     * only probes that URL. At T+11 min, or with a scan time of 0, full selection runs and the
     * scan time becomes now.
     */
    public RouteType getRoute(UploadParams uploadParams) {
        RouteType currentRoute;
        long prevScanTime = mPersistWrapper.getRouteScanTime();
        //check availability of previous selected route
        if(prevScanTime!=0 && System.currentTimeMillis()-prevScanTime <= RESCAN_DELAY &&
                !TextUtils.isEmpty(getCurrentRouteUrl())){
            //instead of scanning immediately, validate the connectivity from same selected route
            if(verifyRoute(getCurrentRouteUrl(), uploadParams)){
                currentRoute = mPersistWrapper.getRouteType();
                Timber.d("Reusing existing route route: " + currentRoute);
                // Rewrites the device URL with the verified route URL, so the device URL matches
                // the stored route type.
                mPersistWrapper.setDeviceURL(getCurrentRouteUrl());
            }else{
                //selected previous route is failed. Invoke scanning immediately
                mPersistWrapper.setRouteScanTime(0);
                // The scan time was just cleared, so a failed reuse forces a full route selection
                // on the next call.
                currentRoute = tryAlternativeRoutes(uploadParams);
            }
        }else{
            // When this yields NO_ROUTE, the previously stored route type is left in place,
            // because only successful probes call setRouteType.
            currentRoute = triggerRouteSelection(uploadParams);
            Timber.d("Current route: " + currentRoute);
            // The scan time is stamped even on NO_ROUTE, so the next call within 10 minutes takes
            // the reuse branch whenever the stored type still has a URL.
            mPersistWrapper.setRouteScanTime(System.currentTimeMillis());
        }
        return currentRoute;
    }

    /**
     * Maps the stored route type to its stored URL. NO_ROUTE falls to the default and yields "",
     * which makes getRoute skip reuse.
     */
    private String getCurrentRouteUrl() {
        String url;
        switch (mPersistWrapper.getRouteType()){
            case LOCAL:
                url = mPersistWrapper.getRouteLocal();
                break;
            case PF:
                url = mPersistWrapper.getRoutePf();
                break;
            case RELAY:
                url = mPersistWrapper.getRouteProxy();
                break;
            default:
                url = "";
                break;
        }
        return url;
    }

    /**
     * With no stored SSID, a successful LAN probe records the current SSID. With a stored SSID, a
     * probe is sent only when the current SSID matches it, so on another network this returns
     * false without any request.
     */
    private boolean isInLocalNetwork(String corId){
        //get local ssid
        String localURL = mPersistWrapper.getRouteLocal();
        if(TextUtils.isEmpty(mPersistWrapper.getLocalSsid())) {
            Timber.d("isInLocalNetwork, local ssid is not yet set, trying local first until it finds it");
            //if ssid is not known yet, try to reach the local url.
            //we can recognize network by localURL
            if (!TextUtils.isEmpty(localURL) &&
                    mReSTWrapper.reachabilityTestInLan(localURL, mPersistWrapper.getAccessToken(), corId)
                    == HttpURLConnection.HTTP_OK) {
                //store the ssid for future
                mPersistWrapper.setLocalSsid(getSSID());
                // getSSID may return "" here, and storing that keeps the next call on the
                // unknown-SSID path.
                return true;
            }
        }else if(getSSID().equals(mPersistWrapper.getLocalSsid())){
            //validate using device api
            int response = mReSTWrapper.reachabilityTestInLan(localURL, mPersistWrapper.getAccessToken(), corId);
            return response == HttpURLConnection.HTTP_OK;
        }
        return false;
    }

    /**
     * retrieves the current wifi station ssid.
     */
    private String getSSID() {
        // Returns "" when Wi-Fi is off, when there is no current network (id -1) or on any
        // exception. A non-empty stored SSID therefore never matches in those cases.
        try{
            WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo.getNetworkId() != -1) {
                    return  wifiInfo.getSSID();
                }
            }
        }catch(Exception ex){
            Timber.w("SSID retrieve exception "+ ex.getMessage());
        }
        return "";
    }

    /**
     * Used after a reused route fails. A LAN hit returns LOCAL without sending the analytics event
     * that tryAllExistingRoutes sends. It never fetches new routes from the service.
     */
    private RouteType tryAlternativeRoutes(UploadParams uploadParams) {
        Timber.w("### tryAllExistingRoutes");
        RouteType route;
        if(isInLocalNetwork(uploadParams.getCorid())){
            //update route
            mPersistWrapper.setRouteType(RouteType.LOCAL);
            //update url
            mPersistWrapper.setDeviceURL(mPersistWrapper.getRouteLocal());
            route = RouteType.LOCAL;
        }else {
            route = tryAllExistingRoutes(uploadParams);
        }
        return route;
    }

    /**
     * Probes in fixed order: LOCAL with the LAN test, then PF, then RELAY. The first success sets
     * both route type and device URL. If nothing succeeds it returns NO_ROUTE and leaves the
     * stored type and URL unchanged.
     */
    private RouteType tryAllExistingRoutes(UploadParams mUploadParams) {
        Timber.w("### tryAllExistingRoutes");
        RouteType routeType = RouteType.NO_ROUTE;
        String localUrl = mPersistWrapper.getRouteLocal();
        Timber.d("Reachability LAN " + localUrl);
        //do reachability test
        if(!TextUtils.isEmpty(localUrl) && mReSTWrapper.reachabilityTestInLan(localUrl, mPersistWrapper.getAccessToken(),
                mUploadParams.getCorid()) == HttpURLConnection.HTTP_OK) {
            //update route and store it until next route scanning
            mPersistWrapper.setRouteType(RouteType.LOCAL);
            //store the url
            mPersistWrapper.setDeviceURL(localUrl);
            //store the ssid for future
            mPersistWrapper.setLocalSsid(getSSID());
            routeType = RouteType.LOCAL;
        }else{
            String pfUrl = mPersistWrapper.getRoutePf();
            Timber.d("Reachability PF " + pfUrl);
            //do reachability test
            if(!TextUtils.isEmpty(pfUrl) && mReSTWrapper.reachabilityTest(pfUrl, mPersistWrapper.getAccessToken(),
                    mUploadParams.getCorid()) == HttpURLConnection.HTTP_OK) {
                //update route and store until next route scanning
                mPersistWrapper.setRouteType(RouteType.PF);
                //store the url
                mPersistWrapper.setDeviceURL(pfUrl);
                routeType = RouteType.PF;
            }else{
                String proxyUrl = mPersistWrapper.getRouteProxy();
                // Relay is taken without a reachability test; any non-empty proxy URL is chosen.
                if(!TextUtils.isEmpty(proxyUrl)) {
                    //update route and store until next route scanning
                    mPersistWrapper.setRouteType(RouteType.RELAY);
                    //store the url
                    mPersistWrapper.setDeviceURL(proxyUrl);
                    routeType = RouteType.RELAY;
                }
            }
        }
        // Sent on every call, whichever route or NO_ROUTE results.
        AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: NETWORK_SEARCHING",
                "Network route Search Completed",
                mUploadParams.getCorid(), mUploadParams.getSessionId(), mUploadParams.getSessionCount(),
                mUploadParams.isAutoUpload(), mUploadParams.getNasType());
        return routeType;
    }

    private RouteType triggerRouteSelection(UploadParams uploadParams) {
        // Allows one token refresh on a 401 from the route lookup.
        return triggerRouteSelection(uploadParams, true);
    }

    /**
     * The retried call passes false, so a second 401 falls through to probing instead of recursing
     * again.
     */
    private RouteType triggerRouteSelection(UploadParams uploadParams, boolean retryOnUnauthorized) {
        Timber.w("### triggerRouteSelection");
        //check if route is already available for uploading
        //only scan for new route if route is not available.
        RouteType route = tryAllExistingRoutes(uploadParams);
        if(route!= RouteType.NO_ROUTE){
            Timber.d("Reusing existing route route: " + route);
        }else {
            AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: NETWORK_SEARCHING",
                    "Network route Search started",
                    uploadParams.getCorid(), uploadParams.getSessionId(),
                    uploadParams.getSessionCount(), uploadParams.isAutoUpload(), uploadParams.getNasType());
            try {
                //get route url
                Map<String, String> routesMap = mReSTWrapper.getRoutes(mPersistWrapper.getDeviceServiceURL(),
                        uploadParams.getDeviceId(), mPersistWrapper.getAccessToken(), uploadParams.getCorid());
                // Only non-empty values overwrite stored ones; absent keys keep earlier values.
                // Route keys are the RouteType names, such as "internalURL".
                if (routesMap != null) {
                    if (!TextUtils.isEmpty(routesMap.get(DEVICE_TYPE))) {
                        //store the device type
                        mPersistWrapper.setDeviceType(NasType.fromString(routesMap.get(DEVICE_TYPE)));
                    }
                    if (!TextUtils.isEmpty(routesMap.get(FIRMWARE_VERSION))) {
                        // A non-numeric firmware value throws NumberFormatException. The route
                        // URLs below are then not stored, and control falls through to probing.
                        mPersistWrapper.setDeviceFWVersion(Float.parseFloat(routesMap.get
                                (FIRMWARE_VERSION)));
                    }
                    if (!TextUtils.isEmpty(routesMap.get(RouteType.LOCAL.getName()))) {
                        mPersistWrapper.setRouteLocal(routesMap.get
                                (RouteType.LOCAL.getName()));
                    }
                    if (!TextUtils.isEmpty(routesMap.get(RouteType.PF.getName()))) {
                        mPersistWrapper.setRoutePf(routesMap.get
                                (RouteType.PF.getName()));
                    }
                    if (!TextUtils.isEmpty(routesMap.get(RouteType.RELAY.getName()))) {
                        mPersistWrapper.setRouteProxy(routesMap.get
                                (RouteType.RELAY.getName()));
                    }
                }
            } catch (Exception ex) {
                //on unauthorized, refresh the token and retry
                if (retryOnUnauthorized && "401".equals(ex.getMessage())) {
                    try {
                        Util.refreshToken(uploadParams, mAuthentication, mContext, mPersistWrapper);
                        return triggerRouteSelection(uploadParams, false);
                    } catch (Exception exception) {
                        // A failed refresh returns NO_ROUTE without probing the stored URLs.
                        return RouteType.NO_ROUTE;
                    }
                }
            }
            // Reached after a successful lookup and after any exception not retried above, so
            // stored URLs are still probed.
            route = tryAllExistingRoutes(uploadParams);
        }
        return route;
    }

    /**
     * Uses the non-LAN reachability test for every route type. A 401 triggers one token refresh
     * and one retry; a refresh exception leaves the result false.
     */
    private boolean verifyRoute(String url, UploadParams uploadParams) {
        boolean availability = false;
        if(!TextUtils.isEmpty(url)) {
            int response = mReSTWrapper.reachabilityTest(url, mPersistWrapper.getAccessToken(), uploadParams.getCorid());
            Timber.e("reachabilityTest: "+response);
            if (response == HttpURLConnection.HTTP_OK) {
                availability = true;
            } else if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
                try {
                    Util.refreshToken(uploadParams, mAuthentication,
                            mContext, mPersistWrapper);
                    availability = mReSTWrapper.reachabilityTest(url, mPersistWrapper.getAccessToken(),
                            uploadParams.getCorid()) == HttpURLConnection.HTTP_OK;

                } catch (Exception e) {
                    //refresh token exception
                }
            } else {
                //server issues or network issues
                Timber.w("Server is not available. "+response);
            }
        }
        return availability;
    }

    /**
     * Exposes the same RoutePersist instance the selection writes to.
     */
    public RoutePersist getRoutePersist() { return mPersistWrapper; }
}
