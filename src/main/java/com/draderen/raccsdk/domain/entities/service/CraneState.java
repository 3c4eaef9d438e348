package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * Defines all the posible states that a crane\n
 * can get while we're assigned to it or we are\n
 * waiting for a crane to come to the service\n
 * pickup point.\n
 * This is a list of constants.
 */
public class CraneState implements Serializable {
    /**
     * These are static but not final, so any code can reassign them. -1 lies outside the 0 to 2
     * states.
     */
    public static int NOT_DEFINED  = -1;
    public static int NOT_ASSIGNED =  0;
    public static int ASSIGNED     =  1;
    public static int CLOSED       =  2;
}
