/*
 * Abstract SherlockFragment base whose subclasses implement scrollToTop.
 */
package com.dordelia.fish;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class ScrollableSherlockFragment extends SherlockFragment {
	abstract public void scrollToTop();
}
