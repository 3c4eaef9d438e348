package com.draderen.raccsdk.domain.entities.profile;

import java.io.Serializable;

/**
 * Defines which client companies are who can use this app.\n
 * This is a list of constants.
 */
public class ClientID implements Serializable {
    /**
     * The values skip 1. An unset client is -1, not 0.
     */
    public static int NOT_DEFINED   = -1;
    public static int RACC          =  0;
    public static int RACVN         =  2;
}
