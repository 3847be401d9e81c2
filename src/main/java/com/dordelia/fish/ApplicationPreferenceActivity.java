package com.dordelia.fish;

/**
 * The settings on API 11 and up: the same advanced and about preferences that SimplePrefActivity
 * gives below 11.
 */
public class ApplicationPreferenceActivity extends SimplePrefActivity {
}
