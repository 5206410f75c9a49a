/*
 * Supplies rows for a region list in which each Region is either a section header or a selectable
 * region. getView builds a key for the row, reuses the RelativeLayout cached under that key or
 * inflates a new one into it, and then rebinds font, text and background from the Region on every
 * call. The select button passes the region's Id back to the SelectRegionActivity given as
 * context, so the adapter must be created with that activity.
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

import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.SelectRegionActivity;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.models.Region;

import java.util.HashMap;
import java.util.List;

public class RegionsAdapter extends ArrayAdapter<Region> {
    Typeface fontTitanOne;

    Context context;
    int resource;
    public RegionsAdapter(Context context, int resource, List<Region> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;

        // The font is loaded from assets once per adapter and then applied to every header title,
        // region name and button.
        fontTitanOne = Typeface.createFromAsset(context.getAssets(), "fonts/TitanOne-Regular.ttf");
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds, matching the 0 and 1 returned by getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Region region = getItem(position);
        // Headers report type 0 and regions type 1, so the list only hands back a recycled view of
        // the same kind.
        return region.IsHeader ? 0 : 1;
    }

    // Inflated rows cached by key; the cache is reset once it holds more than 40 entries.
    HashMap<String, RelativeLayout> cells = new HashMap<String, RelativeLayout>();
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Region region = getItem(position);

        String cellKey;
        // All headers share the single key HEADER_CELL, while a region key joins position and Id;
        // position 5 with Id 12 gives REGION_CELL_5_12.
        if (region.IsHeader)
            cellKey = "HEADER_CELL";
        else
            cellKey = "REGION_CELL_" + position + "_" + region.Id;

        // The check runs before the insert, so the map holds at most 41 rows; the next call then
        // empties it and every row is inflated again.
        if (cells.size() > 40)
            cells.clear();

        RelativeLayout regionView;
        if (cells.get(cellKey) == null) {
            regionView = new RelativeLayout(this.getContext());

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);

            // Inflating with attachToRoot true puts the chosen layout inside the new
            // RelativeLayout, which is the view that gets cached and returned.
            if (region.IsHeader)
                vi.inflate(R.layout.list_view_section_header_view, regionView, true);
            else
                vi.inflate(R.layout.region_view, regionView, true);

            cells.put(cellKey, regionView);
        } else {
            regionView = cells.get(cellKey);
        }

        // Binding runs for cached and new rows alike, so a cached view always shows the current
        // Region's name and background.
        if (region.IsHeader) {
            TextView listViewSectionHeaderTitle = (TextView) regionView.findViewById(R.id.listViewSectionHeader_title);
            listViewSectionHeaderTitle.setTypeface(fontTitanOne);
            listViewSectionHeaderTitle.setText(region.Name);
        } else {
            // IsLast selects the final-row background, so the flag must be set on the last region
            // of a group.
            if (region.IsLast) {
                regionView.findViewById(R.id.region_container).setBackgroundResource(R.drawable.list_item_bg_last);
            } else {
                regionView.findViewById(R.id.region_container).setBackgroundResource(R.drawable.list_item_bg);
            }

            TextView regionName = (TextView) regionView.findViewById(R.id.region_name);
            regionName.setTypeface(fontTitanOne);
            regionName.setText(region.Name);

            Button selectButton = (Button) regionView.findViewById(R.id.region_selectButton);
            selectButton.setTypeface(fontTitanOne);
            // A new touch listener and click listener replace the earlier ones each time the row
            // is bound.
            selectButton.setOnTouchListener(new ButtonPressTouchListener());
            // The click handler casts the adapter's context to SelectRegionActivity, so any other
            // context throws ClassCastException when the button is pressed.
            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((SelectRegionActivity)context).SelectRegion(region.Id);
                }
            });
        }

        return regionView;
    }
}
