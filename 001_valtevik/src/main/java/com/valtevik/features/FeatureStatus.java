package com.valtevik.features;

/**
 * Only DISABLED turns a feature off; DEFAULT counts as enabled.
 */
public enum FeatureStatus {
	/**
	 * Enable the feature
	 */
	ENABLED,
	/**
	 * Disable the feature
	 */
	DISABLED,
	/**
	 * Use the default settings
	 */
	DEFAULT;
}
