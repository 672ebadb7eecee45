/*
 * Acts as the home screen once a user is stored locally. Without a stored user it opens
 * LoginActivity and finishes. Otherwise it builds the toolbar and the sliding tabs bound to a
 * ViewPager, then logs the stored user into chat. On a successful chat login, a background task
 * sends the chat account id to the server through CNetworkManager. The options menu opens the
 * swap, profile and terms screens, or clears the stored credentials and returns to login, while
 * the Supersonic agent obtained in onCreate is forwarded onResume and onPause.
 */
package com.base.swapi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.base.swapi.Swapi.CreateSwapActivity;
import com.base.swapi.administorial.TermsOfUse;
import com.base.swapi.authorization.LoginActivity;
import com.base.swapi.chat.ChatService;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CUser;
import com.base.swapi.materialviews.SlidingTabLayout;
import com.base.swapi.profil.ProfileActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.supersonicads.sdk.SSAAdvertiser;
import com.supersonicads.sdk.SSAFactory;

import java.util.List;

public class MainActivity extends ActionBarActivity{

	ViewPagerAdapter viewPagerAdapter;
	ViewPager pager;
	private Toolbar toolbar;

	// Titles
	CharSequence Titles[]={"Livefeed","Messenger","Radar","Neighbors"};

	SlidingTabLayout tabs;
	/**
	 * Only read through isSessionActive; nothing in this class assigns it, so it stays false here.
	 */
	private boolean sessionActive = false;
	/**
	 * Set in onCreate but not read anywhere in this class.
	 */
	private boolean needToRecreateSession = false;

	String appID = "YOUR_APP_ID";
	String secretKey = "YOUR_SECRET_KEY";

	public boolean isSessionActive() {
		return sessionActive;
	}

	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// Class.forName loads and initialises AsyncTask here on the main thread, before
			// updateQuickblox is executed later from the chat login callback.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		//SUPERSONIC
		SSAAdvertiser mSSAAdvertiser = SSAFactory.getAdvertiserInstance();
		// Runs before the stored-user check, so the start is reported even when the activity
		// immediately redirects to login.
		mSSAAdvertiser.reportAppStarted(this);

		// Assigned before the branch on the stored user, so the null guards in onResume and
		// onPause see it on either path.
		mMediationAgent = SupersonicFactory.getInstance();


		final CUser localUser = Utilities.getLocalUser(MainActivity.this);

		// Utilities.getLocalUser builds the user from the JSON saved in preferences. With no user
		// it starts login and calls finish, so this activity does not stay on the back stack.
		if(localUser == null){
			Intent login = new Intent(MainActivity.this,LoginActivity.class);
			startActivity(login);
			finish();
		}else{
			setContentView(R.layout.activity_main);

			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			toolbar.setTitle("");
			tabs = (SlidingTabLayout) findViewById(R.id.tabs);
			tabs.setDistributeEvenly(true);

			// Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
			viewPagerAdapter =  new ViewPagerAdapter(getSupportFragmentManager(),Titles,4);
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(viewPagerAdapter);

			// With a limit of 3 and the three pages the adapter reports, every page is kept alive
			// instead of being destroyed when it scrolls off screen.
			pager.setOffscreenPageLimit(3);

			tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
				@Override
				public int getIndicatorColor(int position) {
					// The position is ignored, so every tab gets the same indicator color.
					return getResources().getColor(R.color.indi2);
				}
			});

			tabs.setViewPager(pager);

			//login chat
			boolean initialised = ChatService.initIfNeed(this);
			// The session needs recreating only when ChatService reports it initialised now and
			// there is saved state, meaning the activity was recreated. Every other case marks the
			// app-wide session active.
			if (initialised && savedInstanceState != null) {
				// We were dead before and have been recreated.
				needToRecreateSession = true;
			} else {
				// chat was online before and nothing happened - just set flag and
				// continue
				SwapiApp.getInstance().setSessionActive(true);
			}

			// build the chat user from the local user
			final QBUser qbUser = new QBUser();
			//CONVERT ID TO CHARASTER STRING
			String id = "";
			// Ids below 10 get a leading zero, so id 7 becomes login "07" while 42 stays "42".
			if(localUser.getId()<10){//IF USER ID LOWER THAN 10 USE 01,02,03 .. FORMAT FOR QUICKBLOX
				id = "0" + String.valueOf(localUser.getId());
			}else{
				id = String.valueOf(localUser.getId());
			}
			qbUser.setLogin(id);

			// Returns null when no password has been saved.
			qbUser.setPassword(Utilities.getSavedPassword(MainActivity.this));


			// call chat service login
			ChatService.getInstance().login(qbUser, new QBEntityCallbackImpl() {

				// Starts updateQuickblox with the local id and the id qbUser holds when login
				// succeeds, then lets the base callback run.
				@Override
				public void onSuccess() {
					//ASYNCTASK TO UPDATE QUICKBLOX
					new updateQuickblox(String.valueOf(localUser.getId()),String.valueOf(qbUser.getId())).execute();


					super.onSuccess();
				}

				@Override
				public void onError(final List errors) {
					// Errors are only shown in a dialog; there is no retry and the tabs stay
					// usable.
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setMessage("chat login errors: " + errors).create().show();
				}
			});
		}

	}

	/**
	 * Sends the chat id to the server off the main thread. The constructor takes the local id
	 * first, but setQuickbloxID receives the chat id first and the local id second.
	 */
	private class updateQuickblox extends AsyncTask<Void, Void, Void> {

		String id;
		String QID;
		public updateQuickblox(String id,String QID){
			this.id = id;
			this.QID = QID;
		}
		@Override
		protected Void doInBackground(Void... params) {
			CNetworkManager networkManager = new CNetworkManager(MainActivity.this);
			networkManager.setQuickbloxID(QID,id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {



		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated action items show.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item starts its activity and returns true below, while unknown ids fall
		// through to the superclass.
		switch(item.getItemId()){
			case R.id.action_addswap:
				Intent createSwap = new Intent(MainActivity.this,CreateSwapActivity.class);
				startActivity(createSwap);
				break;
			case R.id.action_profile:
				Intent profile = new Intent(MainActivity.this,ProfileActivity.class);
				startActivity(profile);
				break;
			case R.id.action_terms:
				Intent terms = new Intent(MainActivity.this,TermsOfUse.class);
				startActivity(terms);
				break;
			// Uses the same preferences file and keys as Utilities, so getLocalUser and
			// getSavedPassword return null afterwards. commit writes synchronously before
			// LoginActivity opens.
			case R.id.action_logout:
				final String PREFS_NAME = "com.base.swapi";
				SharedPreferences localPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				localPreferences.edit().remove("com.base.swapi.localuser").remove("com.base.swapi.security.password").commit();
				ChatService.getInstance().logout();

				Intent logout = new Intent(MainActivity.this,LoginActivity.class);
				// Clears only the activities stacked above an existing LoginActivity. This
				// activity finishes, so back does not return to it.
				logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(logout);
				finish();

				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	//SUPERSONIC STUFF
	private Supersonic mMediationAgent;
	@Override
	protected void onResume() {
		super.onResume();
		// mMediationAgent is set in onCreate before super returns control, so the guard only
		// matters if getInstance yields null.
		if (null != mMediationAgent) {
			mMediationAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mMediationAgent) {
			mMediationAgent.onPause(this);
		}

	}

}
