package com.draderen.raccsdk.domain.entities.profile;

import android.content.Context;

import com.draderen.raccsdk.utils.Keychain;

import java.io.Serializable;

/**
 * The user of the SDK. The user id and token that the login returns are kept in the Keychain, not
 * in the object, so they outlive it and survive the app's restarts.
 */
public class UserProfile implements Serializable {

    private static final String KEYCHAIN_USER_ID = "user_id";
    private static final String KEYCHAIN_TOKEN = "token";

    private int clientID = ClientID.NOT_DEFINED;
    private String language;
    private String phone;
    private String dni;
    private String name;
    private String surname;
    private String mail;

    public int getClientID() {return clientID;}

    public void setClientID(int clientID) {this.clientID = clientID;}

    public String getLanguage() {return language;}

    public void setLanguage(String language) {this.language = language;}

    public String getPhone() {return phone;}

    public void setPhone(String phone) {this.phone = phone;}

    public String getDni() {return dni;}

    public void setDni(String dni) {this.dni = dni;}

    public String getName() {return name;}

    public void setName(String name) {this.name = name;}

    public String getSurname() {return surname;}

    public void setSurname(String surname) {this.surname = surname;}

    public String getMail() {return mail;}

    public void setMail(String mail) {this.mail = mail;}

    public void setUserID(Context context, String userID) {
        Keychain.saveItemToKeychain(context, KEYCHAIN_USER_ID, userID);
    }

    /**
     * null before the first login on this device.
     */
    public String getToken(Context context) {
        return Keychain.getItemFromKeychain(context, KEYCHAIN_TOKEN);
    }

    public void setToken(Context context, String token) {
        Keychain.saveItemToKeychain(context, KEYCHAIN_TOKEN, token);
    }
}
