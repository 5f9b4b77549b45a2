/*
 * Aggregates in-game purchases into one metric whose JSON is an "entries" array with one object
 * per purchase. Merging appends another metric's purchase objects, and addField writes an extra
 * into every stored purchase. The entry count is simply the list size.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InGamePurchaseMetric extends AggregatedMetric<InGamePurchaseMetric>{

	private static final long serialVersionUID = 1L;
	private String metricName;
	/**
	 * This is a copy-on-write list, so the loops here iterate a snapshot. Purchases added by a
	 * concurrent merge don't disturb a toJson or addField already in progress.
	 */
	private CopyOnWriteArrayList<InGamePurchaseData> purchases = new CopyOnWriteArrayList<>();

	// =========================================================================
	// Ctors / Dtors / Destroy
	// =========================================================================
	protected InGamePurchaseMetric(){
		// Passes a null name and code to the parent. No constructor here takes data, so the
		// purchase list starts empty.
		super(null, null);
	}

	// =========================================================================
	// Getters / Setters
	// =========================================================================
	public String getMetricName(){
		return metricName;
	}

	// =========================================================================
	// Inherited Methods
	// =========================================================================
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			JSONArray arr = new JSONArray();
			
			for(InGamePurchaseData data : purchases){
				JSONObject jobj = new JSONObject();
				jobj.put("purchaseId", data.getPurchaseId());
				jobj.put("purchaseAmount", data.getPurchaseAmount());
				jobj.put("purchasePriceCurrency", data.getPurchasePriceCurrency());
				jobj.put("purchasePrice",  data.getPurchasePrice());
				jobj.put("purchaseType", data.getPurchaseType());
				jobj.put("timestamp", data.getTimestamp());				
				// Extras are appended after the fixed keys. What happens when an extra reuses one
				// of those keys is decided by appendExtras in the parent.
				appendExtras(jobj, data.getExtras());
				
				arr.put(jobj);
			}
			
			json.put("entries", arr);
		} catch(JSONException e){
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public void addField(String key, Object value) {
		for(InGamePurchaseData gameData : purchases){
			gameData.putExtra(key, value);
		}
	}
	
	@Override
	public int getEntriesCount() {
		return purchases.size();
	}

	@Override
	public boolean merge(InGamePurchaseMetric metric) {
		if(metric != null){
			// Adds the same data objects rather than copies, so a later addField on either metric
			// changes purchases seen by both.
			purchases.addAll(metric.purchases);
			return true;
		}
		
		return false;
	}
}
