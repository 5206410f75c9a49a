/*
 * Renders chat messages, each row built from one of two layouts depending on whether the current
 * user sent it. Rows are cached by list position in a map instead of being recycled through
 * convertView. On each call the cached row's username, avatar, date and text are filled in again
 * from the item at that position. The layout is picked only when a row is first built, so
 * clearCells must be called after changes that put a sent message where a received one was, or the
 * other way round.
 */
package com.zallavio.geoking.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.ConversationItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
	/**
	 * Keyed by list position written as a decimal string.
	 */
	HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
	Context context;
	private final ImageFetcher mProfileImageFetcher;

	public ConversationAdapter(Context context, int resource, List<ConversationItem> items) {
		super(context, resource, items);
		this.context = context;
		mProfileImageFetcher = ((GeoKing) context.getApplicationContext()).getImageFetcher(200);
	}

	public void clearCells() {
		this.cells.clear();
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		ConversationItem ci = getItem(position);
		boolean isMe = ci.FromMe;
		// Type 0 is for messages from the current user and type 1 for all others.
		return isMe ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationItem ci = getItem(position);

		// Try to get existing view
		RelativeLayout conversationItemView;
		if (cells.get("" + position) == null) {
			conversationItemView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);

			if (ci.FromMe) {
				vi.inflate(R.layout.conversation_item_from_me, conversationItemView, true);
			} else {
				vi.inflate(R.layout.conversation_item_from_other, conversationItemView, true);
			}

			cells.put("" + position, conversationItemView);
		} else {
			conversationItemView = cells.get("" + position);
		}

		// Find views
		TextView messageSent = (TextView) conversationItemView.findViewById(R.id.conversationItem_messageSentDateTextView);
		TextView message = (TextView) conversationItemView.findViewById(R.id.conversationItem_messageTextView);
		TextView username = (TextView) conversationItemView.findViewById(R.id.conversationItem_fromUsername);
		SquareImage profileImageView = (SquareImage) conversationItemView.findViewById(R.id.conversationItem_profileImageView);
		profileImageView.setPremium(ci.Premium);

		// The avatar URL is the API host plus the sender's user id.
		mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + ci.UserId, profileImageView);
		profileImageView.setUserId(ci.UserId);

		// Fill in info
		username.setText(ci.Username);

		// MessageSentTime is in seconds, and multiplying by 1000L keeps the math in long, e.g.
		// 1,500,000,000 s becomes 1,500,000,000,000 ms, which is too large for an int.
		messageSent.setText(DateFormat.getMediumDateFormat(context.getApplicationContext()).format(new Date(ci.MessageSentTime * 1000L)));
		message.setText(ci.Message);

		return conversationItemView;
	}
}
