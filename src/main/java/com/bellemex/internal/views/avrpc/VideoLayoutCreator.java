/*
 * Builds the video player's controls in code. A header bar holds a close icon, close text, a
 * provider icon and underlined provider text. A footer stacks a thin seekbar above a bar with
 * elapsed-time text, an expand icon and a hidden spinner. A centered play button and a buffering
 * spinner are also offered on their own. Sizes are given in dp and converted by
 * IOUtils.getDpToPix, text sizes use sp, and background and icon bitmaps come from ImageUtils by
 * name. Each view gets a fixed id from the public constants, so RelativeLayout rules and other
 * code can refer to it.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

public class VideoLayoutCreator
{
	
	/**
	 * Fixed view ids. Values must stay distinct within one layout, or RelativeLayout rules and id
	 * lookups would match the wrong view.
	 */
	public static final int PLAY_BUTTON_ID = 2344651;
	public static final int CLOSE_BUTTON_ID = 2344652;
	public static final int PROGRESS_TEXT = 2344653;
	public static final int CLOSE_TEXT_ID = 24344652;
	public static final int EXPAND_BUTTON = 2344655;
	public static final int RELATIVE_BOTTOM_ID = 2344656;
	public static final int SEEKBAR_ID = 2344657;
	public static final int RELATIVE_TOP_ID = 2344658;
	public static final int RELATIVE_BOTTOM_MASTER_ID = 2344659;
	public static final int PROVIDER_ICON_ID = 234465347; 
	public static final int PROVIDER_TEXT_ID = 234465348;
	public static final int PROGRESS_SPINNER_ID = 234465349;
	
	/**
	 * Text size in sp. The button, bar and seekbar sizes below are in dp and pass through
	 * getDpToPix before use.
	 */
	private static final int DEFAULT_TEXT_SIZE = 16;
	private static final int DEFAULT_BUTTON_WIDTH = 60;
	private static final int DEFAULT_CONTROL_BAR_HEIGHT = 44;
	
	/**
	 * Zero is passed as raw pixels without conversion, which gives the same result as converting
	 * it.
	 */
	private static final int DEFAUL_MARGIN_0 = 0;

	private static final int DEFAUL_MARGIN_10 = 10;
	
	/**
	 * Height of the seekbar strip above the footer's control bar.
	 */
	private static final int DEFAULT_SEEKBAR_HEIGHT = 5;
	
	private static final int DEFAUL_MARGIN_20 = 20;
	
	
	/**
	 * The header uses FrameLayout params with TOP gravity, so it is placed at the top only inside
	 * a FrameLayout parent. Its height is the 44dp bar height. The close icon and close text are
	 * both pinned to the right edge with a 20dp right margin.
	 */
	RelativeLayout createHeaderLayout(Context context) 
	{ 
		RelativeLayout rlVideoHeader = new RelativeLayout(context);
		LayoutParams rlVideoHeaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(context, (int)DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoHeaderParams.gravity=Gravity.TOP;
		rlVideoHeader.setLayoutParams(rlVideoHeaderParams);
		
		Bitmap bitmap = ImageUtils.getImageBitMapData("newtopbaricon");
		BitmapDrawable background = new BitmapDrawable(context.getResources(), bitmap);
		rlVideoHeader.setBackground(background);
		
		//Add close button
		rlVideoHeader.addView(createCloseButton(context));
		rlVideoHeader.addView(createCloseText(context));
		
		//add provider text
		final ImageView providerIcon = createProviderIcon(context);
		// createProviderText reads this id for its RIGHT_OF rule, so the icon must carry the id
		// before that call.
		providerIcon.setId(PROVIDER_ICON_ID);
		rlVideoHeader.addView(providerIcon);
		rlVideoHeader.setId(RELATIVE_TOP_ID);
		rlVideoHeader.addView(createProviderText(context,providerIcon));
		return rlVideoHeader;
	}

	/**
	 * A vertical LinearLayout with BOTTOM gravity in a FrameLayout parent. It wraps its content,
	 * so its height is the 5dp seekbar plus the 44dp bar, 49dp in total.
	 */
	LinearLayout createFooterLayout(Context context) 
	{
		LinearLayout rlVideoFooter = new LinearLayout(context);
		LayoutParams rlVideoFooterParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		rlVideoFooterParams.gravity=Gravity.BOTTOM;
		rlVideoFooter.setLayoutParams(rlVideoFooterParams);
		rlVideoFooter.setOrientation(LinearLayout.VERTICAL);	
		rlVideoFooter.setId(RELATIVE_BOTTOM_MASTER_ID);
		
		RelativeLayout lowerRelative = new RelativeLayout(context);
		LinearLayout.LayoutParams lowerRelativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
		lowerRelative.setLayoutParams(lowerRelativeParams);
		lowerRelative.setId(RELATIVE_BOTTOM_ID);
		Bitmap bitmap = ImageUtils.getImageBitMapData("newbottombaricon");
		BitmapDrawable background = new BitmapDrawable(context.getResources(), bitmap);
		lowerRelative.setBackground(background);
		
		// RelativeLayout draws later children on top. The full-width transparent spinner holder is
		// added last and lies over the text and the expand icon.
		lowerRelative.addView(createProgressText(context));
		lowerRelative.addView(createMaximizeButton(context));
		lowerRelative.addView(creatProgressBarHolder(context));
		// The seekbar is added before the bar, so the vertical layout puts it above the bar.
		rlVideoFooter.addView(createSeekbar(context));
		rlVideoFooter.addView(lowerRelative);
		
		return rlVideoFooter;
	}
	
	/**
	 * Uses LinearLayout params, so its size applies only inside a LinearLayout parent such as the
	 * footer.
	 */
	public CustomProgressBar createSeekbar(Context context) 
	{
		CustomProgressBar progress = new CustomProgressBar(context);
		LinearLayout.LayoutParams lowerRelativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(context,DEFAULT_SEEKBAR_HEIGHT));
		progress.setLayoutParams(lowerRelativeParams);
		progress.setId(SEEKBAR_ID);
		return progress;
	}
	
	
	/**
	 * A 60 by 44 dp icon. Its CENTER gravity takes effect only in a FrameLayout parent.
	 */
	public ImageView createPlayButton(Context context) 
	{
		ImageView playButton = new ImageView(context);
		playButton.setId(PLAY_BUTTON_ID);
		FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
		playButtonParams.gravity = Gravity.CENTER;
		playButton.setLayoutParams(playButtonParams);
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		return playButton;
	}
	
	public ProgressBar createBufferLoading(Context context) 
	{
		ProgressBar progressBar = new ProgressBar(context);
		// Uses the same 60 by 44 dp size and center gravity as the play button, so both take the
		// same spot in a FrameLayout.
		FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
		playButtonParams.gravity = Gravity.CENTER;
		progressBar.setId(PROGRESS_SPINNER_ID);
		// The color filter is set on the bar's indeterminate drawable, not on the view itself.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
		        PorterDuff.Mode.MULTIPLY);
		progressBar.setLayoutParams(playButtonParams);
		return progressBar;
	}
	
	/**
	 * A full-width transparent holder. It exists only to center the spinner inside the footer bar.
	 */
	private RelativeLayout creatProgressBarHolder(Context context) 
	{
		RelativeLayout rlProgressbar = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlProgressbarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlProgressbar.setLayoutParams(rlProgressbarParams);
		rlProgressbar.setBackgroundColor(Color.TRANSPARENT);
		rlProgressbar.addView(createProgressBar(context));
		return rlProgressbar;
	}
	
	private ProgressBar createProgressBar(Context context) 
	{
		// Built with the platform progressBarStyle. It starts INVISIBLE rather than GONE, so it
		// still takes layout space while hidden.
		ProgressBar progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setVisibility(View.INVISIBLE);	
		return progressBar;
	}
	
	/**
	 * A 20dp wide, bar-high icon at the right edge, inset by 20dp and centered vertically. The -1
	 * passed to addRule equals RelativeLayout.TRUE, which turns the rule on.
	 */
	private ImageView createCloseButton(Context context) 
	{
		ImageView closeButton = new ImageView(context);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
		closeButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setId(CLOSE_BUTTON_ID);
		closeButton.setImageBitmap(ImageUtils.getImageBitMapData("newcloseicon"));
		closeButton.setVisibility(View.VISIBLE);
		return closeButton;
	}
	
	/**
	 * Created with no text, bold white at 16sp. It wraps its width and fills the header's height,
	 * with 20dp margins on both sides.
	 */
	private TextView createCloseText(Context context) 
	{
		TextView closeText = new TextView(context);
		RelativeLayout.LayoutParams logoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		logoButtonParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0, IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);
		logoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		logoButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		closeText.setLayoutParams(logoButtonParams);
		closeText.setGravity(Gravity.CENTER_VERTICAL);
		closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
		closeText.setTextColor(Color.WHITE);
		closeText.setTypeface(null, Typeface.BOLD);
		closeText.setId(CLOSE_TEXT_ID);
		return closeText;
	}

	/**
	 * Same size, margins and right-edge placement as the close icon, but placed in the footer bar.
	 */
	private ImageView createMaximizeButton(Context context) 
	{
		ImageView maximizeButton = new ImageView(context);
		RelativeLayout.LayoutParams maximizeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), IOUtils.getDpToPix(context, DEFAULT_CONTROL_BAR_HEIGHT));
		maximizeButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0);
		maximizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		maximizeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		maximizeButton.setLayoutParams(maximizeButtonParams);
		maximizeButton.setId(EXPAND_BUTTON);
		maximizeButton.setImageBitmap(ImageUtils.getImageBitMapData("newexpandicon"));
		return maximizeButton;
	}

	/**
	 * Starts as "0:00" in bold white 16sp, with a 20dp left margin at the bar's left edge.
	 */
	private TextView createProgressText(Context context) 
	{
		TextView progressText = new TextView(context);
		RelativeLayout.LayoutParams logoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		logoButtonParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		logoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		logoButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		progressText.setLayoutParams(logoButtonParams);
		progressText.setText("0:00");
		progressText.setGravity(Gravity.CENTER_VERTICAL);
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
		progressText.setTextColor(Color.WHITE);
		progressText.setTypeface(null, Typeface.BOLD);
		progressText.setId(PROGRESS_TEXT);
		return progressText;
	}

	
	
	
	/**
	 * A 22dp square slot, 20dp from the header's left edge and centered vertically. No image is
	 * set here.
	 */
	private ImageView createProviderIcon(Context context) 
	{
		ImageView providerIcon = new ImageView(context);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(context, 22), IOUtils.getDpToPix(context, 22));
		closeButtonParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_20), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		providerIcon.setLayoutParams(closeButtonParams);
		providerIcon.setId(PROVIDER_ICON_ID);
		providerIcon.setVisibility(View.VISIBLE);
		return providerIcon;
	}
	
	/**
	 * Sits right of the icon with a 10dp gap, at 17sp, one step above the other text. The
	 * underline flag is OR-ed into the existing paint flags, so flags already set on the paint are
	 * kept.
	 */
	private TextView createProviderText(Context context,ImageView providerIcon) 
	{
		TextView providerText = new TextView(context);
		RelativeLayout.LayoutParams logoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		logoButtonParams.setMargins(IOUtils.getDpToPix(context, DEFAUL_MARGIN_10), DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		logoButtonParams.addRule(RelativeLayout.RIGHT_OF, providerIcon.getId());
		providerText.setLayoutParams(logoButtonParams);
		providerText.setId(PROVIDER_TEXT_ID);
		providerText.setPaintFlags(providerText.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		providerText.setGravity(Gravity.CENTER_VERTICAL);
		providerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE+1);
		providerText.setTextColor(Color.WHITE);
		return providerText;
	}
	

}
