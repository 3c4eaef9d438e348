/*
 * Lists service category codes as static ints, numbered from one upward, with -1 marking an
 * undefined category.
 */
package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * Defines all the Service categories
 */
public class ServiceCategory implements Serializable {
    public static int NOT_DEFINED = -1;
    public static int MECHANIC    =  1;
    public static int MEDIC       =  2;
    public static int HOME        =  3;
    public static int TRAVEL      =  4;
}
