package com.valtevik.features;

/**
 * Names are looked up by their constant name, both in the environment and in the server
 * configuration.
 */
public enum FeatureKeys {
	/**
	 * Feature to enable/disable real-time update notifications.
	 */
	REAL_TIME_NOTIFICATIONS;
}
