/*
 * Renders a list that mixes section headers and friend rows; each friend row shows an avatar,
 * username and name, plus a play button that asks the hosting activity to create a challenge with
 * that friend. Inflated rows are cached in a map under keys built from header status, position and
 * id, instead of being recycled through convertView. The cache is emptied once it holds more than
 * 40 entries. The play button casts the context to the challenge-creation activity, so the adapter
 * must be built with that activity as its context.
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
import com.zallavio.geoking.activities.CreateChallengeFacebookFriendsActivity;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.FacebookFriend;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.HashMap;
import java.util.List;

public class FacebookFriendsAdapter extends ArrayAdapter<FacebookFriend> {
	int resource;
	Context context;
	Typeface fontTitanOne;
	/**
	 * Maps a cell key to its inflated row; see getView for the key format.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	private ImageFetcher mProfileImageFetcher;

	public FacebookFriendsAdapter(Context context, int resource, List<FacebookFriend> items) {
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
		FacebookFriend friend = getItem(position);
		// Type 0 is for headers and type 1 for friend rows.
		return friend.IsHeader ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final FacebookFriend friend = getItem(position);

		String cellKey;
		if (friend.IsHeader) {
			// Every header shares this one cached view, which gets the current header's title on
			// each call.
			cellKey = "HEADER_CELL";
		} else {
			// Position and id together, e.g. "FRIEND_CELL_3_42", make a different friend at the
			// same position get a new row.
			cellKey = "FRIEND_CELL_" + position + "_" + friend.GeoKingId;
		}

		// When a 41st entry exists the whole cache is dropped, and rows are inflated again as they
		// are needed.
		if (cells.size() > 40) {
			cells.clear();
		}

		// Try to get existing view
		RelativeLayout friendView;
		if (cells.get(cellKey) == null) {
			friendView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);

			if (friend.IsHeader) {
				vi.inflate(R.layout.list_view_section_header_view, friendView, true);
			} else {
				vi.inflate(R.layout.facebook_friend_view, friendView, true);
			}

			cells.put(cellKey, friendView);
		} else {
			friendView = cells.get(cellKey);
		}


		if (friend.IsHeader) {
			// Fill in section header info
			TextView listViewSectionHeaderTitle = (TextView) friendView.findViewById(R.id.listViewSectionHeader_title);
			listViewSectionHeaderTitle.setTypeface(fontTitanOne);
			listViewSectionHeaderTitle.setText(friend.Name);

		} else {
			// Fill in friend info

			if (friend.IsLast) {
				// The background is set on every call because a cached row may last have been
				// drawn with the other IsLast value.
				friendView.findViewById(R.id.facebookFriend_container).setBackgroundResource(R.drawable.list_item_bg_last);
			} else {
				friendView.findViewById(R.id.facebookFriend_container).setBackgroundResource(R.drawable.list_item_bg);
			}

			TextView friendUsername = (TextView) friendView.findViewById(R.id.facebookFriend_username);
			friendUsername.setTypeface(fontTitanOne);
			friendUsername.setText(friend.Username);


			TextView friendName = (TextView) friendView.findViewById(R.id.facebookFriend_name);
			friendName.setText(friend.Name);

			SquareImage profileImageView = (SquareImage) friendView.findViewById(R.id.facebookFriend_profileImage);

			// The avatar is requested only when a current installation with an installation id
			// exists.
			if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
				mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + friend.GeoKingId, profileImageView);
			}

			profileImageView.setPremium(friend.Premium);
			profileImageView.setUserId(friend.GeoKingId);

			Button playButton = (Button) friendView.findViewById(R.id.facebookFriend_playButton);
			playButton.setTypeface(fontTitanOne);
			playButton.setOnTouchListener(new ButtonPressTouchListener());
			// The listener is replaced on each call so that it uses the friend bound to this row
			// now.
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CreateChallengeFacebookFriendsActivity)context).CreateChallenge(friend.GeoKingId);
				}
			});
		}

		return friendView;
	}
}
