/*
 * Builds the main menu's rows from MainMenuChallenge items, using three layouts: the profile row,
 * section headers and match rows. getView takes a cell from a key-based cache, or inflates a new
 * one, and hands it to fillProfile, fillSectionHeader or fillMatch. Those methods rebind every
 * field on each call, because a cached cell outlives changes to its item's data. Taps on row
 * buttons go back to the hosting activity through the context field. Avatars come from the
 * application's shared 200-pixel image fetcher.
 */
package com.zallavio.geoking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.MainMenuActivity;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.LevelNumberView;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.MainMenuChallenge;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.HashMap;
import java.util.List;

/**
 * Main menu rows: the user's profile, the three section headers and the matches. The profile row
 * carries the level in unreadCount and the own username in opponentUsername. The context must be
 * a MainMenuActivity, as the header and invitation buttons cast it.
 */
public class MainMenuListViewAdapter extends ArrayAdapter<MainMenuChallenge> {
	/**
	 * Layout inflated for the profile row; section headers and matches use fixed layouts instead.
	 */
	int resource;
	Context context;
	Typeface fontTitanOne;
	/**
	 * Cells built so far, keyed by header kind or by position and match id; getView empties it
	 * once it holds more than 40.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	private ImageFetcher mProfileImageFetcher;

	public MainMenuListViewAdapter(Context context, int resource, List<MainMenuChallenge> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;

		// Fetchers are shared per size, so every adapter asking for 200 gets the same instance and
		// its cache.
		mProfileImageFetcher = ((GeoKing)context.getApplicationContext()).getImageFetcher(200);
		// Loaded once per adapter rather than once per row, as every filler below applies it.
		fontTitanOne = Typeface.createFromAsset(context.getAssets(), "fonts/TitanOne-Regular.ttf");
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, here 0 to 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		MainMenuChallenge challenge = getItem(position);
		// 0 is the profile row, 1 a section header and 2 a match.
		if (challenge.isHeader)
			return challenge.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader ? 0 : 1;
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final MainMenuChallenge challenge = getItem(position);

		String cellKey;
		if (challenge.isHeader) {
			// One cell per header kind; the lists always hold exactly one of each.
			cellKey = "HEADER_CELL_" + challenge.challengeType;
		} else {
			// The key includes the position, so the same match at another position gets its own
			// cell; for example, match 17 at position 5 uses "MATCH_CELL_5_17".
			cellKey = "MATCH_CELL_" + position + "_" + challenge.matchId;
		}

		// The whole cache is dropped at once, so the following calls inflate fresh cells until it
		// fills again.
		if (cells.size() > 40) {
			cells.clear();
		}

		RelativeLayout cellView;
		// convertView is not used; cells come only from this map.
		if (cells.get(cellKey) == null) {
			cellView = new RelativeLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The profile check comes first, because the profile item is also marked as a header
			// and would otherwise get the section header layout.
			if (challenge.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader) {
				vi.inflate(resource, cellView, true);
			} else if (challenge.isHeader) {
				vi.inflate(R.layout.main_menu_section_header_view, cellView, true);
			} else {
				vi.inflate(R.layout.main_menu_match_view, cellView, true);
			}

			cells.put(cellKey, cellView);
		} else {
			cellView = cells.get(cellKey);
		}

		// Same branch order as the inflation above, so each filler finds the view ids of the
		// layout it expects.
		if (challenge.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader) {
			fillProfile(cellView, challenge);
		} else if (challenge.isHeader) {
			fillSectionHeader(cellView, challenge);
		} else {
			fillMatch(cellView, challenge);
		}

		return cellView;
	}

	private void fillProfile(RelativeLayout cellView, MainMenuChallenge profile) {
		SquareImage profileImageView = (SquareImage) cellView.findViewById(R.id.mainMenuProfile_profileImage);
		// The own avatar is requested by installation id ("i"), while matches request by user id
		// ("u").
		if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
			mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId(), profileImageView);
		}
		// Set on every bind, so a premium change shows even before the username arrives.
		profileImageView.setPremium(profile.MyUserPremium);

		TextView username = (TextView) cellView.findViewById(R.id.mainMenuProfile_username);
		username.setTypeface(fontTitanOne);

		// The username and level arrive with main-menu-profile.php; until then the row shows only
		// the avatar.
		if (profile.opponentUsername != null) {
			username.setText(profile.opponentUsername);
			((LevelNumberView) cellView.findViewById(R.id.mainMenuProfile_level)).SetLevel(profile.unreadCount);
		}
	}

	private void fillSectionHeader(RelativeLayout cellView, MainMenuChallenge header) {
		TextView title = (TextView) cellView.findViewById(R.id.mainMenuSectionHeader_title);
		title.setTypeface(fontTitanOne);

		Button button = (Button) cellView.findViewById(R.id.mainMenuSectionHeader_button);
		button.setTypeface(fontTitanOne);
		button.setFocusable(false);
		button.setOnTouchListener(new ButtonPressTouchListener());

		// My turn offers a new game, finished offers clearing the finished matches, waiting has
		// no button.
		if (header.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn) {
			title.setText(R.string.MAINMENU_SECTION_YOUR_TURN);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.MAINMENU_NEW_GAME);
			// Each bind replaces the previous listener, so a reused cell never keeps an action
			// from an earlier header kind.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainMenuActivity)context).createMatch();
				}
			});
		} else if (header.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting) {
			title.setText(R.string.MAINMENU_SECTION_WAITING);
			button.setVisibility(View.GONE);
		} else {
			title.setText(R.string.MAINMENU_SECTION_FINISHED);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.MAINMENU_CLEAR);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainMenuActivity)context).clearMatches();
				}
			});
		}
	}

	private void fillMatch(RelativeLayout cellView, final MainMenuChallenge challenge) {
		// The background is set on both branches because a cached cell may move between being last
		// and not last.
		if (challenge.isLast) {
			cellView.findViewById(R.id.mainMenuMatch_container).setBackgroundResource(R.drawable.list_item_bg_last);
		} else {
			cellView.findViewById(R.id.mainMenuMatch_container).setBackgroundResource(R.drawable.list_item_bg);
		}

		SquareImage profileImageView = (SquareImage) cellView.findViewById(R.id.mainMenuMatch_profileImage);
		// A random opponent not yet found has id 0 and gets the question mark.
		if (challenge.opponentId == 0) {
			profileImageView.setImageResource(R.drawable.question_mark);
		} else if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
			// The avatar is only requested once an installation exists.
			mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + challenge.opponentId, profileImageView);
		}
		profileImageView.setPremium(challenge.OpponentPremium);
		// Set for the id-0 case too, so the image view always carries this row's opponent id.
		profileImageView.setUserId(challenge.opponentId);

		TextView username = (TextView) cellView.findViewById(R.id.mainMenuMatch_username);
		username.setTypeface(fontTitanOne);
		username.setText(challenge.opponentUsername);

		TextView specialRegion = (TextView) cellView.findViewById(R.id.mainMenuMatch_specialRegion);
		if (challenge.isSpecial) {
			specialRegion.setVisibility(View.VISIBLE);
			// The local name is preferred, with the plain region name as the fallback.
			specialRegion.setText(challenge.specialRegionLocalName != null ? challenge.specialRegionLocalName : challenge.specialRegionName);
		} else {
			specialRegion.setVisibility(View.GONE);
		}

		// lastAction is in seconds since the epoch.
		TextView lastAction = (TextView) cellView.findViewById(R.id.mainMenuMatch_lastAction);
		// The value is scaled to milliseconds for DateUtils; for example, 1,000 s becomes
		// 1,000,000 ms. The span is shown at minute resolution against the current time.
		lastAction.setText(DateUtils.getRelativeTimeSpanString(challenge.lastAction * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

		TextView unreadCount = (TextView) cellView.findViewById(R.id.mainMenuMatch_unreadCount);
		if (challenge.unreadCount > 0) {
			unreadCount.setVisibility(View.VISIBLE);
			// The count is turned into a string because setText(int) would read the number as a
			// string resource id.
			unreadCount.setText("" + challenge.unreadCount);
		} else {
			unreadCount.setVisibility(View.GONE);
		}

		TextView status = (TextView) cellView.findViewById(R.id.mainMenuMatch_status);
		status.setTypeface(fontTitanOne);
		// The default colour is reset on each bind, since finished rows recolour the status and a
		// cell can be rebound in another state.
		status.setTextColor(0xFF365459);
		View buttonsContainer = cellView.findViewById(R.id.mainMenuMatch_buttonsContainer);
		// Hidden by default; only the invitation branch shows it again.
		buttonsContainer.setVisibility(View.GONE);

		if (challenge.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn) {
			// An unaccepted match in which this user is user2 is an invitation, so accept and
			// decline buttons replace the plain turn text.
			if (!challenge.accepted && challenge.myUserId == challenge.user2Id) {
				// An invitation: the buttons must not take focus, or the row stops being clickable.
				status.setText(R.string.MAINMENU_INVITATION);
				buttonsContainer.setVisibility(View.VISIBLE);

				Button acceptButton = (Button) cellView.findViewById(R.id.mainMenuMatch_acceptButton);
				acceptButton.setTypeface(fontTitanOne);
				acceptButton.setFocusable(false);
				acceptButton.setOnTouchListener(new ButtonPressTouchListener());
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainMenuActivity)context).acceptMatch(challenge.matchId);
					}
				});

				Button declineButton = (Button) cellView.findViewById(R.id.mainMenuMatch_declineButton);
				declineButton.setTypeface(fontTitanOne);
				declineButton.setFocusable(false);
				declineButton.setOnTouchListener(new ButtonPressTouchListener());
				declineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainMenuActivity)context).declineMatch(challenge.matchId);
					}
				});
			} else {
				status.setText(R.string.MATCH_ROUNDS_ROUND_YOUR_TURN);
			}
		} else if (challenge.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting) {
			status.setText(R.string.MATCH_ROUNDS_ROUND_WAITING);
		} else {
			// Same rule as the match screen: a tie counts as lost.
			if (challenge.opponentUserSurrendered || !challenge.myUserSurrendered && challenge.myUserDistance < challenge.opponentUserDistance) {
				status.setText(R.string.MATCH_ROUNDS_GAME_WON);
				status.setTextColor(0xFF83B831);
			} else {
				status.setText(R.string.MATCH_ROUNDS_GAME_LOST);
				status.setTextColor(0xFFB3221B);
			}
		}
	}
}
