/*
 * A full-screen translucent dialog that works in two modes. In the first it is an in-app browser:
 * a WebView above a bottom bar with back, forward, refresh, a progress spinner, a menu and a close
 * button. In the second it wraps a caller's view for an inline MRAID extend and adds a corner
 * close button. Each close path (close buttons, the back key, the menu's "open in browser") only
 * calls the custom dismiss listener's onDismissButtonClicked, which leaves dismissal to that
 * listener. Visibility changes are posted through a shared Handler, so they read the flags when
 * they run. Attaching to and detaching from the window publishes shown and dismissed events.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.util.Arrays;

public final class ModalWebView extends Dialog {

	private static final int LAYOUT_PADDING_0 = 0;
	private static final int LAYOUT_PADDING_10 = 10;
	private static final int CLOSE_BUTTON_WIDTH = 50;
	private static final int MENU_BUTTON_HEIGHT = 60;
	private static final int MENU_BUTTON_WIDTH = 60;
	private static final int CONTROL_BAR_HEIGHT = 44;
	/**
	 * The bar's ID is 700100 and its children are numbered from it, from refresh at 700101 to the
	 * progress bar at 700106. The RIGHT_OF, LEFT_OF and ABOVE rules use these IDs to find sibling
	 * views.
	 */
	private static final int CONTROL_BAR_ID = 700100;
	private static final int BUTTON_REFRESH = CONTROL_BAR_ID + 1;
	private static final int BUTTON_BACK = CONTROL_BAR_ID + 2;
	private static final int BUTTON_FORWARD = CONTROL_BAR_ID + 3;
	private static final int BUTTON_CONTROLBAR_CLOSE = CONTROL_BAR_ID + 4;
	private static final int BUTTON_MENU = CONTROL_BAR_ID + 5;
	private static final int PROGRESS_BAR = CONTROL_BAR_ID + 6;
	private Context modalAdContext;
	private RelativeLayout rlContent;
	private WebView modalAdWebView;
	private ModalViewEventListener modalViewEventListener;
	private OnCustomDismissListener customDismissListener;
	private ImageButton closeButton;
	private RelativeLayout rlControlBar;
	private ImageButton refreshButton;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton controlBarCloseButton;
	private ImageButton menuButton;
	private ProgressBar progressBar;
	/**
	 * Read when the posted close-button update runs. loadUrl overloads without a flag reuse this
	 * current value.
	 */
	private boolean isClosable = false;
	/**
	 * Applied only by updateControlBarState, which runs only from the loadUrl overloads.
	 */
	private boolean isControlBarVisible = false;
	/**
	 * When true, shown and dismissed events skip ModalWindowManager and go only to
	 * modalViewEventListener.
	 */
	private boolean isOpenedFromMraid = false;
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper. Each posted
	 * runnable runs there after the current message finishes, which means after show and
	 * setContentView have done their work.
	 */
	private Handler dialogHandler;

	public ModalWebView(Context context, boolean isInlineMraidExtend) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		modalAdContext = context;
		dialogHandler = new Handler();
		// In inline-extend mode no browser layout is built; only the back-key handling is set, and
		// the content arrives later through setMraidContent.
		if (!isInlineMraidExtend) {
			initModalView();
		} else {
			setOnKeyListener(new OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (customDismissListener != null) {
							customDismissListener.onDismissButtonClicked();
						}
					}
					// Returning true for every key code consumes all key events, so the default
					// back-key cancel never runs.
					return true;
				}
			});
		}
	}

	private void initModalView() {
		// createContentView sets cancelable back to false, so the net result of initModalView is a
		// non-cancelable dialog.
		setCancelable(true);
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		createContentView();
		registerEvents();
	}

	private void createContentView() {
		setCancelable(false);
		rlContent = new RelativeLayout(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		rlContent.setLayoutParams(rlParams);
		// The close button and control bar must exist before createWebView, because the
		// WebViewClient callbacks use refreshButton and progressBar. The web view is added last,
		// so it sits on top in z-order. That is why the state updates call bringToFront on the
		// overlays.
		createCloseButton();
		createControlBar();
		createWebView();
		rlContent.addView(rlControlBar);
		rlContent.addView(closeButton);
		rlContent.addView(modalAdWebView);

	}

	@Override
	public void onAttachedToWindow() {
		// Fires when show() attaches the window, so each show publishes one "shown" event.
		super.onAttachedToWindow();
		publishModalViewShown();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		publishModalViewDismissed();
	}

	@Override
	public void show() {
		super.show();
	}

	public void loadUrl(String url) {
		// Reuses the current isClosable field, so the close button keeps its previous visibility
		// rule.
		loadUrl(url, isClosable);
	}

	public void loadUrl(String url, boolean isClosable) {
		// show() runs first so the window exists. The content view is set after the load starts,
		// and the layout is then forced to full screen again.
		show();
		modalAdWebView.loadUrl(url);
		setContentView(rlContent);
		// Assigned before the posted update is queued. The runnable reads the field later on the
		// handler's thread, so it sees this value.
		this.isClosable = isClosable;

		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		updateCloseButtonState();
		updateControlBarState();
	}

	public void loadUrl(String url, int width, int height) {
		loadUrl(url, width, height, isClosable);
	}

	/**
	 * Swaps the web view's params for a plain width × height pair with no rules. This drops the
	 * ABOVE-control-bar rule, so the web view sits at the container's top-left with exactly the
	 * given pixel size.
	 */
	public void loadUrl(String url, int width, int height, boolean isClosable) {
		show();

		modalAdWebView.setVerticalScrollBarEnabled(false);
		modalAdWebView.setHorizontalScrollBarEnabled(false);
		
		// Swallow move events so the sized content cannot be scrolled
		modalAdWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is consumed. Taps (down and up) still reach the page, but drags
				// cannot scroll it.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		modalAdWebView.setLayoutParams(webViewLayoutParams);
		modalAdWebView.loadUrl(url);

		setContentView(rlContent);
		this.isClosable = isClosable;

		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		updateCloseButtonState();
		updateControlBarState();
	}

	/**
	 * Builds a fresh container, moves the caller's view into it through ViewReplacer with
	 * FILL_PARENT × WRAP_CONTENT params, then adds a new close button. This replaces the
	 * closeButton field. The close button is added after the view, so it draws above it. The
	 * dialog is shown last, after the content is set.
	 */
	public void setMraidContent(View view, RelativeLayout.LayoutParams layoutParams) {

		RelativeLayout viewContainer = new RelativeLayout(modalAdContext);
		viewContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		createCloseButton();
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (customDismissListener != null) {
					customDismissListener.onDismissButtonClicked();
				}
			}
		});
		ViewReplacer viewReplacer = new ViewReplacer();
		viewReplacer.replace(view, viewContainer, modalAdContext,
				createContainerLayoutParams());
		viewContainer.addView(closeButton);
		// Posted, so the visibility is applied only after show() below has run.
		updateCloseButtonState();
		setContentView(viewContainer);
		viewContainer.requestLayout();
		show();
	}

	private void updateControlBarState() {
		// Deferred through dialogHandler, so isControlBarVisible is read when the runnable runs. A
		// hidden bar becomes GONE, and takes no layout space, rather than INVISIBLE.
		dialogHandler.post(new Runnable() {		
			@Override
			public void run() {
				if (isControlBarVisible) {
					rlControlBar.setVisibility(View.VISIBLE);
					// Brings back/forward enablement up to date each time the bar is shown,
					// because history may have changed while it was hidden.
					updateNagivationButtonState();
					rlControlBar.bringToFront();
				} else {
					rlControlBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Enables each navigation button only when the WebView has history in that direction. It is
	 * called after page loads and after each back or forward step.
	 */
	void updateNagivationButtonState() {
		backButton.setEnabled(modalAdWebView.canGoBack());
		forwardButton.setEnabled(modalAdWebView.canGoForward());
	}

	public void updateCloseButtonState() {
		dialogHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A hidden close button is INVISIBLE, not GONE, so it keeps its 50dp slot at the
				// top right.
				if (isClosable) {
					closeButton.setVisibility(View.VISIBLE);
					closeButton.bringToFront();
				} else {
					closeButton.setVisibility(View.INVISIBLE);
				}			
			}
		});	
	}

	private void createCloseButton() {
		closeButton = new ImageButton(modalAdContext);
		// A square sized from CLOSE_BUTTON_WIDTH for both sides. With only ALIGN_PARENT_RIGHT set,
		// RelativeLayout also places it at the top.
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH));

		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton
				.setBackgroundDrawable(new BitmapDrawable(modalAdContext
						.getResources(), ImageUtils
						.getImageBitMapData("modalClose")));
		// Starts hidden until updateCloseButtonState runs with isClosable true.
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Buttons chain by ID: back is at the parent's left, forward is right of back, refresh is
	 * right of forward, and the spinner is right of refresh. Close is at the parent's right and
	 * menu is left of close. The rules resolve by sibling ID, so the order of addView calls does
	 * not affect positions.
	 */
	private void createControlBar() {
		rlControlBar = new RelativeLayout(modalAdContext);
		rlControlBar.setId(CONTROL_BAR_ID);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, IOUtils.getDpToPix(modalAdContext,
						CONTROL_BAR_HEIGHT));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		rlControlBar.setLayoutParams(rlParams);
		rlControlBar.setBackgroundDrawable(new BitmapDrawable(modalAdContext
				.getResources(), ImageUtils
				.getImageBitMapData("normalBrowserControlbarBackground")));

		rlControlBar.addView(createBackButton());
		rlControlBar.addView(createrRefreshButton());
		rlControlBar.addView(createForwardButton());
		rlControlBar.addView(createProgressBar());
		rlControlBar.addView(createControlBarCloseButton());
		rlControlBar.addView(createMenuButton());
		rlControlBar.setVisibility(View.INVISIBLE);
	}

	private ImageButton createBackButton() {
		backButton = new ImageButton(modalAdContext);
		backButton.setId(BUTTON_BACK);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		// Margins are raw pixels, because setMargins takes pixel values and these constants are
		// not converted.
		backButtonParams.setMargins(LAYOUT_PADDING_0, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		backButton.setLayoutParams(backButtonParams);
		backButton
				.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext,
						"normalBrowserBack", "pressedBrowserBack",
						"disabledBrowserBack"));
		return backButton;
	}

	private ImageButton createForwardButton() {
		forwardButton = new ImageButton(modalAdContext);
		forwardButton.setId(BUTTON_FORWARD);
		RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		forwardButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		forwardButtonParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BACK);
		forwardButton.setLayoutParams(forwardButtonParams);
		forwardButton.setBackgroundDrawable(ImageUtils.getSelector(
				modalAdContext, "normalBrowserForward",
				"pressedBrowserForward", "disabledBrowserForward"));
		return forwardButton;
	}

	private ImageButton createControlBarCloseButton() {
		controlBarCloseButton = new ImageButton(modalAdContext);
		controlBarCloseButton.setId(BUTTON_CONTROLBAR_CLOSE);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		closeButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		controlBarCloseButton.setLayoutParams(closeButtonParams);
		controlBarCloseButton.setBackgroundDrawable(ImageUtils.getSelector(
				modalAdContext, "normalBrowserClose", "pressedBrowserClose",
				"disabledBrowserClose"));
		return controlBarCloseButton;
	}

	private ImageButton createMenuButton() {
		menuButton = new ImageButton(modalAdContext);
		menuButton.setId(BUTTON_MENU);
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));

		menuButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		menuButtonParams
				.addRule(RelativeLayout.LEFT_OF, BUTTON_CONTROLBAR_CLOSE);
		menuButton.setLayoutParams(menuButtonParams);
		menuButton.setBackgroundDrawable(ImageUtils.getSelector(modalAdContext,
				"normalBrowserMenu", "pressedBrowserMenu",
				"disabledBrowserMenu"));
		return menuButton;
	}

	private ImageButton createrRefreshButton() {
		refreshButton = new ImageButton(modalAdContext);
		refreshButton.setId(BUTTON_REFRESH);
		RelativeLayout.LayoutParams refreshButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		refreshButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0, LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		refreshButtonParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_FORWARD);
		refreshButton.setLayoutParams(refreshButtonParams);
		refreshButton.setBackgroundDrawable(ImageUtils.getSelector(
				modalAdContext, "normalBrowserRefresh",
				"pressedBrowserRefresh", "disabledBrowserRefresh"));
		return refreshButton;
	}

	private ProgressBar createProgressBar() {
		progressBar = new ProgressBar(modalAdContext, null,
				android.R.attr.progressBarStyle);
		progressBar.setId(PROGRESS_BAR);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		// Unlike the buttons, the spinner has 10px margins on all four sides.
		progressBarParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10, LAYOUT_PADDING_10);
		progressBarParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_REFRESH);
		progressBar.setLayoutParams(progressBarParams);
		return progressBar;
	}

	private void registerEvents() {
		// With no custom dismiss listener set, the close buttons and the back key do nothing.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (customDismissListener != null) {
					customDismissListener.onDismissButtonClicked();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back and forward are deferred to the handler and check history again before
				// moving, so a stale enabled state cannot call goBack with nothing to go back to.
				dialogHandler.post(new Runnable() {				
					@Override
					public void run() {
						if (modalAdWebView.canGoBack()) {
							modalAdWebView.goBack();
							updateNagivationButtonState();
						}					
					}
				});	
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (modalAdWebView.canGoForward()) {
							modalAdWebView.goForward();
							updateNagivationButtonState();
						}						
					}
				});		
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Reload re-runs onPageStarted and onPageFinished, which toggle refresh
						// and the spinner.
						modalAdWebView.reload();						
					}
				});			
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogHandler.post(new Runnable() {
					
					@Override
					public void run() {
						LinearLayout layout = new LinearLayout(modalAdContext);
						LinearLayout.LayoutParams lpParent = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						layout.setLayoutParams(lpParent);
						layout.setBackgroundColor(Color.GRAY);
						ListView lv = new ListView(modalAdContext);

						// The only entry, so position 0 in the click handler below is "open in
						// browser".
						String[] values = new String[] { "open in browser" };

						WSArrayAdapter adapter = new WSArrayAdapter(modalAdContext,
								android.R.layout.simple_list_item_1, values);
						lv.setAdapter(adapter);

						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (position == 0) {
									dialogHandler.post(new Runnable() {
										
										@Override
										public void run() {
											// Sends the WebView's current URL to an external
											// ACTION_VIEW handler, then asks the listener to
											// dismiss the dialog.
											Intent intent = new Intent(
													Intent.ACTION_VIEW, Uri.parse(modalAdWebView
															.getUrl()));
											modalAdContext.startActivity(intent);
											if (customDismissListener != null) {
												customDismissListener
														.onDismissButtonClicked();
											}								
										}
									});						
								}

							}
						});

						layout.addView(lv);
						// Placement works from the menu button's screen position. For a button at
						// (600, 1800), the popup's top-left goes to (600, 1740), moved up by
						// MENU_BUTTON_HEIGHT, which is used here as 60 raw pixels. Gravity 0 means
						// the coordinates are absolute.
						int[] location = new int[2];
						menuButton.getLocationOnScreen(location);
						PopupWindow popup = new PopupWindow(modalAdContext);
						popup.setContentView(layout);
						popup.setAnimationStyle(android.R.anim.slide_in_left);
						popup.setWidth(350);
						popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						popup.setFocusable(true);
						// The popup is given a non-null background; on older platform versions a
						// focusable PopupWindow needed one before it would close on outside
						// touches.
						popup.setBackgroundDrawable(new BitmapDrawable());
						popup.showAtLocation(menuButton, 0, location[0],
								location[1] - MENU_BUTTON_HEIGHT);	
					}
				});	
			}
		});

		controlBarCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (customDismissListener != null) {
					customDismissListener.onDismissButtonClicked();
				}
			}
		});

		// Same key handling as the inline-extend path: the back key asks the listener to dismiss,
		// and every key is consumed.
		this.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (customDismissListener != null) {
						customDismissListener.onDismissButtonClicked();
					}
				}
				return true;
			}
		});

	}

	/**
	 * Stretches each row's text view to full width and to MENU_BUTTON_HEIGHT. This is 60 raw
	 * pixels, not dp, so rows match the height of the menu button's 60dp only at density 1. The
	 * layout params are changed in place, and a view without params is left unchanged.
	 */
	private class WSArrayAdapter extends ArrayAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view
					.findViewById(android.R.id.text1);
			ViewGroup.LayoutParams params = text.getLayoutParams();
			if (params != null) {
				params.height = MENU_BUTTON_HEIGHT;
				params.width = ViewGroup.LayoutParams.FILL_PARENT;
			}
			return view;
		}

		public WSArrayAdapter(Context context, int textViewResourceId,
				String[] strings) {
			super(context, textViewResourceId, Arrays.asList(strings));
		}
	}

	private class ModalWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView webView, int newProgress) {
			// Only delegates to the base class. The spinner is driven by onPageStarted and
			// onPageFinished instead of progress values.
			super.onProgressChanged(webView, newProgress);
		}
	}

	private void createWebView() {
		modalAdWebView = new WebView(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Fills the container except for the strip taken by the control bar, which it sits above
		// through CONTROL_BAR_ID.
		rlParams.addRule(RelativeLayout.ABOVE, CONTROL_BAR_ID);
		modalAdWebView.setLayoutParams(rlParams);
		modalAdWebView.getSettings().setJavaScriptEnabled(true);
		modalAdWebView.getSettings().setGeolocationEnabled(true);

		modalAdWebView.setWebChromeClient(new ModalWebChromeClient());

		modalAdWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				} else {
					// Non-web schemes are handed to the system
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No installed app handles this scheme
					}

				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Refresh stays disabled and the spinner visible from onPageStarted until the page
				// finishes. Navigation buttons are then brought up to date with the new history.
				refreshButton.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				updateNagivationButtonState();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				refreshButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
			}

		});
	}

	public boolean isClosable() {
		return isClosable;
	}

	/**
	 * Only stores the flag. The close button changes when updateCloseButtonState or a loadUrl
	 * overload runs next.
	 */
	public void setClosable(boolean isClosable) {
		this.isClosable = isClosable;
	}

	public boolean isControlBarVisible() {
		return isControlBarVisible;
	}

	/**
	 * Only stores the flag. It is applied on the next loadUrl call.
	 */
	public void setControlBarVisible(boolean isControlBarVisible) {
		this.isControlBarVisible = isControlBarVisible;
	}

	public void setModalViewEventListener(
			ModalViewEventListener modalViewEventListener) {
		this.modalViewEventListener = modalViewEventListener;
	}

	private void publishModalViewShown() {
		// The ModalWindowManager singleton is notified only for dialogs not opened from MRAID. The
		// event listener, if set, is always notified.
		if (isOpenedFromMraid == false) {
			ModalWindowManager.getInstance().onModalPresenting();
		}
		if (modalViewEventListener != null) {
			modalViewEventListener.onModalViewShown();
		}
	}

	private void publishModalViewDismissed() {
		if (isOpenedFromMraid == false) {
			ModalWindowManager.getInstance().onModalDismissed();
		}
		if (modalViewEventListener != null) {
			modalViewEventListener.onModalViewDismissed();
		}
	}

	/**
	 * FILL_PARENT width and WRAP_CONTENT height, passed to ViewReplacer for the view moved by
	 * setMraidContent.
	 */
	private ViewGroup.LayoutParams createContainerLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Full-size params centred both ways in a RelativeLayout parent.
	 */
	private RelativeLayout.LayoutParams createAdLayoutParameters() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);

		return layoutParams;
	}

	/**
	 * Wrap-content params pinned to the parent's top-right corner.
	 */
	private RelativeLayout.LayoutParams createCloseLayoutParams() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);

		return layoutParams;
	}

	public void setCustomDismissListener(
			OnCustomDismissListener customDismissListener) {
		this.customDismissListener = customDismissListener;
	}

	@Override
	public void dismiss() {
		// With a listener set, it is told before and after the real dismiss: onDismissing runs
		// first, then super.dismiss(), then onDismiss. That dismiss detaches the window, which
		// triggers publishModalViewDismissed.
		if (customDismissListener != null) {
			customDismissListener.onDismissing(this);
			super.dismiss();
			customDismissListener.onDismiss(this);
		} else {
			super.dismiss();
		}
	}

	/**
	 * Fills the caller's array with the web view's screen x and y. The array needs at least two
	 * slots, since getLocationOnScreen writes two values.
	 */
	public void getMraidModalWebViewLocation(int[] location) {
		modalAdWebView.getLocationOnScreen(location);
	}

	/**
	 * Returns 0 until the web view has been laid out.
	 */
	public int getMraidModalWebViewWidth() {
		return modalAdWebView.getWidth();
	}

	public int getMraidModalWebViewHeight() {
		return modalAdWebView.getHeight();
	}
	
	public boolean isOpenedFromMraid() {
		return isOpenedFromMraid;
	}

	/**
	 * Must be set before show() so that the attach and detach events skip ModalWindowManager.
	 */
	public void setOpenedFromMraid(boolean isOpenedFromMraid) {
		this.isOpenedFromMraid = isOpenedFromMraid;
	}
}
