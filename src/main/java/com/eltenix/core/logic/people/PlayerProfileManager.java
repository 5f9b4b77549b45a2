package com.eltenix.core.logic.people;

/**
 * Handed out by SdkCore.getPlayerProfiles(); the people data itself is kept per user in
 * PlayerPreferences.
 */
public class PlayerProfileManager {
}
