package com.base.swapi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.base.swapi.chat.DialogFragment;
import com.base.swapi.compass.SwapiCompassNew;
import com.base.swapi.livefeed.LiveFeedFragmentNew;

/**
 * Builds the tab pages on demand and lets the fragment manager save and drop their state.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
	int NumOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

	FragmentManager fragmentManager;


	public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
		super(fm);
		
		Titles = mTitles;
		NumOfTabs = mNumbOfTabs;
	}

	//Return the Fragment associated with a specified position.
	@Override
	public Fragment getItem(int position) {
		Fragment item = null;
		// Only positions 0 to 2 have a fragment. Any other position yields null.
		switch (position) {
		case 0:
			item = new LiveFeedFragmentNew();
			break;
		case 1:
			item = new DialogFragment();
			break;
		case 2:
			item = new SwapiCompassNew();
			break;

		}
		
		return item;
	}

	// This method return the titles for the Tabs in the Tab Strip
	@Override
	public CharSequence getPageTitle(int position) {
		return Titles[position];
	}

	// Return the number of views available.
	@Override
	public int getCount() {
		// Fixed at 3 regardless of NumOfTabs, so the pager never asks for position 3.
		return 3;
	}
}
