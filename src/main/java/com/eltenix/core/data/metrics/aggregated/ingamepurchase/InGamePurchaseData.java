/*
 * Serializable record of one in-game purchase (id, amount, price, currency, type, timestamp) plus
 * a lazily created map of extra fields. InGamePurchaseMetric reads the getters to build JSON and
 * calls putExtra to stamp shared fields on each purchase.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import java.io.Serializable;
import java.util.HashMap;

public final class InGamePurchaseData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// =========================================================================
	// Fields
	// =========================================================================
	private long timestamp;
	private String purchaseId;
	private int purchaseAmount;
	private String purchasePriceCurrency;
	private float purchasePrice;
	private String purchaseType;
	
	/**
	 * Stays null until putExtra or getExtras first needs it.
	 */
	private HashMap<String, Object> extras;

	// =========================================================================
	// Methods
	// =========================================================================
	public void putExtra(String key, Object value) {
		if( extras == null ){
			extras = new HashMap<String, Object>();
		}
		
		// A repeated key replaces the earlier value.
		extras.put(key, value);		
	}
	// =========================================================================
	// Getters / Setters
	// =========================================================================	
	public int getPurchaseAmount() {
		return purchaseAmount;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public float getPurchasePrice() {
		return purchasePrice;
	}
	
	public String getPurchasePriceCurrency() {
		return purchasePriceCurrency;
	}
	
	public String getPurchaseType() {
		return purchaseType;
	}

	public HashMap<String, Object> getExtras() {
		// Creates the map on demand so callers never receive null. The live map is returned, so
		// changing it alters this record.
		if(extras == null){
			extras = new HashMap<String, Object>();
		}
		
		return extras;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
