/*
 * Shows earlier opponents for starting a challenge, with header items mixed in among opponent
 * rows. getView builds each row once into a cell cached under a key and rebinds it on every call.
 * Header items show their Username as a title. Opponent rows show a name, an avatar and a play
 * button that asks the hosting activity to start a challenge with that opponent's Id.
 */
package com.zallavio.geoking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.CreateChallengePreviousOpponentsActivity;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.PreviousOpponent;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.HashMap;
import java.util.List;

/**
 * Header and previous-opponent cells, cached by key like FacebookFriendsAdapter; the context must
 * be a CreateChallengePreviousOpponentsActivity, as the play button casts it.
 */
public class PreviousOpponentsAdapter extends ArrayAdapter<PreviousOpponent> {
	/**
	 * Layout inflated for opponent rows; headers use the shared section header layout.
	 */
	int resource;
	Context context;
	Typeface fontTitanOne;
	/**
	 * Cells keyed by header or by position and opponent id, emptied once it holds more than 40.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	private ImageFetcher mProfileImageFetcher;

	public PreviousOpponentsAdapter(Context context, int resource, List<PreviousOpponent> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;

		mProfileImageFetcher = ((GeoKing)context.getApplicationContext()).getImageFetcher(200);
		fontTitanOne = Typeface.createFromAsset(context.getAssets(), "fonts/TitanOne-Regular.ttf");
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		PreviousOpponent opponent = getItem(position);
		// 0 for header items and 1 for opponents, matching the two types counted above.
		return opponent.IsHeader ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PreviousOpponent opponent = getItem(position);

		String cellKey;
		if (opponent.IsHeader) {
			cellKey = "HEADER_CELL";
		} else {
			// Position is part of the key; for example, opponent 42 at position 3 uses
			// "OPPONENT_CELL_3_42".
			cellKey = "OPPONENT_CELL_" + position + "_" + opponent.Id;
		}

		// The whole cache is dropped at once, so the next calls inflate fresh cells.
		if (cells.size() > 40) {
			cells.clear();
		}

		RelativeLayout opponentView;
		if (cells.get(cellKey) == null) {
			opponentView = new RelativeLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (opponent.IsHeader) {
				vi.inflate(R.layout.list_view_section_header_view, opponentView, true);
			} else {
				vi.inflate(resource, opponentView, true);
			}

			cells.put(cellKey, opponentView);
		} else {
			opponentView = cells.get(cellKey);
		}

		if (opponent.IsHeader) {
			TextView listViewSectionHeaderTitle = (TextView) opponentView.findViewById(R.id.listViewSectionHeader_title);
			listViewSectionHeaderTitle.setTypeface(fontTitanOne);
			// Header items reuse the Username field as their section title.
			listViewSectionHeaderTitle.setText(opponent.Username);

		} else {
			// The activity never sets IsLast, so the last row is taken from the position.
			if (opponent.IsLast || position == getCount() - 1) {
				opponentView.findViewById(R.id.previousOpponent_container).setBackgroundResource(R.drawable.list_item_bg_last);
			} else {
				opponentView.findViewById(R.id.previousOpponent_container).setBackgroundResource(R.drawable.list_item_bg);
			}

			TextView opponentUsername = (TextView) opponentView.findViewById(R.id.previousOpponent_username);
			opponentUsername.setTypeface(fontTitanOne);
			opponentUsername.setText(opponent.Username);

			SquareImage profileImageView = (SquareImage) opponentView.findViewById(R.id.previousOpponent_profileImage);

			if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
				// The avatar is looked up by the opponent's user id and only requested once an
				// installation exists.
				mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + opponent.Id, profileImageView);
			}

			profileImageView.setPremium(opponent.Premium);
			profileImageView.setUserId(opponent.Id);

			Button playButton = (Button) opponentView.findViewById(R.id.previousOpponent_playButton);
			playButton.setTypeface(fontTitanOne);
			playButton.setOnTouchListener(new ButtonPressTouchListener());
			// Each bind installs a new listener that captures this call's opponent, so a reused
			// cell never starts a challenge with a stale id.
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CreateChallengePreviousOpponentsActivity)context).CreateChallenge(opponent.Id);
				}
			});
		}

		return opponentView;
	}
}
