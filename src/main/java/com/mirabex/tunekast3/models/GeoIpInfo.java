/*
 * Plain holder filled only through setters. It parses nothing, so the coordinates and names keep
 * whatever text the service returned.
 */
package com.mirabex.tunekast3.models;

/**
 * Location of the device's public IP address as given by a geo-ip service. Latitude and longitude
 * are kept as the strings the service sent.
 */
public class GeoIpInfo {

    private String ip;
    private String countryCode;
    private String countryName;
    /**
     * Strings, not numbers: no range or format check happens here, so an empty or malformed value
     * is kept as it is.
     */
    private String latitude;
    private String longitude;
    /**
     * -1 when the service gave no numeric region code.
     */
    private int regionCode;
    private String regionName;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Until this runs, the field holds Java's default 0, not -1, so an object never given a region
     * code reads as 0.
     */
    public void setRegionCode(int regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

}
