/*
 * Draws a user's image as a circle and opens that user's statistics when tapped. onDraw clips to a
 * circle with a dark rim and white fill, draws the image, and, if hasBorder is set, adds either a
 * two-colour ring or premium ring and crown bitmaps. The view is its own touch and click listener.
 * Touches darken the image and play the click sound, and a release within 15 px calls
 * performClick, which launches StatisticsActivity with userId. A userId of 0 disables both, and
 * the context must be an Activity.
 */
package com.zallavio.geoking.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.image.RecyclingImageView;
import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.StatisticsActivity;
import com.zallavio.geoking.application.GeoKing;

public class SquareImage extends RecyclingImageView implements View.OnTouchListener, View.OnClickListener {

    private Point downPoint;

    /**
     * 0 means no user: touches are consumed without effect and clicks do nothing.
     */
    public long userId;
    public boolean hasBorder;
    public boolean isPremium;

    public SquareImage(Context context) {
        super(context);

        this.setOnTouchListener(this);
        this.setOnClickListener(this);
    }

    public SquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.SquareImage, 0, 0);

        try {
            // Reads the first SquareImage attribute, defaulting to no border; the field can also
            // be set directly in code.
            hasBorder = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        this.setOnTouchListener(this);
        this.setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Path outerClipPath = new Path();
            Path innerClipPath = new Path();
            // Uses the height for both centre coordinates and the radius, so the view is expected
            // to be square; at 100 px the centre is (50,50) and the radius 49.
            outerClipPath.addCircle(((float)this.getHeight()) / 2, ((float)this.getHeight()) / 2, ((float)this.getHeight()) / 2 - 1, Path.Direction.CW);
            canvas.clipPath(outerClipPath);
            canvas.drawColor(0xFF333333);
            final float borderThickness = 2.0f;
            // This circle is shifted up by the border thickness and shrunk by it: at 100 px the
            // centre is (50,48) with radius 48, reaching down to 96 against the outer circle's 99,
            // so the dark rim shows about 3 px at the bottom and none at the top.
            innerClipPath.addCircle(((float)this.getHeight()) / 2, ((float)this.getHeight()) / 2 - borderThickness, ((float)this.getHeight()) / 2 - borderThickness, Path.Direction.CW);
            canvas.clipPath(innerClipPath);
            canvas.drawColor(Color.WHITE);

            // The image is drawn inside both circle clips.
            super.onDraw(canvas);

            if (hasBorder) {
                Paint whiteBorder = new Paint();
                whiteBorder.setColor(Color.WHITE);
                whiteBorder.setStyle(Paint.Style.STROKE);
                whiteBorder.setStrokeWidth(this.getWidth() * 0.025f);
                if (isPremium == false) {
                    Paint circlePaint = new Paint();
                    circlePaint.setColor(0xFF7BC7D9);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    circlePaint.setStrokeWidth(this.getWidth() * 0.025f);
                    // White ring first, then a blue ring drawn one stroke width further in; both
                    // strokes are 2.5% of the width, which is 2.5 px at 100 px.
                    canvas.drawCircle(((float) (this.getHeight())) / 2, ((float) (this.getHeight())) / 2 - borderThickness, ((float) (this.getHeight())) / 2 - borderThickness, whiteBorder);
                    canvas.drawCircle(((float) (this.getHeight())) / 2, ((float) (this.getHeight())) / 2 - borderThickness, ((float) (this.getHeight())) / 2 - circlePaint.getStrokeWidth() - borderThickness, circlePaint);
                } else {
                    // Both bitmaps are decoded on every draw and recycled at its end.
                    final Bitmap premiumBorderImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.premium_ring);
                    float theImageScale;

                    canvas.drawBitmap(premiumBorderImage,
                            new Rect(0, 0, premiumBorderImage.getWidth(), premiumBorderImage.getHeight()),
                            new Rect(0, 0, (int) (this.getHeight() - borderThickness), (int) (this.getHeight() - borderThickness)),
                            null);

                    // The ring bitmap's scale, reused for the crown: a 98 px drawn ring from a 196
                    // px bitmap gives 0.5.
                    theImageScale = (this.getHeight() - borderThickness) / premiumBorderImage.getHeight();

                    final Bitmap premiumCrownImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.premium_crown);

                    float premiumCrownWidth = theImageScale * premiumCrownImage.getWidth();
                    float premiumCrownHeight = theImageScale * premiumCrownImage.getHeight();

                    // The negative inset grows the clip by 47% of the crown height on every side,
                    // and REPLACE drops the circle clips set above.
                    int clipYMargin = (int) (((float) premiumCrownHeight) * 0.47f) * -1;
                    // This puts the crown's right edge at width plus 18% of its height and its top
                    // 47% of its height above the view. For a 40×30 crown on a 100 px view, it
                    // spans x 65 to 105 and y -14 to 16.
                    int drawXMargin = this.getWidth() - (int) ((float) premiumCrownWidth) + (int) (((float) premiumCrownHeight) * 0.18f);
                    int drawYMargin = clipYMargin;

                    // Widen the clip so the crown can be drawn outside the view's circle
                    Rect clipRect = canvas.getClipBounds();
                    clipRect.inset(clipYMargin, clipYMargin);
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    canvas.drawBitmap(premiumCrownImage,
                            new Rect(0, 0, premiumCrownImage.getWidth(), premiumCrownImage.getHeight()),
                            new Rect(drawXMargin, drawYMargin, (int) ((float) premiumCrownWidth) + drawXMargin, (int) ((float)  premiumCrownHeight) + drawYMargin),
                            null);

                    premiumBorderImage.recycle();
                    premiumCrownImage.recycle();
                }
            }
        }
        catch(Exception e) {

        }
    }

    public void setUserId(long user_id) {
        userId = user_id;
        this.invalidate();
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
        this.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With no user, every event is still consumed so nothing else reacts to the touch.
        if (userId == 0)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ImageView theImage = (ImageView) v;

                ((GeoKing)(theImage.getContext().getApplicationContext())).playButtonClick();
                // Unlike the other press listeners, this tints the image drawable rather than the
                // background, so a drawable must be set.
                theImage.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                theImage.invalidate();

                downPoint = new Point((int)event.getX(), (int)event.getY());

                break;
            }
            case MotionEvent.ACTION_UP: {
                ImageView theImage = (ImageView) v;

                Point upPoint = new Point((int)event.getX(), (int)event.getY());
                try {
                    // The threshold here is 15 px, half that of the other press listeners.
                    if (Math.abs(upPoint.x - downPoint.x) < 15 && Math.abs(upPoint.y - downPoint.y) < 15)
                        theImage.performClick();
                }
                catch (Exception e) {

                }

                theImage.getDrawable().clearColorFilter();
                theImage.invalidate();

                break;
            }
            // Here ACTION_CANCEL also clicks when the gesture ended within 15 px, and clears the
            // tint like ACTION_UP.
            case MotionEvent.ACTION_CANCEL: {
                ImageView theImage = (ImageView) v;

                Point upPoint = new Point((int)event.getX(), (int)event.getY());
                try {
                    if (Math.abs(upPoint.x - downPoint.x) < 15 && Math.abs(upPoint.y - downPoint.y) < 15)
                        theImage.performClick();
                }
                catch (Exception e) {

                }

                theImage.getDrawable().clearColorFilter();
                theImage.invalidate();

                break;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (userId == 0)
            return;

        Activity parent = (Activity)(SquareImage.this.getContext());
        GeoKing.keepMusicGoing = true;
        Intent statsIntent = new Intent(parent, StatisticsActivity.class);
        // userId is passed as a long extra under "user_id".
        statsIntent.putExtra("user_id", userId);
        parent.startActivity(statsIntent);
    }
}
