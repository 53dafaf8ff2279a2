/*
 * Builds a configuration URL for the upload type fixed at construction and passes it to the
 * inherited upload with an empty body; MANIFEST and MARKETING use separate hosts and API paths.
 */
package com.localytics.androidx;

final class ConfigUploadThread extends UploadThread {
    private UploadType uploadType;

    ConfigUploadThread(UploadType uploadType, String appKey, LocalyticsStorage storage, Persistence persister, Logger logger) {
        super(appKey, storage, persister, logger);
        this.uploadType = uploadType;
    }

    @Override
    int uploadData() {
        String clientKey = getAppKey();
        switch (uploadType) {
            case MANIFEST:
                String host = LocalyticsConfiguration.getInstance().getManifestHost();
                String endPoint = String.format(ApiEndpoints.getProtocol() + "%s/api/v5/applications/%s", host, clientKey);
                upload(UploadType.MANIFEST, endPoint, "");
                break;
            case MARKETING:
                host = LocalyticsConfiguration.getInstance().getMarketingHost();
                endPoint = String.format(ApiEndpoints.getProtocol() + "%s/api/v4/applications/%s/amp", host, clientKey);
                upload(UploadType.MARKETING, endPoint, "");
                break;
            default:
                break;
        }
        return 1;
    }
}
