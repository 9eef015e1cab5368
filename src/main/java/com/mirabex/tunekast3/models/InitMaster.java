/*
 * Plain holder for the two strings of the init answer, written through setters. Nothing here reads
 * or checks them.
 */
package com.mirabex.tunekast3.models;

/**
 * Answer of the init request: the source name and the URL to load next.
 */
public class InitMaster {

    private String src;
    private String url;

    public void setSrc(String src) {
        this.src = src;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
