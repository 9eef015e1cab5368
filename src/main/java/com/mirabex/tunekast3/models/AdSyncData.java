package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

/**
 * Class holds ad synchronization id.
 * 
 */
public class AdSyncData {
    /**
     * Flag for enabling/disabling log records controlled by this class.
     */
    public static boolean DEBUG_LOG_AD_SYNC;

    /**
     * ad synchronization id
     */
    private String adSyncId;

    /**
     * 
     * @return ad synchronization id
     */
    public String getAdSyncId() {
        return adSyncId;
    }
    
    /**
     * @return ad synchronization id which can be used as parameter value
     * <br> At present, it just strips "ak=" part from it
     */
    public String getAdSyncIdParam() {
    	// Returns "" unless the id starts with "ak="; for example "ak=123" gives "123" and "123"
    	// gives "".
    	String result = "";
    	
    	if (!TextUtils.isEmpty(adSyncId) && adSyncId.startsWith("ak=")) {
    		result = adSyncId.substring(3);
    	}
    	
    	return result;
    }
    
    /**
     * 
     * Ad synchronization id setter.
     * 
     * @param adSyncId
     */
    public void setAdSyncId(String adSyncId) {
		this.adSyncId = adSyncId;
	}

    @Override
    public String toString() {
        return "AdSyncData [Id=" + adSyncId + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((adSyncId == null) ? 0 : adSyncId.hashCode());
        return result;
    }
    
    /**
     * Compares class field values.<br/>
     * @param obj object to compare with
     * @return fullEquality result.
     */
    public boolean fullEquals(Object obj) {
        // Gives the same result as equals(), since adSyncId is the only field.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdSyncData other = (AdSyncData) obj;
        if (adSyncId == null) {
            if (other.adSyncId != null)
                return false;
        } else if (!adSyncId.equals(other.adSyncId))
            return false;
        return true;
    }

    /**
     * Compares only for 'adSyncId' value equality.
     * @return equality result of {@link AdSyncData#adSyncId}.
     */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
            return true;
    	}
    	
        if (obj == null) {
            return false;
    	}
    	
        if (getClass() != obj.getClass()) {
            return false;
    	}
        
        AdSyncData other = (AdSyncData) obj;
        if (adSyncId == null) {
        	if (other.adSyncId != null) {
                return false;
        	}
        } else {
        	// Returns straight away on a non-null id because no other field is compared.
        	return adSyncId.equals(other.adSyncId);
        }
        
        return true;
    }

    /**
     * Simple logging which calls only if {@link AdSyncData#DEBUG_LOG_AD_SYNC}
     * is set to true.
     * @param message
     */
    public static void log(String message) {
        // All three log methods print nothing unless the static flag is set.
        if (DEBUG_LOG_AD_SYNC) {
            LogFactory.get().i(AdSyncData.class, message);
        }
    }
    
    
    public static void log_e(String message) {
        if (DEBUG_LOG_AD_SYNC) {
            LogFactory.get().e(AdSyncData.class, message);
        }
    }
    
    public static void log_e(String message, Throwable e) {
        if (DEBUG_LOG_AD_SYNC) {
            LogFactory.get().e(AdSyncData.class, message, e);
        }
    }
    
}
