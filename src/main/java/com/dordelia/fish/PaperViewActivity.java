/*
 * Hosts one page fragment chosen by the intent's "type" extra, MaterialPageFragment or
 * SteelPageFragment, with the up button shown, and hands the "word" extra to its moveTo before
 * adding it.
 */
package com.dordelia.fish;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dordelia.fish.frames.MaterialPageFragment;
import com.dordelia.fish.frames.MyPaperFragment;
import com.dordelia.fish.frames.SteelPageFragment;

public class PaperViewActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyPaperFragment newFragment = null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String type = getIntent().getStringExtra("type");
		if(type.equals("Рукоять"))
		 newFragment= new MaterialPageFragment();
		else if(type.equals("Клинок"))
			  newFragment= new SteelPageFragment();
	
		newFragment.moveTo(getIntent().getStringExtra("word"));
		// The fragment is added only on first creation; after re-creation the fragment manager
		// restores the earlier one, and the one built above is never attached.
		if (savedInstanceState == null) {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.add(android.R.id.content, newFragment);
			ft.commit();

		}
	}

}
