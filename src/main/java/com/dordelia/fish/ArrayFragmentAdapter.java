/*
 * Merges several child pager adapters into one pager adapter, so their pages appear one after
 * another in the order they were passed to add. Each lookup walks the children, subtracting each
 * child's count from the position until it falls inside one child. Children are kept in a list
 * that add appends to.
 */
package com.dordelia.fish;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

class ArrayFragmentAdapter extends
		FragmentStatePagerAdapter {
	ArrayList<FragmentStatePagerAdapter> data = new ArrayList<FragmentStatePagerAdapter>();
	private TabActivity tabActivity;

	public ArrayFragmentAdapter(TabActivity tabActivity) {
		super(tabActivity.getSupportFragmentManager());
		this.tabActivity=tabActivity;
	}

	@Override
	public Fragment getItem(int position) {
		// For example, with child counts 3 and 2, position 4 skips the first child, becomes 1, and
		// returns item 1 of the second.
		for (FragmentStatePagerAdapter f : data) {
			if (f.getCount() > position) {
				return f.getItem(position);
			}
			position -= f.getCount();
		}
		// Reached only when the position is at or beyond the combined count.
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		for (FragmentStatePagerAdapter f : data) {
			if (f.getCount() > position) {
				return f.getPageTitle(position);
			}
			position -= f.getCount();
		}
		return null;
	}

	@Override
	public int getCount() {
		int amount = 0;
		for (FragmentStatePagerAdapter f : data) {
			amount += f.getCount();
		}
		return amount;
	}

	public void add(FragmentStatePagerAdapter ad) {
		data.add(ad);
	}
}
