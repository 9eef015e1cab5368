/*
 * Holds the four contact fields and serializes them itself. getJsonData builds a fresh JSONObject
 * from the current fields each time, and setJsonData keeps nothing, so the stored text always
 * mirrors the fields at the moment of backup. The load flag is set from outside; the field setters
 * do not touch it.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name and contacts the user enters before sending a voice message to the station
 * (AudioRecorderActivity); kept in preferences between runs.
 */
public class UserInfo implements JsonStorable {

    private boolean isLoadComplete;

    private String firstName;
    private String lastName;
    private String email;
    private String telephone;

    /**
     * Set once the fields hold a parsed or user-entered value.
     */
    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * Built from the fields under the keys UserInfoParser reads, since the dialog changes the
     * fields directly.
     */
    @Override
    public String getJsonData() {
        // JSONObject.put with a null value removes the key, so a field never entered is left out
        // of the output instead of being written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("email", email);
            json.put("telephone", telephone);
        } catch (JSONException e) {
            // On failure the keys put so far stay, so a partial object is returned rather than
            // nothing.
            LogFactory.get().e(UserInfo.class, "fail to get json", e);
        }
        return json.toString();
    }

    /**
     * Nothing to keep: getJsonData is built from the fields.
     */
    @Override
    public void setJsonData(String data) {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

}
