/*
 * Holds the backend base address and endpoint paths as string constants; the relative paths start
 * with a slash and the base ends without one, so each path joins to it directly.
 */
package com.draderen.raccsdk;

/**
 * Endpoint constants, contains URLs and prefixes
 */
public class RACCDefines {
    public static final String WS_URL_BASE          = "https://sdk-backend.example";
    public static final String REQUEST_SMS          = "/api/v1/sendcode/";
    public static final String VERIFY               = "/api/v1/login/";
    public static final String REQUEST_SERVICE      = "/api/v1/services/~create/";
    /**
     * Carries a literal [ID] token, as do the update and rate paths.
     */
    public static final String CANCEL_SERVICE       = "/api/v1/services/[ID]/~cancel/";
    public static final String REQUEST_UPDATE       = "/api/v1/services/[ID]/";
    public static final String REQUEST_HISTORIC     = "/api/v1/services/";
    public static final String RATE_SERVICE         = "/api/v1/services/[ID]/~rate/";
    public static final String CRANE_SERVICE        = "https://extranet.example/estado-servicio/[SERVICE_HASH]/xml";
}
