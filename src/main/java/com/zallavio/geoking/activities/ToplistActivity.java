/*
 * Shows a paged leaderboard that switches between a global list and a friends list. It loads ten
 * users at a time from a server endpoint and appends them to one users list that backs the
 * adapter. onCreate wires the two toggle buttons, builds the list view and requests the first
 * page. Scrolling near the end requests the next page, using the current list size as the offset.
 * Each list reset bumps a generation counter so that responses to older requests are dropped.
 * Non-premium users first see a purchase popup, and the screen closes if they are still not
 * premium when it returns.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.ToplistAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.models.ToplistUser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToplistActivity extends ActionBarActivity {
	private ToplistAdapter toplistAdapter;
	/**
	 * Shared with the adapter by reference, so each change here needs a refreshListView call to
	 * become visible.
	 */
	private ArrayList<ToplistUser> users;
	/**
	 * Chooses which endpoint loadToplist calls, and in global mode long-press deletion is turned
	 * off.
	 */
	private boolean toplistTypeGlobal;
	/**
	 * Set by the scroll listener before it asks for a page, and cleared when a response for the
	 * current generation has been handled, so further scroll events don't stack requests.
	 */
	private boolean loadingUsers;
	/**
	 * Becomes true once a page comes back with fewer than 10 users; loadToplist then does nothing
	 * until a reset clears it.
	 */
	private boolean endReached;
	/**
	 * Captured by each request and compared on completion, so responses that arrive after a list
	 * switch or reset are ignored.
	 */
	private int toplistGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toplist_view);

		// Setup action bar
		GeoKing geoKing = (GeoKing) getApplicationContext();
		geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.TOPLIST_TITLE));

		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

		final Button globalButton = (Button) findViewById(R.id.toplist_globalButton);
		final Button friendsButton = (Button) findViewById(R.id.toplist_friendsButton);
		globalButton.setTypeface(titanOne);
		globalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GeoKing)getApplicationContext()).playButtonClick();
				globalButton.setBackgroundResource(R.drawable.blue_resizeable_button);
				friendsButton.setBackgroundResource(R.drawable.gray_resizeable_button);
				toplistTypeGlobal = true;
				endReached = false;
				// Clearing comes before the load because loadToplist sends users.size() as the
				// offset, so this makes the new list start at 0.
				users.clear();
				toplistGeneration++;
				refreshListView();
				loadToplist();
			}
		});

		friendsButton.setTypeface(titanOne);
		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GeoKing)getApplicationContext()).playButtonClick();
				friendsButton.setBackgroundResource(R.drawable.blue_resizeable_button);
				globalButton.setBackgroundResource(R.drawable.gray_resizeable_button);
				toplistTypeGlobal = false;
				endReached = false;
				users.clear();
				toplistGeneration++;
				refreshListView();
				loadToplist();
			}
		});

		// Setup list view
		users = new ArrayList<ToplistUser>();
		// The adapter is built around the users list created just above, so that list must exist
		// before this call.
		setupListView();
		toplistTypeGlobal = true;
		loadToplist();

		if (!geoKing.isPremium()) {
			// Keeps onStop from stopping the music while the popup covers this screen; request
			// code 1001 is checked in onActivityResult.
			GeoKing.keepMusicGoing = true;
			Intent purchasePremiumIntent = new Intent(this, GetPremiumPopupActivity.class);
			startActivityForResult(purchasePremiumIntent, 1001);
			overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
		}

	}

	@Override
	public void onBackPressed() {
		// Leaving by back keeps the music playing for the screen underneath.
		GeoKing.keepMusicGoing = true;
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Send screen view
		((GeoKing) getApplicationContext()).sendScreen("Toplist");
	}

	@Override
	public void onStart() {
		super.onStart();
		((GeoKing)getApplicationContext()).startBackgroundMusic();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Music stops unless the last transition asked to keep it, and the flag is reset so each
		// request covers only one stop.
		if (!GeoKing.keepMusicGoing) {
			((GeoKing) getApplicationContext()).stopBackgroundMusic();
		}
		GeoKing.keepMusicGoing = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001) {
			GeoKing geoKing = (GeoKing) getApplicationContext();
			if (!geoKing.isPremium()) {
				GeoKing.keepMusicGoing = true;
				// A user who is still not premium is sent away, and the music is left running for
				// the screen they return to.
				finish();
			} else {
				loadToplist();
			}
		}

	}

	private void setupListView() {
		final ListView listView = (ListView) findViewById(R.id.toplist_listView);

		// The adapter and listeners are attached only once; later calls only refresh the rows.
		if (toplistAdapter == null) {
			toplistAdapter = new ToplistAdapter(this, R.layout.facebook_friend_view, users);
			listView.setAdapter(toplistAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
					ToplistUser user = users.get(position);
					if (user != null) {
						((GeoKing) getApplicationContext()).playButtonClick();

						Intent i = new Intent(ToplistActivity.this, StatisticsActivity.class);
						i.putExtra("user_id", user.Id);
						GeoKing.keepMusicGoing = true;
						startActivity(i);
					}
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning false leaves the long press unhandled, so deletion is offered only
					// in the friends list.
					if (toplistTypeGlobal) {
						return false;
					}

					final ToplistUser friend = users.get(position);

					new AlertDialog.Builder(ToplistActivity.this)
							.setTitle(R.string.DELETE_FRIEND_TITLE)
							.setMessage(R.string.DELETE_FRIEND_TEXT)
							.setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteFriend(friend.Id);
								}
							})
							.setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();

					return true;
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Load more users when near the end of the list
					if (view.getLastVisiblePosition() >= (toplistAdapter.getCount() - 2)) {
						if (!endReached && !loadingUsers) {
							// The flag is raised before the request starts so that another state
							// change during the request can't start a second page.
							loadingUsers = true;
							loadToplist();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}

		refreshListView();
	}

	private void deleteFriend(long userId) {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("u", "" + userId);

		GeoKing.doPostRequestToEndpoint("delete-friend.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				// A null response, unparsable JSON or an "error" key all show the same failure
				// dialog.
				if (results != null) {
					try {
						JSONObject jsonResults = new JSONObject(results);
						if (!jsonResults.has("error")) {
							// On success the list is reloaded from offset 0 under a new
							// generation; endReached is cleared before loadToplist, which would
							// otherwise return at once.
							users.clear();
							toplistGeneration++;
							refreshListView();
							endReached = false;
							loadToplist();
						} else {
							new AlertDialog.Builder(ToplistActivity.this)
									.setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
									.setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
									.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert)
									.show();
						}
					} catch (Exception ex) {
						new AlertDialog.Builder(ToplistActivity.this)
								.setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
								.setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
								.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}

				} else {
					new AlertDialog.Builder(ToplistActivity.this)
							.setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
							.setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
							.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
			}
		});
	}

	private void refreshListView() {
		// Set last flag
		for (int i = 0; i < users.size(); i++) {
			if (i == (users.size() - 1)) {
				users.get(i).IsLast = true;
			} else {
				users.get(i).IsLast = false;
			}
		}

		// runOnUiThread runs this at once if already on the UI thread, and otherwise posts it
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toplistAdapter.notifyDataSetChanged();
			}
		});
	}

	private void loadToplist() {
		// Once a short page has arrived, no more requests are made until a reset clears the flag.
		if (endReached) {
			return;
		}

		String url = "get-toplist.php";

		if (!toplistTypeGlobal) {
			url = "get-friends-toplist.php";
		}

		Dictionary<String, String> params = new Hashtable<String, String>();
		// "c" is the page size and must match the 10 used in handleToplistResults; "o" is the
		// number of users already loaded, for example 20 after two full pages.
		params.put("c", "10");
		params.put("o", "" + users.size());

		// If the list is switched or reset while this request is in flight, the counter will
		// differ and the response is discarded.
		final int generation = toplistGeneration;
		GeoKing.doPostRequestToEndpoint(url, params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				if (generation != toplistGeneration) {
					return;
				}
				handleToplistResults(results);
				loadingUsers = false;
			}
		});
	}

	private void handleToplistResults(String results) {
		if (results != null) {
			try {
				JSONObject jsonResults = new JSONObject(results);
				if (!jsonResults.has("error")) {
					JSONArray usersArr = jsonResults.getJSONArray("data");

					// For example, a page of 7 ends paging; a page of exactly 10 leaves it open,
					// so the next page may come back empty.
					endReached = usersArr.length() < 10;

					for (int i = 0; i < usersArr.length(); i++) {
						JSONObject user = usersArr.getJSONObject(i);

						ToplistUser toplistUser = new ToplistUser();
						toplistUser.Id = user.getLong("id");
						toplistUser.Position = user.getInt("position");
						toplistUser.Username = user.getString("username");
						// Only premium is optional (missing means 0, so false); a missing required
						// field throws, the failure dialog appears, and users added earlier in
						// this loop stay in the list.
						toplistUser.Premium = user.optInt("premium") == 1;
						toplistUser.Level = user.getInt("level");

						users.add(toplistUser);
					}

					refreshListView();
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
							.setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
							.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}

			} catch (Exception ex) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
						.setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
						.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
					.setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
					.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
	}
}
