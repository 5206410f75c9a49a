/*
 * Supplies rows for a leaderboard of ToplistUser entries, with one toplist_user_view inflated per
 * row. getView keys a cache of RelativeLayout rows by position, user Id, IsLast and the app's
 * premium state, then rebinds the background, name, level and avatar on each call. The GeoKing
 * application object supplies both the image fetcher and the premium flag, so the context's
 * application must be GeoKing.
 */
package com.zallavio.geoking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.LevelNumberView;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.ToplistUser;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.HashMap;
import java.util.List;

public class ToplistAdapter extends ArrayAdapter<ToplistUser> {
    private Typeface fontTitanOne;
    /**
     * Shared profile-picture loader, taken from the GeoKing application in the constructor.
     */
    private final ImageFetcher mProfileImageFetcher;

    private Context context;
    private int resource;
    public ToplistAdapter(Context context, int resource, List<ToplistUser> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;

        mProfileImageFetcher = ((GeoKing)context.getApplicationContext()).getImageFetcher(200);
        fontTitanOne = Typeface.createFromAsset(context.getAssets(), "fonts/TitanOne-Regular.ttf");
    }

    // Inflated rows cached by key; the cache is reset once it holds more than 40 entries.
    private HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    public View getView(int position, View convertView, ViewGroup parent) {
        // Premium state is read fresh on each call, so a change appears the next time rows are
        // drawn.
        GeoKing geoKing = ((GeoKing)context.getApplicationContext());
        final ToplistUser user = getItem(position);

        // For position 3, Id 77, not last, with premium on, the key is TOPLIST_CELL_3_77_false_1.
        // A change in premium state or in IsLast gives a new key and a freshly inflated row.
        String cellKey = "TOPLIST_CELL_" + position + "_" + user.Id + "_" + user.IsLast + "_" + (geoKing.isPremium() ? "1" : "0");

        // Checked before the insert, so at most 41 rows are kept before the whole map is dropped.
        if (cells.size() > 40)
            cells.clear();

        RelativeLayout toplistUserView;
        if (cells.get(cellKey) == null) {
            toplistUserView = new RelativeLayout(this.getContext());

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);

            vi.inflate(R.layout.toplist_user_view, toplistUserView, true);

            cells.put(cellKey, toplistUserView);
        } else {
            toplistUserView = cells.get(cellKey);
        }

        if (user.IsLast) {
            toplistUserView.findViewById(R.id.toplistUser_container).setBackgroundResource(R.drawable.list_item_bg_last);
        } else {
            toplistUserView.findViewById(R.id.toplistUser_container).setBackgroundResource(R.drawable.list_item_bg);
        }

        TextView username = (TextView) toplistUserView.findViewById(R.id.toplistUser_username);
        username.setTypeface(fontTitanOne);
        // Premium viewers see the rank and the name, such as "4. " and the username for Position
        // 4. Everyone else sees the rank followed by the COMMON_HIDDEN string.
        username.setText(user.Position + ". " + (geoKing.isPremium() ? user.Username : context.getString(R.string.COMMON_HIDDEN)));

        LevelNumberView level = ((LevelNumberView) toplistUserView.findViewById(R.id.toplistUser_level));
        level.SetLevel(user.Level);

        SquareImage profileImageView = (SquareImage) toplistUserView.findViewById(R.id.toplistUser_profileImage);
        // The avatar is requested only when a current installation with an id exists, from
        // API_HOST followed by avatar.php?u= and the user's Id; otherwise no load is started.
        if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null)
		    mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + user.Id, profileImageView);
        // The premium marker comes from the listed user's own flag, not from the viewer's premium
        // state.
        profileImageView.setPremium(user.Premium);

        return toplistUserView;
    }
}
