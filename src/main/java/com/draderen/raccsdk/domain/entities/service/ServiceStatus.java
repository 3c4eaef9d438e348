package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * Defines all the status that a Service can get
 */
public class ServiceStatus implements Serializable {

    /**
     * An int left at its default 0 reads as OPEN, not NOT_DEFINED.
     */
    public static int NOT_DEFINED       = -1;

    public static int OPEN              =  0;

    public static int MANAGED           =  1;

    public static int FINISHED          =  2;

    public static int NOT_ANSWERED      =  3;

    /**
     * A test against CANCELLED alone misses CANCELLED_BY_AGENT (5).
     */
    public static int CANCELLED         =  4;

    /**
     * Service cancelled by a company agent
     */
    public static int CANCELLED_BY_AGENT=  5;
}
