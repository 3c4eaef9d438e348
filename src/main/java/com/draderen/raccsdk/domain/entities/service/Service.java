/*
 * Holds one assistance service as plain fields with getters and setters and no logic of its own.
 * Callers fill it field by field and read back the id, expedient, category and the user's position
 * and address. It is Serializable, so it can travel as a Bundle extra. The status and rating
 * fields hold codes from ServiceStatus and ServiceRateStatus.
 */
package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * An assistance service. ServiceEntityBinder fills it from the server's JSON; a request fills the
 * client, category and the user's position and address.
 */
public class Service implements Serializable {

    private int serviceID;
    private String serviceExpedient;
    private int initTime;
    private int clientID;
    /**
     * Starts at ServiceCategory.NOT_DEFINED rather than Java's default 0, so a service whose
     * category was never set carries that marker.
     */
    private int categoryID = ServiceCategory.NOT_DEFINED;
    private int subCategoryID;
    /**
     * Latitude and longitude stay at 0.0 until a setter runs, so an unset position reads as the
     * point 0,0.
     */
    private double userLat;
    private double userLong;
    private String userAddress;
    /**
     * One of ServiceStatus.
     */
    private int status;
    /**
     * One of ServiceRateStatus.
     */
    private int serviceRateStatus;
    /**
     * The rating value, kept apart from serviceRateStatus; nothing here ties one to the other or
     * checks its range.
     */
    private int serviceRate;
    private String serviceRateMessage;

    public int getServiceID() {return serviceID;}

    public void setServiceID(int serviceID) {this.serviceID = serviceID;}

    public String getServiceExpedient() {return serviceExpedient;}

    public void setServiceExpedient(String serviceExpedient) {this.serviceExpedient = serviceExpedient;}

    public void setInitTime(int initTime) {this.initTime = initTime;}

    public void setClientID(int clientID) {this.clientID = clientID;}

    public int getCategoryID() {return categoryID;}

    public void setCategoryID(int categoryID) {this.categoryID = categoryID;}

    public void setSubCategoryID(int subCategoryID) {this.subCategoryID = subCategoryID;}

    public double getUserLat() {return userLat;}

    public void setUserLat(double userLat) {this.userLat = userLat;}

    public double getUserLong() {return userLong;}

    public void setUserLong(double userLong) {this.userLong = userLong;}

    public String getUserAddress() {return userAddress;}

    public void setUserAddress(String userAddress) {this.userAddress = userAddress;}

    public void setStatus(int status) {this.status = status;}

    public void setServiceRateStatus(int serviceRateStatus) {this.serviceRateStatus = serviceRateStatus;}

    public void setServiceRate(int serviceRate) {this.serviceRate = serviceRate;}

    public void setServiceRateMessage(String serviceRateMessage) {this.serviceRateMessage = serviceRateMessage;}
}
