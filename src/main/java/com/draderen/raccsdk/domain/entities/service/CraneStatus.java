package com.draderen.raccsdk.domain.entities.service;

import java.io.Serializable;

/**
 * Defines the crane status data
 */
public class CraneStatus implements Serializable {

    /**
     * Holds a CraneState value. Until it is set, the int default 0 reads as NOT_ASSIGNED, not
     * NOT_DEFINED.
     */
    protected int    state;
    protected String expedientCode;
    /**
     * The coordinates default to 0.0 until set, so an unset position cannot be told apart from the
     * real point 0,0.
     */
    protected double craneLat;
    protected double craneLong;
    protected double userLat;
    protected double userLong;
    /**
     * The ETA is kept as text, not a number. It is null until set.
     */
    protected String ETAInMin;

    /**
     * Gets crane's state\n
     * Defined in CraneState class
     *
     * @return int CraneState.XXX
     * @see CraneState
     */
    public int getState() {
        return state;
    }

    /**
     * Sets crane's state\n
     * Defined in CraneState class
     *
     * int CraneState.XXX
     *
     * @see CraneState
     */
    public void setState(int state) {
        // Any int is accepted here. The value is not checked against the CraneState constants.
        this.state = state;
    }

    /**
     * Gets expedient code
     *
     * @return Expedient code String
     */
    public String getExpedientCode() {
        return expedientCode;
    }

    /**
     * Sets expedient code
     */
    public void setExpedientCode(String expedientCode) {
        this.expedientCode = expedientCode;
    }

    /**
     * Gets crane latitude
     *
     * @return double Crane latitude
     */
    public double getCraneLat() {
        return craneLat;
    }

    /**
     * Sets crane latitude
     */
    public void setCraneLat(double craneLat) {
        this.craneLat = craneLat;
    }

    /**
     * Gets crane longitude
     *
     * @return double Crane longitude
     */
    public double getCraneLong() {
        return craneLong;
    }

    /**
     * Sets crane longitude
     */
    public void setCraneLong(double craneLong) {
        this.craneLong = craneLong;
    }

    /**
     * Gets user latitude
     *
     * @return double User latitude
     */
    public double getUserLat() {
        return userLat;
    }

    /**
     * Sets user latitude
     */
    public void setUserLat(double userLat) {
        this.userLat = userLat;
    }

    /**
     * Gets user longitude
     *
     * @return double User longitude
     */
    public double getUserLong() {
        return userLong;
    }

    /**
     * Sets user longitude
     */
    public void setUserLong(double userLong) {
        this.userLong = userLong;
    }

    /**
     * Gets the estimated crane time of arrival.\n
     * Time is expressed in minutes
     *
     * @return String Estimated time of arrival
     */
    public String getETAInMin() {
        return ETAInMin;
    }

    /**
     * Sets the estimated crane time of arrival.\n
     * Time is expressed in minutes
     */
    public void setETAInMin(String ETAInMin) {
        this.ETAInMin = ETAInMin;
    }
}
