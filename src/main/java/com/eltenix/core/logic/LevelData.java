/*
 * Serializable snapshot of one level: its number, whether it was newly reached (with the timestamp
 * and session of that moment), and per-key integer maps for balance, spent, earned and bought.
 * MetricsStorage keeps one per level and writes these fields to JSON only when the timestamp is
 * non-zero.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {
	private static final long serialVersionUID = 5L;
	private boolean isNew = false;
	private long timestamp = 0;
	private int level = 1;
	private long sessionId;
	private HashMap<String, Integer> balance = new HashMap<String, Integer>();
	private HashMap<String, Integer> spent = new HashMap<String, Integer>();
	private HashMap<String, Integer> earned = new HashMap<String, Integer>();
	private HashMap<String, Integer> bought = new HashMap<String, Integer>();
	private long reserved1; 
	private long reserved2;

	public LevelData() {
	}
	
	public LevelData(int level, boolean isNew) {
		this();
		this.level = level;		
		this.setNew(isNew);
	}

	void setBalance(HashMap<String, Integer> balance){
		if (balance != null){
			// Keeps the caller's map itself, not a copy. A null argument leaves the current
			// balance in place.
			this.balance = balance;
		}
	}	
	
	/**
	 * Makes a shallow clone of the four maps with isNew false and timestamp 0, leaving sessionId
	 * at 0. MetricsStorage.writeLevelData therefore emits no level fields for the copy until
	 * setNew(true) stamps it.
	 */
	LevelData copy() {
		LevelData data = new LevelData();
		data.level = this.level;
		data.isNew = false;
		data.timestamp = 0;
		data.balance = (HashMap<String, Integer>) this.balance.clone();
		data.earned = (HashMap<String, Integer>) this.earned.clone();
		data.spent = (HashMap<String, Integer>) this.spent.clone();
		data.bought = (HashMap<String, Integer>) this.bought.clone();
		data.reserved1 = this.reserved1;
		data.reserved2 = this.reserved2;
		return data;
	}

	HashMap<String, Integer> getBalance(){
		return this.balance;
	}

	HashMap<String, Integer> getBought(){
		return this.bought;
	}

	HashMap<String, Integer> getEarned(){
		return this.earned;
	}

	long getSessionId() {
		return this.sessionId;
	}
	
	HashMap<String, Integer> getSpent(){
		return this.spent;
	}

	public int getLevel(){
		return level;
	}

	public long getTimestamp(){
		return timestamp;
	}
	
	public void setNew(boolean isNew){
		// Acts as a one-way latch: once the level is new, later calls change nothing, even calls
		// with false. The first timestamp and session id are kept.
		if(this.isNew){
			return;
		}
		
		this.isNew = isNew;
		if(this.isNew){
			this.timestamp = DeviceUtils.getCurrentTimeSeconds();
			// SdkCore must hold active user data at the moment a level becomes new.
			this.sessionId = SdkCore.getInstance().getUserData().getActiveUserData().getSessionId();
		}
	}

	@Override
	public String toString(){
		return "\nLevel: " + level +
				"\nTimestamp: " + timestamp +
				"\nIsNew: " + isNew + 
				"\nBalance: " + balance.toString()  +
				"\nSpent: " + spent.toString() +
				"\nEarned: " + earned.toString() + 
				"\nBought: " + bought.toString();
	}
}
