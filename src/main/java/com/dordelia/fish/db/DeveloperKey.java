/*
 * Defines one public string constant, DEVELOPER_KEY, for other code to read.
 */
package com.dordelia.fish.db;

public class DeveloperKey {
	public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
}
