/*
 * Collects typed key/value parameters for a custom event in three maps, with one cap on their
 * combined count taken from the network config. Each public put method ignores a null key and
 * checks hasRoom against the total size. It then delegates to putNumber or putStringValue, which
 * validate encoding and store the pair. Over the cap, the call only writes a debug log. The
 * package-private getters expose the live maps.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkConfig;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.encoding.EncodingValidator;
import com.eltenix.core.utils.log.DevLog;

import java.io.Serializable;
import java.util.HashMap;

public final class CustomEventParams implements Serializable{
	private static final long serialVersionUID = 1L;
	
	// =========================================================================
	// Fields
	// =========================================================================
	private static final String tag = CustomEventParams.class.getSimpleName();
	/**
	 * This field is static, so each constructor call overwrites the cap for every instance. It
	 * falls back to 10 when no network config exists.
	 */
	private static int maxParams = 10;
	
	private HashMap<String, Number> numbers = new HashMap<String, Number>();
	private HashMap<String, String> strings = new HashMap<String, String>();
	private HashMap<String, Long> longs = new HashMap<String, Long>();
	
	// =========================================================================
	// Ctors / Dtors / Destroy
	// =========================================================================
	public CustomEventParams(){
		NetworkConfig networkConfig = SdkCore.getInstance().getNetworkConfig();
		maxParams = (networkConfig == null) ? 10 : networkConfig.getEventParamsCount();		
	}
	
	// =========================================================================
	// Methods
	// =========================================================================

	private void putNumber(String key, Number number) {
	    try {
	        // A null key or value stores nothing. If validation throws, the exception is logged
	        // and the pair is not stored.
	        if(key!=null && number!=null) {
	        	EncodingValidator.validate(key, "UTF-8");
	            numbers.put(key, number);
	        }
	    }
	    catch (Exception e) {
	        DevLog.error("ElteNix", "", e);
	    }
	}
	
	private void putStringValue(String key, String value) {
		try {
			// Both key and value are validated before storing. A null value is dropped even though
			// the caller already passed the room check.
			if(key!=null && value != null) {
				EncodingValidator.validate(key, "UTF-8");
				EncodingValidator.validate(value, "UTF-8");
				strings.put(key, value);
			}
		}
	    catch (Exception e) {
	        DevLog.error("ElteNix", "", e);
	    }
	}
	
	/**
	 * Uses a strict less-than: with maxParams 10 and 10 stored pairs, further puts are refused.
	 * Reusing an existing key also needs room, even though it would replace a value rather than
	 * add one.
	 */
	private boolean hasRoom(){
	    // Check the size of our total parameters we've grabbed
	    return size() < maxParams;
	}
	
	// =========================================================================
	// Getters / Setters
	// =========================================================================
	HashMap<String, Long> getLongs() {
		return longs;
	}

	HashMap<String, Number> getNumbers() {
		return numbers;
	}

	int size() {
		// This is the total across all three maps, and it is the number the cap applies to.
		return numbers.size() + strings.size() + longs.size();
	}

	HashMap<String, String> getStrings() {
		return strings;
	}

	/** Add a key/value pair */
	public void putDouble(String key, double value) {
        if (key == null) {
            return;
        }
        
        if (hasRoom()) {
        	// The value is autoboxed into the numbers map. The float, int and long variants below
        	// do the same, so all numeric types share one map.
        	putNumber(key, value);
        } else {
            DevLog.debug(tag, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
	}

	/** Add a key/value pair */
	public void putFloat(String key, float value) {
        if (key == null) {
            return;
        }
        
        if (hasRoom()) {
        	putNumber(key, value);
        } else {
            DevLog.debug("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
	}

	/** Add a key/value pair */
	public void putInt(String key, int value) {
        if (key == null) {
            return;
        }
        
        if (hasRoom()) {
        	putNumber(key, value);
        } else {
            DevLog.debug("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
	}

	/** Add a key/value pair */
	public void putLong(String key, long value) {
        if (key == null) {
            return;
        }
        
        if (hasRoom()) {
        	putNumber(key, value);
        } else {
            DevLog.debug("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
	}

	/** Add a key/value pair */
	public void putString(String key, String value) {
        if (key == null) {
            return;
        }
        
        if (hasRoom()) {
        	putStringValue(key, value);
        } else {
            DevLog.debug("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
	}
}
