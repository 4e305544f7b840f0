/*
 * Hosts one DetailsFragment in the window's content area, passing the intent's extras through as
 * its arguments.
 */
package com.fenvirix.vegetarianrecipes;

import android.app.Activity;
import android.os.Bundle;

/**
 * starts DetailsFragment with the recipe id of its intent under "ids"
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped after recreation, when the restored fragment already exists.
		if (savedInstanceState == null) {
			DetailsFragment fragment = new DetailsFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
