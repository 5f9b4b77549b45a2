/*
 * Buffers metrics per player level for one user. Each level is keyed by its number as a string and
 * holds a UserMetrics with its LevelData plus simple and aggregated metrics. addMetric and
 * addMetricWithFilter can tag a metric with an in-progress list, drop it unless the network config
 * allows it, and count successful adds. initLevel keeps a level and the one after it present, and
 * mergeProgress moves people metrics in from another storage. toJson writes each non-empty level
 * with its level data and its events grouped by metric code.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.encoding.EncodingValidator;
import com.eltenix.core.utils.log.DevLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsStorage implements Serializable{
	private static final long serialVersionUID = 5L;
	private String storageKey;
	private String userId;
	/**
	 * Keys are String.valueOf(level), so any lookup must build its key the same way.
	 */
	private HashMap<String, UserMetrics> levels = new HashMap<String, UserMetrics>();
	/**
	 * Counts successful metric adds plus each initLevel call with isNew true. No code shown here
	 * ever decreases it.
	 */
	private int metricsCount = 0;

	public MetricsStorage() {
		// Every instance therefore starts with levels "1" and "2".
		initLevel(1, null, false);
	}
	
	public MetricsStorage(int level) {
		// Runs the default constructor first, so MetricsStorage(5) holds levels 1, 2, 5 and 6.
		this();
		initLevel(level, null, false);
	}

	// =========================================================================
	// Methods
	// =========================================================================

	private void writeLevelData(JSONObject json, LevelData data) throws JSONException{
		// A zero timestamp writes no level fields at all; this is the case after LevelData.copy or
		// for a level never marked new. Otherwise the session id is added only when non-zero, and
		// each map only when non-empty.
		if(data.getTimestamp() != 0){
			json.put("timestamp", data.getTimestamp());
			if (data.getSessionId() != 0)
				json.put("sessionId", data.getSessionId());
			// Balance
			if (data.getBalance().size() > 0){
				JSONObject joBalance = new JSONObject();
				for (Map.Entry<String, Integer> entry : data.getBalance().entrySet()) {
					String s = entry.getKey();
					EncodingValidator.validate(s, "UTF-8");
					joBalance.put(s, entry.getValue());
				}
				json.put("balance", joBalance);
			}
			// Earned
			if (data.getEarned().size() > 0){
				JSONObject joEarned = new JSONObject();
				for (Map.Entry<String, Integer> entry : data.getEarned().entrySet()) {
					String s = entry.getKey();
					EncodingValidator.validate(s, "UTF-8");
					joEarned.put(entry.getKey(), entry.getValue());
				}
				json.put("earned", joEarned);
			}
			// Spent
			if (data.getSpent().size() > 0){
				JSONObject joSpent = new JSONObject();
				for (Map.Entry<String, Integer> entry : data.getSpent().entrySet()) {
					String s = entry.getKey();
					EncodingValidator.validate(s, "UTF-8");
					joSpent.put(entry.getKey(), entry.getValue());
				}
				json.put("spent", joSpent);
			}
			//Bought
			if (data.getBought().size() > 0){
				JSONObject joBought = new JSONObject();
				for (Map.Entry<String, Integer> entry : data.getBought().entrySet()) {
					String s = entry.getKey();
					EncodingValidator.validate(s, "UTF-8");
					joBought.put(entry.getKey(), entry.getValue());
				}				
				json.put("bought", joBought);
			}
		}
	} 

	void copyLevelsAfter(int level, MetricsStorage origin) {

		for (Map.Entry<String, UserMetrics> entry : origin.levels.entrySet()) {
			// The comparison is strictly greater. With level 3, origin levels 4 and up are copied
			// as empty copies, replacing any entry here under the same key; levels 3 and below are
			// untouched.
			if (entry.getValue().getLevelData().getLevel() > level) {
				UserMetrics copyLevel = entry.getValue().createEmptyCopy();
				levels.put(entry.getKey(), copyLevel);
			}
		}
	}

	synchronized boolean addMetric(int level, Metric metric) {
		return addMetricWithFilter(level, metric, null);
	}

	synchronized boolean addMetricWithFilter(int level, Metric metric, ArrayList<String> inProgressList){
		boolean isAdded = false;
		// A null metric returns false and is not counted.
		if (metric == null || levels == null){
			return isAdded;
		}
		
		// Each name is validated and copied into a new list, so later changes to the caller's list
		// don't reach the metric.
		if (inProgressList != null && inProgressList.size() > 0 ){
			ArrayList<String> inPrList = new ArrayList<String>();
			for(String s : inProgressList){
				EncodingValidator.validate(s, "UTF-8");
				inPrList.add(s);
			}			
			if(metric instanceof AggregatedMetric<?>){
				AggregatedMetric<?> aggregatedMetric = (AggregatedMetric<?>) metric;
				// An aggregated metric gets the field on every entry, while a simple metric gets
				// one value.
				aggregatedMetric.addField("inProgress", inPrList);					
			}
			else{
				metric.putValue("inProgress", inPrList);		
			}
		}
		
		NetworkConfig networkConfig = SdkCore.getInstance().getNetworkConfig();
		// A missing network config rejects every metric. The in-progress tag above has already
		// been applied even when the metric is rejected here.
		boolean isAllowed = (networkConfig != null && networkConfig.isMetricAllowed(metric));
		
		if(!isAllowed){
			return isAdded;
		}
		
		String strLevel = String.valueOf(level);
		// Creates the level on demand with no balance, so metrics for a level not yet initialised
		// are still kept.
		if (levels.get(strLevel) == null) {
			levels.put(String.valueOf(level),new UserMetrics(level, false, null));
		}
		
		isAdded =  levels.get(strLevel).addMetric(metric);
		boolean isCustomEvent = metric instanceof CustomEvent;
		if(isAdded){
			DevLog.debug("ElteNix", "Event Add: " + metric.getName() + (isCustomEvent ? (" '" + ((CustomEvent)metric).getEventName() + "'") : "" ));
		}
		else{
			DevLog.debug("ElteNix", "Failed add " + metric.getName() + " event");
		}
		
		// Only successful adds raise the count.
		if (isAdded){			
			metricsCount++;
		}
		
		return isAdded;
	}
	
	boolean containsEvent(String eventShortName){
		Iterator<Entry<String, UserMetrics>> it = levels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, UserMetrics> levelMetrics = it.next();
			if(levelMetrics.getValue().containsMetric(eventShortName)){
				return true;
			}
		}
		
		return false;
	}
	
	public void mergeProgress(MetricsStorage storage){
		// Returns at once when the other storage has no "pl" metric at any level.
		if(!storage.containsEvent("pl")){
			return;
		}
	
		Iterator<Entry<String, UserMetrics>> it = storage.levels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, UserMetrics> levelMetrics = it.next();
			String levelId = levelMetrics.getKey();
			UserMetrics userMetrics = levelMetrics.getValue();
			PeopleMetric metric = (PeopleMetric) userMetrics.getAggregatedMetrics().get("pl");
			if (metric == null){
				continue;
			}
					
			// Removes the people metric from the source storage, so the argument is changed and
			// its progress moves here.
			userMetrics.getAggregatedMetrics().remove("pl");
			UserMetrics targetUserMetrics = levels.get(levelId);
			if (targetUserMetrics == null){
				targetUserMetrics = new UserMetrics(userMetrics.getLevelData().getLevel(), false, null);
				levels.put(levelId, targetUserMetrics);
			}
			
			// Adds the metric if this level has no "pl" metric yet; otherwise merges it into the
			// existing one.
			if (!targetUserMetrics.getAggregatedMetrics().containsKey("pl")){
				targetUserMetrics.addMetric(metric);
			}
			else{
				((PeopleMetric)targetUserMetrics.getAggregatedMetrics().get("pl")).merge(metric);
			}					
		}
	}
	
	// Getters / Setters
	// =========================================================================

	public String getUserId(){
		return this.userId;
	}

	public String getStorageKey(){
		return this.storageKey;
	}

	public void initLevel(int level, HashMap<String, Integer> balance, boolean isNew){
		// Ensures the level and level+1 both exist. An existing current level gets the isNew flag
		// and balance applied, and a null balance keeps the old one. For example, initLevel(4, b,
		// true) marks level 4 new, stamps its timestamp, and ensures level 5 exists.
		String currentLevel = String.valueOf(level);
		String nextLevel = String.valueOf(level + 1);

		if (!levels.containsKey(currentLevel)){
			levels.put(currentLevel, new UserMetrics(level, isNew, balance));
		}
		else {
			levels.get(currentLevel).getLevelData().setNew(isNew);
			levels.get(currentLevel).getLevelData().setBalance(balance);
		}

		if (!levels.containsKey(nextLevel)){
			levels.put(nextLevel, new UserMetrics(level+1, false, null));
		}

        if (isNew){
			metricsCount++;
        }
	}

	public void setUserId(String userId){
		this.userId = userId;
	}

	public void setStorageKey(String storageKey){
		this.storageKey = storageKey;
	}

	public synchronized int getMetricsCount(){
		return metricsCount;
	}

	/**
	 * Synchronized like addMetric, so a level created by a concurrent add is not read half-built.
	 */
	public synchronized JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{

			Iterator<Entry<String, UserMetrics>> it = levels.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, UserMetrics> pairs = it.next();
				LevelData data = pairs.getValue().getLevelData();
				ArrayList<Metric> metrics = pairs.getValue().getSimpleMetrics();
				HashMap<String, AggregatedMetric> aggregatedMetrics = pairs.getValue().getAggregatedMetrics();

				// A level with no metrics is skipped entirely, even if its level data carries a
				// timestamp.
				if (pairs.getValue().countMetrics() == 0) {
					continue;
				}

				JSONObject levelJs = new JSONObject();
				writeLevelData(levelJs, data);

				JSONObject eventsContainerJs = new JSONObject();

				if (metrics.size() > 0){
					for(Metric metric : metrics){
						// Simple metrics that share a code are gathered into one array under that
						// code.
						if( !eventsContainerJs.has(metric.getCode()) ){
							eventsContainerJs.put(metric.getCode(), new JSONArray());
						}

						eventsContainerJs.getJSONArray(metric.getCode()).put(metric.toJson());
					}
				}

				if(aggregatedMetrics.size() > 0){
					Iterator<Entry<String, AggregatedMetric>> aggregatedIt = aggregatedMetrics.entrySet().iterator();
					while(aggregatedIt.hasNext()){
						Map.Entry<String, AggregatedMetric> aggregateMetric = aggregatedIt.next();
						Metric m = aggregateMetric.getValue();
						// An aggregated metric is written only if no simple metric already used
						// its code. Its value is the "entries" array taken from its own JSON.
						if(!eventsContainerJs.has(m.getCode())){
							eventsContainerJs.put(m.getCode(), m.toJson().get("entries"));
						}
					}
				}

				if (eventsContainerJs.length() > 0){
					levelJs.put("events", eventsContainerJs);
				}

				// The level key is written only when the level has level fields or events.
				if (levelJs.length() > 0){
					json.put(String.valueOf(pairs.getKey()), levelJs);
				}
			}
		} catch (Exception e){
			// Any failure, such as an aggregated JSON without "entries", is logged, and the levels
			// written so far are returned.
			DevLog.error("MetricsStorage", "", e);
		}
		return json;
	}
	
	@Override
	public String toString(){
		return "MetricsStorage{"+
				"userMetrics=" + levels + 
				 '}';
	}
}
