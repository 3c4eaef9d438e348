package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * Defines all the rate status that a Service can get
 */
public class ServiceRateStatus implements Serializable {
    /**
     * An int left at its default 0 reads as RATE_PENDING, not NOT_DEFINED.
     */
    public static int NOT_DEFINED        = -1;
    public static int RATE_PENDING       =  0;
    public static int RATE_DONE          =  1;
    public static int DONT_WANT_TO_RATE  =  2;
}
