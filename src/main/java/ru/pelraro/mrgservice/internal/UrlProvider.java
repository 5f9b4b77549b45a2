/*
 * Builds each endpoint by appending a path to the base URL. The base is read again on every call,
 * so a changed system property takes effect at once.
 */
package ru.pelraro.mrgservice.internal;

/**
 * Every URL of the service's server, under one base URL: the system property "mrgs.server.url",
 * else the default. The REST paths are /v1/APP_KEY/ENDPOINT, e.g. /v1/APP_KEY/event/metrics/add.
 */
public final class UrlProvider {
    static final String DEFAULT_URL = "https://mrgs.server.invalid";

    private String base() {
        return System.getProperty("mrgs.server.url", DEFAULT_URL);
    }

    public String getUrl() {
        return base() + "/main";
    }

    public String getSecureUrl() {
        return base() + "/secure";
    }

    public String getTokenUrl() {
        return base() + "/oauth/token";
    }

    public String getCustomLogsUrl(String appKey, String trackerId) {
        // trackerId is appended with no separator, so it must start with its own slash; for
        // example, "k" and "/event/x/" give /v1/k/event/x/.
        return base() + "/v1/" + appKey + trackerId;
    }

    public String getMetricsUrl(String appKey) {
        return base() + "/v1/" + appKey + "/event/metrics/add";
    }

    public String getFlushUrl(String appKey) {
        return base() + "/v1/" + appKey + "/flush";
    }
}
