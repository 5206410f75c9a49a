/*
 * Shows a level number as a badge, with a tier picked from the level. Levels below 3 are wood,
 * below 10 bronze, below 50 silver, and the rest gold. SetLevel looks up a tier background and one
 * drawable per digit by name at runtime, hiding any position whose drawable is missing. Digit
 * padding scales with the view's height, so it is applied once after the first layout that has a
 * height and again on every SetLevel.
 */
package com.zallavio.geoking.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.geoking.R;

public class LevelNumberView extends RelativeLayout {

    public LevelNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated without a parent and then added as this layout's only child.
        final RelativeLayout timerView = (RelativeLayout)(LayoutInflater.from(context)).inflate(R.layout.level_number_view, null, false);
        this.addView(timerView);

        timerView.getViewTreeObserver().addOnGlobalLayoutListener (
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Waits for a layout with a real height, then unregisters so the padding
                        // is set only once. The NoSuchMethodError branch uses the older deprecated
                        // removal method on platforms that lack the newer one.
                        if (getHeight() != 0) {
                            try {
                                timerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (NoSuchMethodError e) {
                                timerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            setDigitPadding();
                        }
                    }
                });
    }

    private void setDigitPadding() {
        if (getHeight() != 0) {
            LinearLayout digitsContainer = (LinearLayout)this.findViewById(R.id.levelNumber_digitsContainer);
            // A height of 100 px gives 25 px top and 42 px bottom padding, leaving the middle
            // third for the digits.
            digitsContainer.setPadding(0, (int)(getHeight() * 0.25f), 0, (int)(getHeight() * 0.42f));
        }
    }

    public void SetLevel(int level) {

        String type;
        if (level < 3)
            type = "wood";
        else if (level < 10)
            type = "bronze";
        else if (level < 50)
            type = "silver";
        else
            type = "gold";

        String levelString = "" + level;

        // getIdentifier returns 0 when no drawable has that name, so the mark falls back to
        // bronze_mark.
        int backgroundId = getContext().getResources().getIdentifier(type + "_" + "mark", "drawable", this.getContext().getPackageName());
        if (backgroundId != 0) {
            this.findViewById(R.id.levelNumber_mark).setBackgroundResource(backgroundId);
        }
        else
            this.findViewById(R.id.levelNumber_mark).setBackgroundResource(R.drawable.bronze_mark);
        this.findViewById(R.id.levelNumber_mark).setVisibility(View.VISIBLE);

        setDigitPadding();

        // Only three digit views exist, so a fourth digit is skipped, and only the positions
        // present in this number are updated.
        for (int i = 0; i < levelString.length(); i++) {

            // A level of 42 yields "4" and "2", which look up silver_4 and silver_2.
            String thisNum = levelString.substring(i, i+1);

            ImageView thisView = null;
            if (i == 0)
                thisView = (ImageView)this.findViewById(R.id.levelNumber_digit1);
            else if (i == 1)
                thisView = (ImageView)this.findViewById(R.id.levelNumber_digit2);
            else if (i == 2)
                thisView = (ImageView)this.findViewById(R.id.levelNumber_digit3);

            if (thisView != null) {
                int numberImageId = getContext().getResources().getIdentifier(type + "_" + thisNum, "drawable", this.getContext().getPackageName());
                if (numberImageId != 0) {
                    thisView.setImageResource(numberImageId);
                    thisView.setVisibility(View.VISIBLE);
                }
                else
                    thisView.setVisibility(View.GONE);
            }
        }

        this.invalidate();
    }
}
