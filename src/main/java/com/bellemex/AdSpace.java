/*
 * Shows rotating ads inside an Android layout. Ad HTML is rendered in two alternating web views,
 * and the view can swap to a video player or move into a full-screen splash dialog. runAd posts
 * runAdTask, which waits for provisioning and then asks AdManager for an ad. AdManager answers
 * through registerEvents, and runAdCallback then resets the views, builds the HTML from
 * placeholders in handleAdInfo and loads it in showAd. When a web view reports the page loaded,
 * onHtmlLoadComplete runs animations, swaps the web views and starts auto-play media. Shared state
 * ties these steps together: isFirstLoad, adSpaceRunTaskState, the current/next web view pair and
 * a deferred error log. Listener events are posted on the UI handler, and pause, resume, screen
 * broadcasts and window detach drive rotation, media and cleanup.
 */
package com.bellemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.nuance.nmdp.speechkit.SpeechError;
import com.bellemex.adspace.AdEndAction;
import com.bellemex.adspace.AdState;
import com.bellemex.adspace.AnimationDirection;
import com.bellemex.adspace.MediaType;
import com.bellemex.adspace.PrefetchStatus;
import com.bellemex.adspace.RunTaskState;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.MediaException;
import com.bellemex.exception.NoSIDFoundException;
import com.bellemex.exception.NotSufficientPermissionException;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.calendar.CalendarManager;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.NoneAnimatedAdViewSwitchListener;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.interfaces.WSLocationListener;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.interfaces.WSNuanceVoiceListener;
import com.bellemex.internal.interfaces.WSSplashListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.managers.WSLocationManager;
import com.bellemex.internal.media.AudioPlayer;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.HtmlUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;
import com.bellemex.internal.views.WSViewSwitcher;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.AvInstanceHandler;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.voice.NuanceVoiceAdController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers drive the view with runAd, prefetchAd, closeAd, pause and resume, and observe it through
 * the four listener setters. Every web view, video, dialog and animation call is routed through
 * adUIHandler so it runs on the thread that created the view.
 */
public final class AdSpace extends RelativeLayout {
	public static final String VERSION = "4.4.0";
	public static final String MEDIA_ERROR = "media_error";
	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String EXPAND_DIRECTION_UP = "up";
	public static final String EXPAND_DIRECTION_DOWN = "down";
	/**
	 * Poll interval in milliseconds used by runAdTask and prefetchAdTask while provisioning has
	 * not finished yet.
	 */
	private static final int DEFAULT_WAITING_TIME = 500;
	/**
	 * Turns the ad's update frequency in seconds into the splash dialog timeout in milliseconds,
	 * e.g. 15 s becomes 15000 ms.
	 */
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	/**
	 * Retry delay in milliseconds after provisioning has failed; it applies only while the
	 * provisioner's retry limit is not reached.
	 */
	private static final int PROVISIONER_FAILED_WAITING_TIME = 5000;
	private static final int DEFAULT_DEF_STYLE = 0;
	private static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";
	private int PARENT_VIEW_SWITCHER_ID = 150001;

	private AdManager adManager;
	private WSViewSwitcher adViewSwitcher;
	/**
	 * Has two children: the web-view switcher first and the video wrapper second; showVideoView
	 * flips between them with showNext.
	 */
	private ViewSwitcher parentAdViewSwitcher;
	/**
	 * The web view on screen; loadContent and swicthViews re-read it from the switcher, so its
	 * role moves between the two AdWebView objects.
	 */
	private AdWebView currentAdWebView;
	/**
	 * The off-screen web view that receives each ad after the first; applyAnimations reveals it
	 * once its page has loaded.
	 */
	private AdWebView nextAdWebView;
	private AdVideoView adVideoPlayer;
	private NuanceVoiceAdController nuanceVoiceAdController;
	private WSLocationManager wsLocationManager;
	private WSMraidAdController wsMraidAdController;
	private Context adContext;
	private DeviceInfo deviceInfo;
	private boolean isAutoStart = true;
	private boolean isAutoUpdate = true;
	private boolean isGpsEnabled = true;
	private boolean isAdAnimationEnabled = true;
	/**
	 * True until the first ad's load completion has been handled, and set true again when the ad
	 * is closed. It decides which web view loadContent fills and whether applyAnimations switches
	 * views.
	 */
	private boolean isFirstLoad = true;
	private AdState adState = AdState.UNDEFINED;
	/**
	 * Gates runAd: only READY lets it post runAdTask. The task sets IN_PROGRESS; load completion,
	 * a no-ad reply, any published error and resetAdSpace set it back to READY.
	 */
	private RunTaskState adSpaceRunTaskState = RunTaskState.READY;
	private AdAnimationObject adAnimation = null;
	private Handler adUIHandler;
	private AdAnimationController adAnimationController;
	private String sid = "";
	private String adHtml = "";
	private String deviceUUID;
	/**
	 * Pixel size taken from the layout params in handleAdInfo; 0 stands for wrap_content or not
	 * yet measured, and playVideoJS then falls back to the device size.
	 */
	private int width = 0;
	private int height = 0;
	private AnimationDirection expandDirection = AnimationDirection.DOWN;
	private AnimationDirection collapsedDirection = AnimationDirection.UP;
	/**
	 * Screen position captured in calculateAdExpandDirection and reported with every animation
	 * event.
	 */
	private int viewTop = 0;
	private int viewLeft = 0;

	private AdInfo currentAdInfo;
	/**
	 * Type of the ad being replaced; dismissing/dismissed events report this instead of the
	 * incoming ad's type.
	 */
	private AdInfo.AdType currentDismissingAdType;
	private AdDimensionManager adDimensionManager;
	private AdDimensionObject adDimension;
	/**
	 * The first auto-play AudioObject or VideoObject found in handleAdInfo, or null;
	 * playAutoPlayMediaFiles branches on its runtime type.
	 */
	private Object autoPlayMedia;
	private boolean isRegulatedModeEnabled = false;
	private boolean isSplashAd = false;
	/**
	 * Set by doAdCloseTask and by splash closing. It turns repeated closes into no-ops, suppresses
	 * MRAID collapse events and makes modal dismissal publish the closed event; resetAdSpace
	 * clears it.
	 */
	private boolean isAdSpaceClosed = false;
	private boolean isAdSpacePaused = false;

	private CapabilityManager capabilityManager;
	private AvInstanceHandler avInstances;

	private AvPlayerStateHandler avPlayerStateHandler;
	private AudioPlayer audioPlayer;
	/**
	 * At most one audio or video handler is active; every new playback goes through
	 * nulllifyMediaHandler first.
	 */
	private AdMediaHandler mediaHandler;

	private AdEventListener adEventListener;
	private AdAnimationEventListener animationEventListener;
	private AdErrorEventListener errorEventListener;
	private AdMediaEventListener mediaEventListener;
	private AdSoundsEventListener adSoundsEventListener;

	private AdEndAction defaultAdEndAction = AdEndAction.DESTROY;
	private SplashDialog splashDialog;
	private BroadcastReceiver screenReceiver;
	/**
	 * Errors found before listeners can exist, for example during construction;
	 * publishExistingExceptionLog posts them and drops the list.
	 */
	private List<WSException> exceptionLogHolder;

	private Location userCurrentLocation;

	// Runs the ad once provisioning is done, retrying while it is pending or failed
	private Runnable runAdTask = new Runnable() {

		@Override
		public void run() {
			// runAd checks READY before posting this task, so marking it IN_PROGRESS here blocks
			// duplicate posts while the task waits or retries.
			adSpaceRunTaskState = RunTaskState.IN_PROGRESS;

			ProvisionManager prv = ProvisionManager.sharedInstance(deviceInfo);
			// Only a provisioned, enabled SDK with the mandatory capabilities and a non-blank sid
			// reaches the ad request. Permission and sid failures end in publishErrorRaised,
			// directly or through the log flush below, which sets the state back to READY.
			if (prv != null && prv.isProvisioned()) {
				if (prv.isSdkEnabled()) {
					if (hasRequiredPermissions()) {
						if (checkValidSid()) {
							adManager.runAd();
						}
					}
				}
			} else {
				// A failed provisioning is restarted and rechecked after 5000 ms until the retry
				// limit is hit. A pending one, or a null manager, is rechecked every 500 ms.
				if ((prv != null) && (prv.getProvisionState() == ProvisionManager.ProvisionState.FAILED)) {
					prv.provision();
					if (!prv.isMaxProvisionerTryReached()) {
						adUIHandler.postDelayed(runAdTask, PROVISIONER_FAILED_WAITING_TIME);
					}
				} else {
					adUIHandler.postDelayed(runAdTask, DEFAULT_WAITING_TIME);
				}
			}

			// Runs on every pass, so errors logged by the checks above reach the error listener
			// even when no ad was requested.
			publishExistingExceptionLog();
		}
	};

	/**
	 * Same provisioning, permission and sid gate as runAdTask, but it calls prefetchAd and leaves
	 * adSpaceRunTaskState alone, so a prefetch can be posted while a run is in progress.
	 */
	private Runnable prefetchAdTask = new Runnable() {

		@Override
		public void run() {
			ProvisionManager prv = ProvisionManager.sharedInstance(deviceInfo);
			if (prv != null && prv.isProvisioned()) {
				if (prv.isSdkEnabled()) {
					if (hasRequiredPermissions()) {
						if (checkValidSid()) {
							adManager.prefetchAd();
						}
					}
				}
			} else {
				if ((prv != null) && (prv.getProvisionState() == ProvisionManager.ProvisionState.FAILED)) {
					prv.provision();
					if (!prv.isMaxProvisionerTryReached()) {
						adUIHandler.postDelayed(prefetchAdTask, PROVISIONER_FAILED_WAITING_TIME);
					}
				} else {
					adUIHandler.postDelayed(prefetchAdTask, DEFAULT_WAITING_TIME);
				}
			}

			publishExistingExceptionLog();
		}
	};

	/**
	 * Starts with an empty sid, so checkValidSid rejects every run until setSID supplies one; auto
	 * start and auto update are off.
	 */
	public AdSpace(Context context) {
		this(context, "", false, false);
	}

	/**
	 * Layout-inflation path: sid and flags come from attributes in the app's own resource
	 * namespace, parsed in initializeAdSpace.
	 */
	public AdSpace(Context context, AttributeSet attrs) {
		this(context, attrs, DEFAULT_DEF_STYLE);
	}

	public AdSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		adContext = context;
		initializeAdSpace(attrs);
	}

	/**
	 * Code path with auto start and auto update both on and GPS allowed.
	 */
	public AdSpace(Context context, String sid) {
		this(context, sid, true, true);
	}

	public AdSpace(Context context, String sid, boolean autoStart) {
		this(context, sid, autoStart, true);
	}

	public AdSpace(Context context, String sid, boolean isAutoStart, boolean isAutoUpdate) {
		this(context, sid, isAutoStart, isAutoUpdate, true);
	}

	/**
	 * Fields are assigned before initializeAdSpace because the AdManager built there takes sid and
	 * both flags from them.
	 */
	public AdSpace(Context context, String sid, boolean isAutoStart, boolean isAutoUpdate, boolean isGPSEnabled) {
		super(context);
		adContext = context;
		this.sid = sid;
		this.isAutoStart = isAutoStart;
		this.isAutoUpdate = isAutoUpdate;
		this.isGpsEnabled = isGPSEnabled;
		initializeAdSpace(null);
	}

	/**
	 * Builds the collaborators in dependency order. DeviceInfo is needed by everything; AdManager
	 * gets the sid as it stands, and the XML path later replaces it through setSID, which calls
	 * resetAdManager.
	 */
	private void initializeAdSpace(AttributeSet attrs) {

		deviceInfo = new DeviceInfo(adContext);

		deviceInfo.setRegulatedMode(isRegulatedModeEnabled);

		avInstances = new AvInstanceHandler();

		adManager = new AdManager(adContext, deviceInfo, sid, isAutoStart, isAutoUpdate);

		adUIHandler = new Handler();
		capabilityManager = new CapabilityManager();

		// Only logs a NotSufficientPermissionException when mandatory capabilities are missing;
		// the boolean result is not used here.
		hasRequiredPermissions();

		try {
			if (attrs != null) {
				parseAttributeSet(adContext, attrs);
			} else {
				capabilityManager.setGPSEnabledByPublisher(isGpsEnabled);
			}

			provisionAdSpace();

			// Without the mandatory capabilities no views are built, so the web views, switchers
			// and location manager stay null.
			if (hasRequiredPermissions()) {
				configureAdSpaceComponents(adContext);
			}

		} catch (NoSIDFoundException e) {
			// A NoSIDFoundException from XML parsing skips provisioning and view setup after it;
			// the error waits in the log until a later flush.
			addExceptionLog(e);
		}
	}

	/**
	 * If provisioning is already complete, InitializationRunner is posted at once. Otherwise a
	 * completion listener is registered and provisioning is started.
	 */
	private void provisionAdSpace() {
		final ProvisionManager prv = ProvisionManager.sharedInstance(deviceInfo);

		final ProvisionCompletionListener completeListener = (new ProvisionCompletionListener() {
			public void onProvisionComplete() {
				// The listener unregisters itself before posting, so one registration posts
				// InitializationRunner exactly once.
				prv.removeProvisionCompleteListener(this);
				adUIHandler.post(new InitializationRunner(adContext));
			}
		});

		if (prv.isProvisioned()) {
			adUIHandler.post(new InitializationRunner(adContext));
		} else {
			prv.addProvisionCompleteListener(completeListener);
			prv.provision();
		}
	}

	/**
	 * Builds the hierarchy AdSpace → parent switcher → (web-view switcher with two AdWebViews,
	 * wrapper holding the video view), then wires events and animation state.
	 */
	private void configureAdSpaceComponents(Context context) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		parentAdViewSwitcher = new ViewSwitcher(adContext);
		parentAdViewSwitcher.setId(PARENT_VIEW_SWITCHER_ID);
		parentAdViewSwitcher.setLayoutParams(lp);
		parentAdViewSwitcher.setMeasureAllChildren(false);

		adViewSwitcher = new WSViewSwitcher(adContext, adUIHandler);
		adViewSwitcher.setLayoutParams(lp);
		adViewSwitcher.setMeasureAllChildren(false);
		adViewSwitcher.setNoneAnimatedAdViewSwitchListerner(new WSAdViewSwitchEventListerner());
		// The voice controller must exist before createAdWebView, because each web view exposes it
		// to JavaScript as "wr_ad".
		initializeNuanceVoiceAdController();

		currentAdWebView = createAdWebView(context);
		nextAdWebView = createAdWebView(context);

		// The first child added is the one a ViewSwitcher shows first, so currentAdWebView starts
		// on screen.
		adViewSwitcher.addView(currentAdWebView);
		adViewSwitcher.addView(nextAdWebView);

		parentAdViewSwitcher.addView(adViewSwitcher);

		adVideoPlayer = createVideoView();
		RelativeLayout videoWrapper = new RelativeLayout(adContext);
		videoWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoWrapper.addView(adVideoPlayer);

		// Second child of the parent switcher; showVideoView reaches it with showNext.
		parentAdViewSwitcher.addView(videoWrapper);

		wsLocationManager = new WSLocationManager(context);
		adAnimation = new AdAnimationObject();
		adAnimationController = new AdAnimationController();
		addView(parentAdViewSwitcher);

		// Needs wsLocationManager, created above, because registerWsLocationManagerEvents skips a
		// null manager.
		registerEvents();
		// Must come before initializeAnimationController, which reads the viewTop computed here.
		calculateAdExpandDirection();
		deviceUUID = deviceInfo.getDeviceOpenUUID();
		initializeAnimationController();
	}

	/**
	 * Seeds the animation controller with the view's on-screen top as "deltaY".
	 */
	private void initializeAnimationController() {
		adAnimationController.addAnimationParams("deltaY", String.valueOf(viewTop));

	}

	/**
	 * Reads "sid" from the app-namespace attributes and stores it through setSID. Absent attrs, or
	 * a value that ends up blank, throw NoSIDFoundException.
	 */
	private void parseSIDFromAttributeSet(Context context, AttributeSet attrs) throws NoSIDFoundException {
		String rawSID = "";

		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			rawSID = attrs.getAttributeValue(namespace, "sid");
			rawSID = rawSID == null ? "no_sid_in_xml" : rawSID;

			// A value starting with "@" is a string resource reference
			if (!rawSID.startsWith("@")) {
				setSID(rawSID);
			} else {
				// The text after "@" is parsed with Integer.valueOf as a decimal resource id, so
				// only the numeric "@<id>" form resolves here.
				setSID(getResources().getString(Integer.valueOf(rawSID.substring(1))));
			}

			// The check runs after setSID, so a blank value has already been published through
			// checkValidSid before the exception is thrown.
			if (StringUtils.isBlank(sid)) {
				throw new NoSIDFoundException();
			}

		} else {
			throw new NoSIDFoundException();
		}
	}

	/**
	 * Flags are applied before the sid is parsed. Missing attributes default to autostart true,
	 * autoupdate false and gpsenabled true.
	 */
	private void parseAttributeSet(Context context, AttributeSet attrs) throws NoSIDFoundException {
		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();

			// The setters also forward each value to the AdManager created just before this runs.
			setAutoStart(attrs.getAttributeBooleanValue(namespace, "autostart", true));
			setAutoUpdate(attrs.getAttributeBooleanValue(namespace, "autoupdate", false));
			setGPSEnabled(attrs.getAttributeBooleanValue(namespace, "gpsenabled", true));

			parseSIDFromAttributeSet(context, attrs);

		}

	}

	/**
	 * Routes AdManager callbacks into this view. A delivered ad goes to runAdCallback; other
	 * outcomes become listener events or an error that is also reported to the ad's MRAID layer.
	 */
	private void registerEvents() {
		adManager.setAdSpaceActionController(new AdSpaceActionHandler() {

			@Override
			public void onRunAd(AdInfo adInfo) {
				runAdCallback(adInfo);
			}

			@Override
			public void onNoAd() {
				publishNoAdRecieved();
			}

			@Override
			public void onAdLoading() {
				publishAdLoading();
			}

			@Override
			public void onAdLoaded(AdInfo.AdType adType) {
				publishAdLoaded(adType);
			}

			@Override
			public void onPrefetchAd(PrefetchStatus status) {
				publishPrefetchAd(status);
			}

			@Override
			public void onErrorRaised(Object sender, ExceptionTypes type, String message, Exception exception) {
				onError(type, message, exception);
			}
		});
		registerWsLocationManagerEvents();
	}

	/**
	 * The sounds listener is notified before the field is read, so a listener that calls
	 * setAdEndAction inside the callback changes the returned action.
	 */
	public AdEndAction retrieveAdEndAction() {

		if (adSoundsEventListener != null) {
			adSoundsEventListener.onPerformAdEndAction(this);
		}

		return defaultAdEndAction;

	}

	public void setAdEndAction(AdEndAction defaultEndAction) {

		this.defaultAdEndAction = defaultEndAction;

	}

	public void setAdSoundsEvenetListener(AdSoundsEventListener adSoundsEventListener) {

		this.adSoundsEventListener = adSoundsEventListener;

	}

	/**
	 * When GPS is usable, each location fix updates both userCurrentLocation and AdManager.
	 * Otherwise updates are cancelled and the listener detached. A null manager makes this a
	 * no-op.
	 */
	private void registerWsLocationManagerEvents() {
		if (isGPSEnabled()) {
			if (wsLocationManager != null) {
				wsLocationManager.setLocationListener(new WSLocationListener() {

					@Override
					public void onLocationChanged(Location location) {
						setCordinates(location);
						adManager.setCurrentUserLocation(location);
					}
				});
			}
		} else {
			if (wsLocationManager != null) {
				wsLocationManager.cancelLocationUpdates();
				wsLocationManager.setLocationListener(null);
			}
		}
	}

	/**
	 * Picks the expand direction from where the view sits on screen. Example: device height 1920
	 * and viewTop 300 give 960 > 300, so expand DOWN and collapse UP; viewTop 1200 gives UP and
	 * DOWN.
	 */
	private void calculateAdExpandDirection() {
		int location[] = new int[2];
		getLocationOnScreen(location);

		if (location.length >= 2) {
			viewLeft = location[0];
			viewTop = location[1];
		}

		int deviceHeight = Integer.valueOf(deviceInfo.getDeviceHeight());

		// A non-positive device height leaves the previous directions and does not update the
		// animation controller.
		if (deviceHeight > 0) {
			if (deviceHeight / 2 > viewTop) {
				expandDirection = AnimationDirection.DOWN;
				collapsedDirection = AnimationDirection.UP;
			} else {
				expandDirection = AnimationDirection.UP;
				collapsedDirection = AnimationDirection.DOWN;

			}
			adAnimationController.setExpandDirection(expandDirection);
		}
	}

	/**
	 * Each call without the mandatory capabilities queues another
	 * NotSufficientPermissionException; publishing waits for publishExistingExceptionLog.
	 */
	private boolean hasRequiredPermissions() {
		boolean result = true;

		if (!CapabilityManager.hasMandatoryCapabilities(adContext)) {
			addExceptionLog(new NotSufficientPermissionException());
			result = false;
		}
		return result;
	}

	/**
	 * Unlike the permission check, a blank sid is published at once, which also returns the run
	 * state to READY.
	 */
	private boolean checkValidSid() {
		boolean result = true;

		if (StringUtils.isBlank(sid)) {
			publishErrorRaised(new NoSIDFoundException());
			result = false;
		}

		return result;
	}

	private void addExceptionLog(WSException ex) {
		if (exceptionLogHolder == null) {
			exceptionLogHolder = new ArrayList<WSException>();
		}
		exceptionLogHolder.add(ex);
	}

	/**
	 * Each queued error goes through publishErrorRaised. That posts only while an error listener
	 * is set, so errors flushed before setAdErrorEventListener are discarded along with the list.
	 */
	private void publishExistingExceptionLog() {
		if (exceptionLogHolder != null) {
			for (WSException ex : exceptionLogHolder) {
				publishErrorRaised(ex);
			}
			exceptionLogHolder.clear();
		}
		exceptionLogHolder = null;
	}

	/**
	 * Pushes the view's current sid, mode, flags and location into AdManager, then empties its
	 * queue and request cache so ads fetched under earlier settings are not shown.
	 */
	private void resetAdManager() {
		if (adManager != null) {
			adManager.setSID(sid);
			adManager.setRegulatedMode(isRegulatedModeEnabled);
			adManager.setAutoStart(isAutoStart);
			adManager.setAutoUpdate(isAutoUpdate);
			adManager.setCurrentUserLocation(userCurrentLocation);
			adManager.clearAdQuee();
			adManager.clearRequestCache();
		}
	}

	public void setAdEventListener(AdEventListener listener) {
		adEventListener = listener;
	}

	public void setAdAnimationEventListener(AdAnimationEventListener listener) {
		animationEventListener = listener;
	}

	public void setAdErrorEventListener(AdErrorEventListener listener) {
		errorEventListener = listener;
	}

	/**
	 * Rebuilds the shared AvPlayerStateHandler around the new listener; getAvListenerInstance
	 * returns null until this has been called.
	 */
	public void setAdMediaEventListener(AdMediaEventListener listener) {
		mediaEventListener = listener;
		avPlayerStateHandler = new AvPlayerStateHandler(mediaEventListener, this);
	}

	/**
	 * Registers JSHandler as the "ad" object the placeholders in handleAdInfo call, e.g.
	 * ad.expandJS(). It also installs the load-complete and modal listeners that feed
	 * onHtmlLoadComplete.
	 */
	private AdWebView createAdWebView(Context context) {
		AdWebView adWebView = new AdWebView(this, context, deviceInfo);
		WSWebView webView = adWebView.getWSWebView();
		webView.addJavascriptInterface(new JSHandler(), "ad");
		webView.addJavascriptInterface(nuanceVoiceAdController, "wr_ad");
		webView.setWSWebViewEventListener(getWSWebViewEventListener());
		webView.setModalViewEventListener(getModalViewEventListener());
		return adWebView;
	}

	private AdVideoView createVideoView() {
		AdVideoView videoView = new AdVideoView(adContext, deviceInfo);
		return videoView;
	}

	/**
	 * Moves the parent switcher out of AdSpace into a full-height SplashDialog and loads the HTML
	 * into the current web view. The dialog is shown only after that page reports it has fully
	 * loaded.
	 */
	private void createSplashAd() {
		removeView(parentAdViewSwitcher);
		splashDialog = new SplashDialog(adContext);
		// Auto close is enabled only for ads without media; for media ads the video stop/complete
		// handlers start the countdown.
		splashDialog.setAutoClose(!currentAdInfo.hasMediaContent());

		// Example: an update frequency of 15 gives a 15000 ms dialog timeout.
		splashDialog.setTimeOut(currentAdInfo.getUpdateFrequency() * SECOND_TO_MILISECOND_CONVERSION_UNIT);

		splashDialog.setWSSplashListener(new WSSplashListener() {

			@Override
			public void onSplashClosing() {
				publishAdClosing();
				publishAdDismissing();
				// Splash closing reports the same closing and dismissing sequence that
				// doAdCloseTask publishes for inline ads, using the default ad size.
				publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
			}

			@Override
			public void onSplashClosed() {
				publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
				publishAdDismissed();
				publishAdClosed();
				// After a splash closes, the switcher is taken out of the dialog and
				// configureAdSpaceComponents builds a new view hierarchy for the next ad.
				isAdSpaceClosed = true;

				if (parentAdViewSwitcher.getParent() != null) {
					((ViewGroup) parentAdViewSwitcher.getParent()).removeView(parentAdViewSwitcher);
					configureAdSpaceComponents(adContext);
				}
			}
		});

		splashDialog.setContentLoading(true);

		int displayHeight = Integer.parseInt(deviceInfo.getDeviceHeight());

		FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, displayHeight);
		parentAdViewSwitcher.setLayoutParams(rlParams);
		currentAdWebView.setLayoutParams(rlParams);

		// Splash HTML always goes into currentAdWebView, whatever isFirstLoad says.
		currentAdWebView.getWSWebView().loadDataWithBaseURL("http://engine.adserver.example", adHtml, "text/html", "utf-8", "about:blank");

		resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
		invalidateAdLayouts();
		publishAdPresenting();
		publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);

		// A view can have only one parent, so it must be detached before setContentView adds it to
		// the dialog.
		if (parentAdViewSwitcher.getParent() != null) {
			((ViewGroup) parentAdViewSwitcher.getParent()).removeView(parentAdViewSwitcher);
		}

		splashDialog.setContentView(parentAdViewSwitcher);

		// Replaces the listener set in createAdWebView, so for splash ads load completion shows
		// the dialog instead of running onHtmlLoadComplete; the modal listener is installed again
		// below.
		currentAdWebView.getWSWebView().setWSWebViewEventListener(new WSWebViewEventListener() {

			@Override
			public void onUrlFullyLoaded() {
				if (splashDialog != null) {
					try {
						splashDialog.show();
						splashDialog.setContentLoading(false);
						currentAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INTERSTITIAL);
						playAutoPlayMediaFiles();
						publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						publishAdPresented();

						// MRAID position and size events are sent only when the ad loaded MRAID
						// and handleAdInfo created a controller.
						if ((currentAdWebView.getWSWebView().getWSMraid() != null) && (wsMraidAdController != null)) {
							currentAdWebView.getWSWebView().setMraidCurrentPosition(AdSpace.this);
							currentAdWebView.getWSWebView().setMraidDefaultPosition(AdSpace.this);
							currentAdWebView.getWSWebView().fireMraidSizeChangeEvent();
						}

					} catch (Exception e) {

					}
				}
			}

			@Override
			public void onCalendarAdClicked(String initialUrl, String data) {
				handleCalendarAd(initialUrl, data);
			}

		});
		currentAdWebView.getWSWebView().setModalViewEventListener(getModalViewEventListener());
	}

	/**
	 * Targets the web view that loadContent will fill: current on the first load, next on later
	 * ones.
	 */
	private void initializeMraidAdController() {
		WSWebView wsWebView;
		if (isFirstLoad) {
			wsWebView = currentAdWebView.getWSWebView();
		} else {
			wsWebView = nextAdWebView.getWSWebView();
		}

		wsWebView.setMraidCompliancy(true);
		wsMraidAdController = new WSMraidAdController(adContext, this, deviceInfo, parentAdViewSwitcher, wsWebView, adDimension, adDimensionManager,
				adManager);
		wsMraidAdController.setModalViewEventListener(getModalViewEventListener());
		wsMraidAdController.setWSMraidActionListener(new WSMraidActionListener() {

			@Override
			public void onResized(int width, int height) {
				publishAdResized(width, height);
			}

			@Override
			public void onExpanded(AnimationDirection direction, int width, int height) {
				publishAdExpanded(direction, width, height);
			}

			@Override
			public void onCollapsed(AnimationDirection collapsedDirection, int width, int height) {
				// Collapse events that arrive after the ad space was closed are dropped.
				if (!isAdSpaceClosed) {
					publishAdCollapsed(collapsedDirection, width, height);
				}
			}
		});

	}

	/**
	 * Ad rotation is paused when voice recording begins and resumed on a result or an error.
	 * Recognition events go to the current ad's MRAID layer as named events.
	 */
	private void initializeNuanceVoiceAdController() {
		nuanceVoiceAdController = new NuanceVoiceAdController(deviceInfo);
		nuanceVoiceAdController.setNuanceVoiceListener(new WSNuanceVoiceListener() {

			@Override
			public void onResults(String result) {

				// Resumes first, so rotation restarts even when the MRAID layer is missing and the
				// event cannot be fired.
				resumeAdUpdate();
				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireRecognitionResultEvent", result);
				} catch (NullPointerException e) {

				}
			}

			@Override
			public void onRecordingDone() {

			}

			@Override
			public void onRecordingBegin() {

				pauseAdUpdate();

			}

			@Override
			public void onError(SpeechError speecherror) {

				currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireVoiceErrorEvent");
				resumeAdUpdate();
			}

			@Override
			public void onBackgroundAudioLevel(float audiolevel) {

				currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireBackgroundAudioLevelEvent", String.valueOf(audiolevel));

			}

			@Override
			public void onAudioLevelChange(float level) {

				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireAudioLevelChangeEvent", level);
				} catch (Exception e) {

				}

			}

			@Override
			public void onVoiceStateChanged(String state) {

				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireVoiceStateChangeEvent", state);
				} catch (Exception e) {

				}

			}

			@Override
			public void onCustomWordsAdded() {

				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireCustomVoiceWordsAdded");
				} catch (Exception e) {

				}

			}

			@Override
			public void onCustomWordsRemoved() {

				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireCustomVoiceWordsDeleted");
				} catch (Exception e) {

				}

			}

		});

	}

	private void changeVisibility(int visibility) {
		setVisibility(visibility);
	}

	private void hideAdLayout() {
		changeVisibility(View.GONE);
	}

	private void showAdLayout() {
		changeVisibility(View.VISIBLE);
	}

	/**
	 * JavaScript-interface calls arrive off the UI thread, so the resize is posted to the UI
	 * handler. Expanding pauses ad rotation until collapseAdView resumes it.
	 */
	private void expandAdView() {
		adUIHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (adAnimation != null && adAnimation.getExpandAnimation() != null) {
					startAnimation(adAnimation.getExpandAnimation());
				}
				// Resizes both web views to the expanded size, with scaling when the ad has
				// auto-scale enabled.
				resizeAdLayouts(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight(), adDimension.getExpandedScalingFactor());
				invalidateAdLayouts();
				publishAdExpanded(expandDirection, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
				pauseAdUpdate();
			}
		}, 1);
	}

	/**
	 * Mirror of expandAdView: back to the default size and rotation resumes. Its animation runs on
	 * the parent switcher, while the expand animation runs on AdSpace itself.
	 */
	private void collapseAdView() {
		adUIHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (adAnimation != null && adAnimation.getCollapseAnimation() != null) {
					parentAdViewSwitcher.startAnimation(adAnimation.getCollapseAnimation());
				}
				resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
				invalidateAdLayouts();
				publishAdCollapsed(collapsedDirection, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				resumeAdUpdate();
			}
		}, 1);
	}

	private void setCordinates(final Location location) {
		if (location != null) {
			userCurrentLocation = location;
		}
	}

	/**
	 * Posted because video setup touches views and the callers include the JavaScript bridge.
	 */
	private void playVideo(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
		Runnable videoRunner = new VideoRunnable(src, videoName, isClosable, isMaximized, width, height);
		adUIHandler.post(videoRunner);
	}

	/**
	 * Runs on the calling thread. The previous audio or video handler is stopped and replaced
	 * before the new source starts.
	 */
	private void playAudio(String src, String audioName) {
		nulllifyMediaHandler();
		mediaHandler = new AdAudioMediaHandler(audioName);
		mediaHandler.play(src);
	}

	/**
	 * Stops only a handler that is playing or buffering, but always drops the reference.
	 */
	private void nulllifyMediaHandler() {
		if (mediaHandler != null) {
			if (mediaHandler.isPlaying() || mediaHandler.isBuffering()) {
				mediaHandler.stop();
			}
		}
		mediaHandler = null;
	}

	/**
	 * A paused or idle handler is left alone; src is passed to the handler unchanged.
	 */
	private void pauseAudio(String src) {
		if (mediaHandler != null) {
			if (mediaHandler.isPlaying()) {
				mediaHandler.pause(src);
			}
		}
	}

	/**
	 * Errors raised by AdManager are reported to the ad's MRAID layer before the error listener;
	 * currentAdWebView must exist by then.
	 */
	private void onError(ExceptionTypes type, String message, Exception exception) {
		currentAdWebView.getWSWebView().onMraidError(message, type.toString());
		publishErrorRaised(type, message, exception);
	}

	/**
	 * Runs before each new ad in runAdCallback. It clears close/splash flags, resets both web
	 * views and their close buttons, stops media, undoes MRAID changes and resumes paused web
	 * views.
	 */
	private void resetAdSpace() {
		adSpaceRunTaskState = RunTaskState.READY;
		isAdSpaceClosed = false;
		isSplashAd = false;
		currentAdWebView.getWSWebView().resetWSWebView();
		currentAdWebView.setClosable(false);
		nextAdWebView.getWSWebView().resetWSWebView();
		nextAdWebView.setClosable(false);
		nulllifyMediaHandler();
		clearMraidEffects();
		resumeBrowsers();
	}

	/**
	 * Layout params are reset only when MRAID left its DEFAULT state, but the controller is always
	 * dropped; handleAdInfo creates a new one for MRAID ads.
	 */
	private void clearMraidEffects() {
		if ((wsMraidAdController != null) && (currentAdWebView.getWSWebView().getMraidState() != WSMraid.STATES.DEFAULT)) {
			LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			defaultLayoutParams.setMargins(0, 0, 0, 0);
			parentAdViewSwitcher.setLayoutParams(defaultLayoutParams);
			wsMraidAdController.removeResizedViewCloseButton();
			wsMraidAdController.resetMraidAd();
		}
		wsMraidAdController = null;

	}

	/**
	 * Opens the calendar dialog on the UI thread with ad rotation paused. Rotation resumes on
	 * save, cancel or error; if no CalendarManager is returned, rotation is not paused.
	 */
	private void handleCalendarAd(final String initialUrl, final String data) {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					CalendarManager calendarManager = CalendarManager.get(adContext, deviceInfo.getDeviceUserAgent());
					if (calendarManager != null) {
						calendarManager.setErrorEventListener(new AdErrorEventListener() {

							@Override
							public void onFailedWithError(Object sender, ExceptionTypes exceptionType, String message, Exception e) {
								publishErrorRaised(exceptionType, message, e);
								resumeAdUpdate();
							}
						});

						calendarManager.setCalendarEventListener(new WSCalendarEventListener() {

							@Override
							public void onCalendarItemSaved() {
								resumeAdUpdate();
							}

							@Override
							public void onAddCalendarEventAttemptCancelled() {
								resumeAdUpdate();
							}
						});
						pauseAdUpdate();
						calendarManager.fetchCalendarWithDialog(initialUrl, data);
					}
				} catch (Exception e) {
					// ignore
				}
			}
		});

	}

	/**
	 * The READY gate keeps repeated calls, such as those from onWindowVisibilityChanged, from
	 * stacking several runAdTask posts.
	 */
	public void runAd() {
		if (adSpaceRunTaskState == RunTaskState.READY) {
			adUIHandler.post(runAdTask);
		}
	}

	/**
	 * The outgoing ad's type is recorded before currentAdInfo is replaced, so dismiss events
	 * report the ad being removed.
	 */
	private void runAdCallback(AdInfo adInfo) {
		if (currentAdInfo != null) {
			currentDismissingAdType = currentAdInfo.getType();
		}
		currentAdInfo = adInfo;
		// UI work runs in order: reset views, build the HTML, load it inline or as a splash, then
		// flush queued errors.
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				resetAdSpace();
				handleAdInfo();
				showAd();
				publishExistingExceptionLog();
			}
		});
	}

	/**
	 * Not gated by adSpaceRunTaskState; each call posts another prefetch attempt.
	 */
	public void prefetchAd() {
		adUIHandler.post(prefetchAdTask);
	}

	/**
	 * The close work runs on the UI handler, and any exception it throws is discarded.
	 */
	public void closeAd() {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					doAdCloseTask();
				} catch (Exception e) {
					// do nothing
				}
			}
		});
	}

	private void pauseAdUpdate() {
		adManager.pauseAdUpdate();
	}

	private void stopAdUpdate() {
		adManager.stopAdUpdate();
	}

	private void resumeAdUpdate() {
		adManager.resumeAdUpdate();
	}

	/**
	 * Acts only when both web views exist, which holds only after configureAdSpaceComponents has
	 * run.
	 */
	private void pauseBrowsers() {
		if ((currentAdWebView != null) && (nextAdWebView != null)) {
			currentAdWebView.pauseWebView();
			nextAdWebView.pauseWebView();
		}
	}

	/**
	 * Pending handler work is removed first, so queued retries and posted events do not touch
	 * views torn down below.
	 */
	private void cleanUp() {
		adUIHandler.removeCallbacksAndMessages(null);
		if (currentAdWebView != null) {
			cleanWebView(currentAdWebView);
		}
		if (nextAdWebView != null) {
			cleanWebView(nextAdWebView);
		}
		if (adVideoPlayer != null) {
			adVideoPlayer.cleanUp();
			adVideoPlayer = null;
		}
		if (adViewSwitcher != null) {
			adViewSwitcher.recycleWsViewSwitcher();
		}
		clearAnimation();
		if (parentAdViewSwitcher != null) {
			parentAdViewSwitcher.removeAllViews();
		}
	}

	/**
	 * removeJavascriptInterface exists only above API level 10, so older devices skip removing the
	 * bridges and blanking the page.
	 */
	private void cleanWebView(AdWebView wsWebView) {
		if (wsWebView.getWSWebView() != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				wsWebView.getWSWebView().removeJavascriptInterface("ad");
				wsWebView.getWSWebView().removeJavascriptInterface("wr_ad");
				wsWebView.getWSWebView().loadUrl("about:blank");
			}
			wsWebView.getWSWebView().setWSWebViewEventListener(null);
			wsWebView.getWSWebView().setModalViewEventListener(null);
		}
		wsWebView.cleanUp();
	}

	private void resumeBrowsers() {
		if ((currentAdWebView != null) && (nextAdWebView != null)) {
			currentAdWebView.resumeWebView();
			nextAdWebView.resumeWebView();
		}
	}

	/**
	 * Rotation, media and web views are paused only when the context is an Activity; audio/video
	 * controllers are paused in every case.
	 */
	public void pause() {
		isAdSpacePaused = true;
		if (adContext instanceof Activity) {
			pauseAdUpdate();
			pauseMediaPlayer();
			pauseBrowsers();
		}
		if (avInstances != null) {
			avInstances.pauseAllControllers();
		}
	}

	/**
	 * Stops ads and clears listeners without the view cleanup that detachment performs.
	 */
	@Deprecated
	public void stop() {
		postAdStopTask(false);
	}

	/**
	 * Marks the state RESUMED even when the context is not an Activity and only the controllers
	 * restart.
	 */
	public void resume() {
		isAdSpacePaused = false;
		if (adContext instanceof Activity) {
			resumeAdUpdate();
			resumeMediaPlayer();
			resumeBrowsers();
		}
		adState = AdState.RESUMED;
		if (avInstances != null) {
			avInstances.playAllControllers();
		}

	}

	/**
	 * Tracks the hosting activity's state for getProvidedAdState and forwards it to the
	 * audio/video controllers.
	 */
	public void onAdsoundsActivityResumed() {
		adState = AdState.RESUMED;
		if (avInstances != null) {
			avInstances.onResume();
		}

	}

	public void onAdsoundsActivityPaused() {
		adState = AdState.PAUSED;
		if (avInstances != null) {
			avInstances.onPause();
		}
	}

	/**
	 * Registers the controller under its instance id and hands back the shared state handler,
	 * which is null until setAdMediaEventListener.
	 */
	public AvPlayerStateHandler getAvListenerInstance(RPCAudioController controller, int mediaInstanceId) {
		avInstances.addController(controller, mediaInstanceId);
		return avPlayerStateHandler;
	}

	public boolean isPaused() {
		return isAdSpacePaused;
	}

	public AdInfo getNextAdInfo() {
		return adManager.getNextAdInfo();
	}

	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}

	@Deprecated
	public boolean setExtraParameters(String key, String value) {
		return setExtraParameter(key, value);
	}

	/**
	 * A blank value removes the key; for example ("k", "") removes "k", while ("k", "v") sets it.
	 */
	public boolean setExtraParameter(String key, String value) {
		return !StringUtils.isBlank(value) ? adManager.setExtraURLParameter(key, value) : adManager.removeExtraURLParameter(key);
	}

	public Map<String, String> getExtraParameters() {
		return adManager.getExtraURLParameters();
	}

	private void publishAdClosing() {
		if (adEventListener != null && currentAdInfo != null) {
			adEventListener.onAdClosing(this, currentAdInfo.getType());
		}
	}

	private void publishAdClosed() {
		if (adEventListener != null && currentAdInfo != null) {
			adEventListener.onAdClosed(this, currentAdInfo.getType());
		}
	}

	/**
	 * Checked twice: before posting, and again when the post runs, because doAdStopTask can clear
	 * the listener in between.
	 */
	private void publishAdLoading() {
		if (adEventListener != null) {
			adUIHandler.post(new Runnable() {

				@Override
				public void run() {
					if (adEventListener != null) {
						adEventListener.onAdLoading(AdSpace.this);
					}
				}
			});
		}
	}

	private void publishAdLoaded(final AdInfo.AdType adType) {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				if (adEventListener != null) {
					adEventListener.onAdLoaded(AdSpace.this, adType);
				}
			}
		});
	}

	/**
	 * Returning to READY lets the next runAd call request again after an empty reply.
	 */
	private void publishNoAdRecieved() {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				adSpaceRunTaskState = RunTaskState.READY;
				if (adEventListener != null) {
					adEventListener.onNoAdRecieved(AdSpace.this);
				}
			}
		});
	}

	private void publishPrefetchAd(final PrefetchStatus status) {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				if (adEventListener != null) {
					adEventListener.onPrefetchAd(AdSpace.this, status);
				}
			}
		});
	}

	/**
	 * Reads currentAdInfo without a null check, so callers must have a current ad.
	 */
	private void publishAdPresenting() {
		if (adEventListener != null) {
			adEventListener.onAdPresenting(this, isAdAnimationEnabled, currentAdInfo.getType());
		}
	}

	private void publishAdPresented() {
		if (adEventListener != null) {
			adEventListener.onAdPresented(this, isAdAnimationEnabled, currentAdInfo.getType());
		}
	}

	/**
	 * Reports the replaced ad's type when one is recorded, otherwise the current ad's type.
	 */
	private void publishAdDismissing() {
		if (adEventListener != null) {
			adEventListener.onAdDismissing(this, isAdAnimationEnabled, getCurrentDismissingAdType());
		}
	}

	private void publishAdDismissed() {
		if (adEventListener != null) {
			adEventListener.onAdDismissed(this, isAdAnimationEnabled, getCurrentDismissingAdType());
		}
	}

	private void publishMediaStarting(MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaStarting(AdSpace.this, mediaType);
		}
	}

	private void publishMediaStopped(MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaStopped(AdSpace.this, mediaType);
		}
	}

	private void publishMediaCompleted(MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaCompleted(AdSpace.this, mediaType);
		}
	}

	private void publishAnimatingIn(int width, int height, int left, int top) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatingIn(this, width, height, left, top);
		}
	}

	private void publishAnimatedIn(int width, int height, int left, int top) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatedIn(this, width, height, left, top);
		}
	}

	private void publishAnimatingOut(int width, int height, int left, int top) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatingOut(this, width, height, left, top);
		}
	}

	private void publishAnimatedOut(int width, int height, int left, int top) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatedOut(this, width, height, left, top);
		}
	}

	private void publishAdCollapsed(AnimationDirection direction, int width, int height) {
		if (animationEventListener != null) {
			animationEventListener.onAdCollapsed(this, direction, width, height);
		}
	}

	private void publishAdExpanded(AnimationDirection direction, int width, int height) {
		if (animationEventListener != null) {
			animationEventListener.onAdExpanded(this, direction, width, height);
		}
	}

	private void publishAdResized(int width, int height) {
		if (animationEventListener != null) {
			animationEventListener.onAdResized(this, width, height);
		}
	}

	/**
	 * The run state returns to READY at once on the calling thread, even with no listener. Only
	 * the callback is posted.
	 */
	private void publishErrorRaised(final ExceptionTypes type, String error, final Exception exception) {
		adSpaceRunTaskState = RunTaskState.READY;
		if (errorEventListener != null) {

			// A null or empty message becomes DEFAULT_ERROR_MESSAGE; e.g. "" is reported as
			// "Unknown SDK error occured.".
			final String finalMessage = (error != null && error.length() >= 1) ? error : DEFAULT_ERROR_MESSAGE;

			adUIHandler.post(new Runnable() {

				@Override
				public void run() {
					if (errorEventListener != null) {
						errorEventListener.onFailedWithError(AdSpace.this, type, finalMessage, exception);
					}
				}
			});
		}
	}

	private void publishErrorRaised(WSException wsException) {
		publishErrorRaised(wsException.getExceptionType(), wsException.getMessage(), wsException);
	}

	/**
	 * Turns the ad's code into the HTML that showAd will load. Placeholder comments are swapped
	 * for calls on the "ad" JavaScript object, the ad is sized and the auto-play media is chosen.
	 */
	private void handleAdInfo() {
		autoPlayMedia = null;

		if (currentAdInfo != null) {
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			if ((getLayoutParams() != null) && (getParent() != null)) {
				// MATCH_PARENT takes the parent's current width (e.g. 1080 in a 1080-wide parent),
				// WRAP_CONTENT gives 0, and an exact value is used as is, e.g. 320.
				width = (getLayoutParams().width == LayoutParams.MATCH_PARENT) ? ((View) getParent()).getWidth() : ((getLayoutParams().width == LayoutParams.WRAP_CONTENT) ? 0 : getLayoutParams().width);
				height = (getLayoutParams().height == LayoutParams.MATCH_PARENT) ? ((View) getParent()).getHeight() : ((getLayoutParams().height == LayoutParams.WRAP_CONTENT) ? 0 : getLayoutParams().height);
			} else {
				// Without layout params or a parent, default params are installed and width/height
				// keep their previous values (0 at first).
				setLayoutParams(lp);
			}

			// A new dimension manager is built for each ad from the size just measured.
			adDimensionManager = new AdDimensionManager(adContext, deviceInfo, width, height);
			adDimension = adDimensionManager.getAdDimension(currentAdInfo);

			adHtml = HtmlUtils.formatHtml(currentAdInfo.getCode());

			// Only expandable ads get the expand/collapse bridge calls; the close placeholder
			// below is replaced for every ad type.
			if (currentAdInfo.getType() == AdInfo.AdType.EXPANDABLE) {
				adHtml = adHtml.replace("/*SDK Expand*/", "ad.expandJS();");
				adHtml = adHtml.replace("/*SDK COLLAPSE*/", "ad.collapseJS();");
			}
			// The MRAID controller is created before the script reference is rewritten to the
			// hosted mraid.js.
			if (adHtml.contains("mraid.js")) {
				initializeMraidAdController();
				adHtml = adHtml.replace("mraid.js", "https://engine.adserver.example/map/engine/dscript/mraid/2.0/nva/android/2.0.0/mraid.js");
			}

			adHtml = HtmlUtils.decodeString(adHtml);

			adHtml = adHtml.replace("/*SDK Close*/", "ad.closeJS();");

			// Coordinates are filled only when the latitude placeholder exists and GPS is usable.
			// They use the fix held right now, or an empty string when there is none; a longitude
			// placeholder without a latitude one is left untouched.
			if (adHtml.contains("/*SDK Latitude*/") && isGPSEnabled()) {
				wsLocationManager.requestLocationUpdate();
				adHtml = adHtml.replace("/*SDK Latitude*/", userCurrentLocation != null ? String.valueOf(userCurrentLocation.getLatitude()) : "");
				adHtml = adHtml.replace("/*SDK Longitude*/", userCurrentLocation != null ? String.valueOf(userCurrentLocation.getLongitude()) : "");
			}
			if (currentAdInfo.hasMediaContent()) {
				if (currentAdInfo.hasAudio()) {
					for (AudioObject audio : currentAdInfo.getContentObject().getAudios()) {
						String audioFileUri = audio.getSrc();
						// Cached ads refer to the hashed form of the source URL instead of the
						// original.
						if (currentAdInfo.isCached()) {
							audioFileUri = StringUtils.getHashedUrl(audio.getSrc());
						}

						adHtml = adHtml.replace("/*SDK Audio play " + audio.getName() + "*/", "ad.playAudioJS('" + audioFileUri + "','" + audio.getName()
								+ "');");
						adHtml = adHtml.replace("/*SDK Audio pause " + audio.getName() + "*/", "ad.pauseAudioJS('" + audioFileUri + "');");

						// Only the first auto-play item is kept, and audio is scanned before
						// video, so an auto-play audio wins over any video.
						if (audio.isAutoPlay() && autoPlayMedia == null) {
							autoPlayMedia = audio;
						}
					}
				}

				if (currentAdInfo.hasVideo()) {
					for (VideoObject video : currentAdInfo.getContentObject().getVideos()) {
						String videoFileUri = video.getSrc();
						if (currentAdInfo.isCached()) {
							videoFileUri = StringUtils.getHashedUrl(video.getSrc());
						}

						// Every video attribute is passed as a quoted string; playVideoJS parses
						// them back.
						adHtml = adHtml.replace("/*SDK Video play " + video.getName() + "*/", "ad.playVideoJS('" + videoFileUri + "','" + video.getName()
								+ "','" + video.isClosable() + "','" + video.getFullScreen() + "','" + video.getWidth() + "','" + video.getHeight()
								+ "');");

						if (video.isAutoPlay() && autoPlayMedia == null) {
							autoPlayMedia = video;
						}
					}
				}

			}
		}
	}

	/**
	 * Starts the speech kit only for ads that carry speech kit info; a null session key is passed
	 * as an empty string.
	 */
	private void handleNuanceVoiceAd() {
		if (currentAdInfo != null) {
			SpeechKitInfo speechKitInfo = currentAdInfo.getSpeechKitInfo();
			if (speechKitInfo != null) {

				String cryptoKey = "";
				Object rawSessionKey = ProvisionManager.sharedInstance(deviceInfo).getSessionCryptoKey();
				if (rawSessionKey != null) {
					cryptoKey = (String) rawSessionKey;
				}

				nuanceVoiceAdController.initializeSpeechKit(adContext, speechKitInfo, currentAdInfo.getAdId(), cryptoKey);
			}
		}
	}

	private void resizeAdLayouts(int width, int height, int scale) {
		if (currentAdInfo != null) {
			// Scaled sizing applies to non-splash ads with auto-scale; splash or unscaled ads get
			// plain width and height. Without a current ad nothing is resized.
			if (currentAdInfo.getType() != AdInfo.AdType.SPLASH && currentAdInfo.isAutoScaleEnabled()) {
				currentAdWebView.getWSWebView().setViewSize(width, height, scale);
				nextAdWebView.getWSWebView().setViewSize(width, height, scale);
			} else {
				currentAdWebView.getWSWebView().setViewSize(width, height);
				nextAdWebView.getWSWebView().setViewSize(width, height);
			}
		}
	}

	private void invalidateAdLayouts() {
		currentAdWebView.requestLayout();
		nextAdWebView.requestLayout();

		adViewSwitcher.requestLayout();
		parentAdViewSwitcher.requestLayout();
	}

	/**
	 * Load-complete handling for inline ads, run from the web view listener. The order matters:
	 * views become visible and laid out before animations, and the run state returns to READY only
	 * after media has started.
	 */
	private void onHtmlLoadComplete() {
		showAdLayout();
		currentAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INLINE);
		nextAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INLINE);
		invalidateAdLayouts();
		bringToFront();
		// Must run before doFirstLoadingAnimation: it reads isFirstLoad before that call clears
		// it, and on later loads it swaps in the freshly loaded web view.
		applyAnimations();
		doFirstLoadingAnimation();
		currentAdWebView.updateCloseButtonState();
		handleNuanceVoiceAd();
		playAutoPlayMediaFiles();
		// From here runAd accepts a new run.
		adSpaceRunTaskState = RunTaskState.READY;

		if ((currentAdWebView.getWSWebView().getWSMraid() != null) && (wsMraidAdController != null)) {
			currentAdWebView.getWSWebView().setMraidCurrentPosition(this);
			currentAdWebView.getWSWebView().setMraidDefaultPosition(this);
		}
	}

	/**
	 * On the first load the HTML goes into the visible view. Later loads go into the hidden one,
	 * which applyAnimations reveals once loading completes.
	 */
	private void loadContent() {
		if (adDimension != null) {
			resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
		}

		// The references are re-read from the switcher because earlier swaps may have exchanged
		// the two views.
		currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
		nextAdWebView = (AdWebView) adViewSwitcher.getNextView();

		if (isFirstLoad) {
			if (currentAdWebView != null && currentAdWebView.getWSWebView() != null) {
				currentAdWebView.getWSWebView().loadDataWithBaseURL("http://engine.adserver.example", adHtml, "text/html", "utf-8", "about:blank");
			}
		} else {
			if (nextAdWebView != null && nextAdWebView.getWSWebView() != null) {
				nextAdWebView.getWSWebView().loadDataWithBaseURL("http://engine.adserver.example", adHtml, "text/html", "utf-8", "about:blank");
			}
		}
	}

	/**
	 * Plays the in-animation with presenting/presented events on the first load only. Without
	 * animation the two events fire at once; isFirstLoad is cleared in both cases.
	 */
	private void doFirstLoadingAnimation() {
		if (isFirstLoad && isAdAnimationEnabled && adAnimation != null) {
			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("deltaY", deviceInfo.getDeviceHeight());
			AnimationSet firstAnimation = adAnimation.getInAnimation();

			firstAnimation.setAnimationListener(new WSAnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					publishAdPresenting();
					publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					publishAdPresented();
				}
			});

			startAnimation(firstAnimation);

		} else if (isFirstLoad) {
			publishAdPresenting();
			publishAdPresented();
		}

		isFirstLoad = false;
	}

	/**
	 * true (on detach) also tears down views after stopping; false (the deprecated stop) only
	 * stops.
	 */
	private void postAdStopTask(final Boolean propagateCleanUp) {
		adUIHandler.post(new Runnable() {

			@Override
			public void run() {
				doAdStopTask();
				if (propagateCleanUp) {
					cleanUp();
				}
			}
		});
	}

	/**
	 * Ends ad delivery and media, closes any splash and stops location updates. The listeners are
	 * nulled, so events posted later reach no one.
	 */
	private void doAdStopTask() {
		currentAdInfo = null;
		adManager.cleanUp();
		hideAdLayout();
		terminateMediaPlayer();

		if (isSplashAd) {
			forceCloseSplashDialog();
		}

		if (wsLocationManager != null) {
			wsLocationManager.cancelLocationUpdates();
			wsLocationManager.setLocationListener(null);
			wsLocationManager = null;
		}

		adEventListener = null;
		animationEventListener = null;
		errorEventListener = null;
		mediaEventListener = null;
	}

	/**
	 * The closed flag makes repeated closes no-ops until resetAdSpace. Splash ads skip the closing
	 * event because their dialog listener publishes its own.
	 */
	private void doAdCloseTask() {
		if (!isAdSpaceClosed) {
			isAdSpaceClosed = true;

			if (!isSplashAd) {
				publishAdClosing();
			}

			terminateMediaPlayer();

			if (currentAdWebView.getWSWebView() != null) {
				currentAdWebView.getWSWebView().stopLoading();
			}
			if (nextAdWebView.getWSWebView() != null) {
				nextAdWebView.getWSWebView().stopLoading();
			}

			if (avInstances != null) {
				avInstances.destroyAllControllers();
			}
			avInstances.clearAllControllers();

			// The out-animation plays only when enabled and no modal child view is open; the view
			// is hidden when it ends, or right away otherwise.
			if (isAdAnimationEnabled && adAnimation != null && adAnimation.getOutAnimation() != null && currentAdWebView.getWSWebView() != null
					&& !currentAdWebView.getWSWebView().isModalChildViewShowing()) {
				AnimationSet lastAnimation = adAnimation.getOutAnimation();

				lastAnimation.setAnimationListener(new WSAnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						publishAdDismissing();
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						publishAdDismissed();
						hideAdSpaceWhileClosing();
					}
				});
				startAnimation(lastAnimation);
			} else {
				hideAdSpaceWhileClosing();
			}
		}
	}

	private void hideAdSpaceWhileClosing() {
		clearWebViewContent();
		hideAdLayout();
		if (isSplashAd) {
			forceCloseSplashDialog();
		}
		// While a modal view is showing, the closed event is deferred; onModalViewDismissed
		// publishes it because isAdSpaceClosed is already true.
		if (!currentAdWebView.getWSWebView().isModalChildViewShowing() && !isSplashAd) {
			publishAdClosed();
		}
		// The next ad after a close loads into the visible view and gets the first-load animation
		// again.
		isFirstLoad = true;
	}

	/**
	 * MRAID is turned off and both views get an empty page, so no ad script keeps running after
	 * close.
	 */
	private void clearWebViewContent() {
		currentAdWebView.getWSWebView().setMraidCompliancy(false);
		nextAdWebView.getWSWebView().setMraidCompliancy(false);
		currentAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", "http://engine.adserver.example");
		nextAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", "http://engine.adserver.example");
	}

	/**
	 * While a modal view is open, ad rotation and the splash countdown are paused; both resume
	 * when it is dismissed.
	 */
	private ModalViewEventListener getModalViewEventListener() {
		return new ModalViewEventListener() {

			@Override
			public void onModalViewShown() {
				clearAdSpaceFocus();
				pauseAdUpdate();
				if ((isSplashAd) && (splashDialog != null)) {
					splashDialog.pauseAutoDialogClosing();
				}
			}

			@Override
			public void onModalViewDismissed() {
				resumeAdUpdate();
				if (isAdSpaceClosed) {
					publishAdClosed();
				}
				if (currentAdWebView.getWSWebView() != null) {
					currentAdWebView.getWSWebView().setModalChildViewShowing(false);
				}
				if ((isSplashAd) && (splashDialog != null)) {
					splashDialog.startAutoDialogClosing();
				}
			}
		};
	}

	private WSWebViewEventListener getWSWebViewEventListener() {
		return new WSWebViewEventListener() {

			@Override
			public void onUrlFullyLoaded() {
				onHtmlLoadComplete();
			}

			@Override
			public void onCalendarAdClicked(final String initialUrl, final String data) {
				handleCalendarAd(initialUrl, data);
			}

		};
	}

	/**
	 * Recomputes the animations for the current ad. On the first load it only sets the
	 * out-animation. Later loads set both in and out animations and then switch to the web view
	 * that loadContent filled.
	 */
	private void applyAnimations() {
		if (isAdAnimationEnabled) {
			adAnimation = adAnimationController.calculateAdAnimations(adAnimation, currentAdInfo);
		}

		if (isFirstLoad) {
			if (isAdAnimationEnabled && adAnimation != null) {
				AnimationSet outAnimation = adAnimation.getOutAnimation();

				outAnimation.setAnimationListener(new WSAnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						publishAdDismissing();
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						publishAdDismissed();
					}
				});
				adViewSwitcher.setOutAnimation(outAnimation);
			}
		} else {
			if (isAdAnimationEnabled && adAnimation != null) {

				AnimationSet inAnimation = adAnimation.getInAnimation();

				inAnimation.setAnimationListener(new WSAnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						publishAdPresenting();
						publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						publishAdPresented();
					}
				});

				adViewSwitcher.setInAnimation(inAnimation);

				AnimationSet outAnimation = adAnimation.getOutAnimation();

				outAnimation.setAnimationListener(new WSAnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						publishAdDismissing();
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						publishAdDismissed();
					}
				});

				adViewSwitcher.setOutAnimation(outAnimation);
			}
			// The switch happens on every later load, with or without animation, because the new
			// HTML sits in the hidden view.
			swicthViews();
		}
	}

	/**
	 * Each call swaps the roles of the two web views.
	 */
	private void swicthViews() {
		adViewSwitcher.showNext();
		currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
		nextAdWebView = (AdWebView) adViewSwitcher.getNextView();
	}

	private void showAd() {
		if ((currentAdInfo != null) && (currentAdInfo.getType() == AdInfo.AdType.SPLASH)) {
			isSplashAd = true;
			createSplashAd();
		} else {
			loadContent();
		}
	}

	/**
	 * Starts the auto-play item chosen in handleAdInfo. A video size of "auto" (any case) takes
	 * the default ad size; other values are parsed as plain integers.
	 */
	private void playAutoPlayMediaFiles() {
		if (autoPlayMedia != null) {
			if (autoPlayMedia instanceof AudioObject) {
				playAudio(((AudioObject) autoPlayMedia).getSrc(), ((AudioObject) autoPlayMedia).getName());
			} else if (autoPlayMedia instanceof VideoObject) {
				VideoObject videoObject = (VideoObject) autoPlayMedia;
				boolean isClosable = videoObject.isClosable();
				boolean isMaximized = videoObject.getFullScreen();
				int videoWidth;
				int videoHeight;

				if (videoObject.getWidth().equalsIgnoreCase("auto")) {
					videoWidth = adDimension.getDefaultAdWidth();
				} else {
					videoWidth = Integer.valueOf(videoObject.getWidth());
				}

				if (videoObject.getHeight().equalsIgnoreCase("auto")) {
					videoHeight = adDimension.getDefaultAdHeight();
				} else {
					videoHeight = Integer.valueOf(videoObject.getHeight());
				}
				playVideo(videoObject.getSrc(), videoObject.getName(), isClosable, isMaximized, videoWidth, videoHeight);
			}
		}
	}

	/**
	 * Toggles only when needed, so calling it twice with true still leaves the video child
	 * showing. Layouts are refreshed either way.
	 */
	private void showVideoView(boolean showVideoView) {
		if (showVideoView) {
			if (parentAdViewSwitcher.getCurrentView() == adViewSwitcher) {
				parentAdViewSwitcher.showNext();
			}
		} else {
			if (parentAdViewSwitcher.getCurrentView() != adViewSwitcher) {
				parentAdViewSwitcher.showNext();
			}
		}
		invalidateAdLayouts();
	}

	@Deprecated
	public boolean isAutoStarting() {
		return isAutoStart;
	}

	protected void setAutoStart(boolean autoStart) {
		isAutoStart = autoStart;

		if (adManager != null) {
			adManager.setAutoStart(autoStart);
		}
	}

	public boolean isAutoUpdating() {
		return isAutoUpdate;
	}

	/**
	 * Turning auto update off also stops updates already scheduled in AdManager.
	 */
	public void setAutoUpdate(boolean autoUpdate) {
		isAutoUpdate = autoUpdate;

		if (adManager != null) {
			adManager.setAutoUpdate(isAutoUpdate);

			if (!isAutoUpdate) {
				adManager.stopAdUpdate();
			}

		}
	}

	public String getSID() {
		return sid;
	}

	/**
	 * Only a non-blank sid reaches AdManager. A blank one is published as an error and AdManager
	 * keeps its previous sid.
	 */
	public void setSID(String sID) {
		sid = sID;
		if (checkValidSid()) {
			if (adManager != null) {
				resetAdManager();
			}
		}
	}

	/**
	 * AdManager is reset with the new mode before DeviceInfo switches, and the device UUID is
	 * re-read from the new mode.
	 */
	public void setRegulatedMode(boolean regulatedMode) {
		isRegulatedModeEnabled = regulatedMode;
		resetAdManager();

		if (deviceInfo != null) {
			deviceInfo.setRegulatedMode(regulatedMode);
			deviceUUID = deviceInfo.getDeviceOpenUUID();
		}
	}

	public boolean getRegulatedMode() {
		return isRegulatedModeEnabled;
	}

	/**
	 * Needs both the publisher's flag and the fine-location permission.
	 */
	public boolean isGPSEnabled() {
		return isGpsEnabled && CapabilityManager.isFineLocationCapabilityPermitted(adContext);
	}

	/**
	 * Without the fine-location permission the request is forced to false. A disabled state clears
	 * the stored fix before AdManager is reset. Listeners change only when the effective state
	 * changes: previously usable and now false removes the listener, previously off and now true
	 * registers it and requests a fix.
	 */
	public void setGPSEnabled(boolean gpsenabled) {
		capabilityManager.setGPSEnabledByPublisher(gpsenabled);
		if (!CapabilityManager.isFineLocationCapabilityPermitted(adContext)) {
			gpsenabled = false;
		}

		if (!gpsenabled) {
			userCurrentLocation = null;
		}

		resetAdManager();

		if (isGPSEnabled() != gpsenabled) {
			isGpsEnabled = gpsenabled;
			registerWsLocationManagerEvents();
			if (gpsenabled) {
				if (wsLocationManager != null) {
					wsLocationManager.requestLocationUpdate();
				}
			}
		}
		isGpsEnabled = gpsenabled;
	}

	/**
	 * Shadows are not supported: the getter always returns false and the setter does nothing.
	 */
	public boolean getShadowEnabled() {
		return false;
	}

	public void setShadowEnabled(boolean isShadowEnabled) {

	}

	public int getQueueSize() {
		return adManager.getMaxQueueSize();
	}

	public boolean setQueueSize(int queueSize) {
		return adManager.setQueueSize(queueSize);
	}

	public AdInfo[] getAdQueue() {
		return adManager.getAdQueue();
	}

	public void setAdQueue(AdInfo[] adQueue) throws QueueOverflowException {
		adManager.setAdQueue(adQueue);
	}

	/**
	 * Turning animation off drops the animation object; turning it back on lets applyAnimations
	 * compute a new one on the next load.
	 */
	public void setAnimationEnabled(boolean isAdAnimationEnabled) {
		this.isAdAnimationEnabled = isAdAnimationEnabled;
		if (!this.isAdAnimationEnabled) {
			adAnimation = null;
		}
	}

	public boolean getAnimationEnabled() {
		return isAdAnimationEnabled;
	}

	/**
	 * With auto start, every visibility change before the first ad has loaded calls runAd; its
	 * READY gate keeps repeats from stacking.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (isAutoStarting()) {
			if (isFirstLoad) {
				runAd();
			}
		}
	}

	/**
	 * Screen broadcasts are received only while attached; onDetachedFromWindow unregisters the
	 * receiver.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		screenReceiver = new ScreenReceiver();
		adContext.registerReceiver(screenReceiver, createScreenFilter());
	}

	@Override
	protected void onDetachedFromWindow() {

		if (screenReceiver != null) {
			adContext.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		if (wsMraidAdController != null) {
			wsMraidAdController.cleanUp();
		}

		// Only an Activity context triggers the full stop and cleanup on detach.
		if (adContext instanceof Activity) {
			postAdStopTask(true);
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Stops media and returns the parent switcher to the web views. The handler object itself
	 * stays in mediaHandler.
	 */
	private void terminateMediaPlayer() {
		try {

			if (mediaHandler != null) {
				mediaHandler.stop();
				showVideoView(false);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * The media source is passed back so the handler pauses the item it started.
	 */
	private void pauseMediaPlayer() {
		try {
			if ((mediaHandler != null) && (mediaHandler.isBuffering() || mediaHandler.isPlaying())) {
				mediaHandler.pause(mediaHandler.getMediaSrc());
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * The handlers resume only what they paused themselves, so media that stopped on its own stays
	 * stopped.
	 */
	private void resumeMediaPlayer() {
		try {
			if ((mediaHandler != null) && !mediaHandler.isPlaying()) {
				mediaHandler.resume(mediaHandler.getMediaSrc());
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Closes the dialog only while it is loading or showing, and drops the reference.
	 */
	private void forceCloseSplashDialog() {
		if ((splashDialog != null) && ((splashDialog.isContentLoading()) || (splashDialog.isShowing()))) {
			splashDialog.forceStopSpalshDialog();
			splashDialog = null;
		}
	}

	/**
	 * After a media error the dialog starts its auto-close countdown instead of being
	 * force-closed.
	 */
	private void notifyMediaErrorToSplashDialog() {
		if ((splashDialog != null) && ((splashDialog.isContentLoading()) || (splashDialog.isShowing()))) {
			splashDialog.startAutoDialogClosing();
			splashDialog = null;
		}
	}

	/**
	 * Screen off triggers a pause and user unlock a resume, both through ScreenReceiver.
	 */
	private IntentFilter createScreenFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		return filter;
	}

	/**
	 * Falls back to the current ad's type, so currentAdInfo must be non-null when no dismissing
	 * type is recorded.
	 */
	private AdInfo.AdType getCurrentDismissingAdType() {
		return currentDismissingAdType != null ? currentDismissingAdType : currentAdInfo.getType();
	}

	public AdState getProvidedAdState() {
		return adState;
	}

	public void clearAdSpaceFocus() {

		clearFocus();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// Converts pixels to density-independent units, e.g. 1080 px at a factor of 3.0 gives 360.
		int width = Math.round(w / deviceInfo.getDeviceScalingFactorForDIP());
		adManager.setAdSpaceWidthInDIP(width);
	}

	/**
	 * Forwards presenting/dismissing events from the switcher when it switches views without
	 * animation.
	 */
	private class WSAdViewSwitchEventListerner implements NoneAnimatedAdViewSwitchListener {

		@Override
		public void onAdPresenting() {
			publishAdPresenting();
		}

		@Override
		public void onAdPresented() {
			publishAdPresented();
		}

		@Override
		public void onAdDismissing() {
			publishAdDismissing();
		}

		@Override
		public void onAdDismissed() {
			publishAdDismissed();
		}

	}

	/**
	 * Target of the "ad" JavaScript object; calls arrive off the UI thread, and each method hands
	 * work to the view's own methods.
	 */
	private class JSHandler implements AdJavaScriptHandler {

		@Override
		@JavascriptInterface
		public void expandJS() {
			expandAdView();
		}

		@Override
		@JavascriptInterface
		public void collapseJS() {
			collapseAdView();
		}

		@Override
		@JavascriptInterface
		public void closeJS() {
			closeAd();
		}

		/**
		 * Parses the string arguments written by handleAdInfo, fits the video into the ad space
		 * and starts it through the UI handler.
		 */
		@Override
		@JavascriptInterface
		public void playVideoJS(String src, String videoName, String isClosable, String isMaximized, String width, String height) {
			boolean defaultIsClosable = false;
			boolean defaultIsMaximized = false;
			// Boolean.valueOf gives true only for "true" in any case; any other text, including
			// null, gives false.
			try {
				defaultIsClosable = Boolean.valueOf(isClosable);
				defaultIsMaximized = Boolean.valueOf(isMaximized);
			} catch (Exception e) {

			}

			int videoWidth;
			int videoHeight;

			// "auto" takes the default ad size; otherwise a "px" suffix is stripped, e.g. "300px"
			// gives 300.
			if (width.equalsIgnoreCase("auto")) {
				videoWidth = adDimension.getDefaultAdWidth();
			} else {
				videoWidth = Integer.valueOf(width.replace("px", ""));
			}

			if ("auto".equalsIgnoreCase(height)) {
				videoHeight = adDimension.getDefaultAdHeight();
			} else {
				videoHeight = Integer.valueOf(height.replace("px", ""));
			}

			// A width or height still 0 from handleAdInfo is replaced by the device size.
			int parentWidth = AdSpace.this.width == 0 ? Integer.parseInt(deviceInfo.getDeviceWidth()) : AdSpace.this.width;
			int parentHeight = AdSpace.this.height == 0 ? Integer.parseInt(deviceInfo.getDeviceHeight()) : AdSpace.this.height;
			// The requested size is fitted into the parent size; the first two array entries are
			// used as the video width and height.
			int[] videoDimension = AdDimensionManager.calculateDimensionAndScaling(videoWidth, videoHeight, parentWidth, parentHeight);

			playVideo(src, videoName, defaultIsClosable, defaultIsMaximized, videoDimension[0], videoDimension[1]);
		}

		@Override
		@JavascriptInterface
		public void playAudioJS(String src, String audioName) {
			playAudio(src, audioName);
		}

		@Override
		@JavascriptInterface
		public void pauseAudioJS(String src) {
			pauseAudio(src);
		}
	}

	/**
	 * Shared base for the audio and video handlers. It stores the source being played and turns
	 * MediaPlayer errors into published MediaExceptions.
	 */
	abstract class AdMediaHandler implements AdMediaPlayerListener {

		private String mediaSrc;

		public AdMediaHandler() {

		}

		public abstract void play(String src);

		public abstract void pause(String src);

		public abstract void resume(String src);

		public abstract void stop();

		public abstract boolean isPlaying();

		public abstract boolean isBuffering();

		public String getMediaSrc() {
			return mediaSrc;
		}

		@Override
		public void onError(int what, int extra) {

			String errorMessage = "";

			// Uses the extra code: unknown codes leave an empty message, which publishErrorRaised
			// turns into the default text.
			switch (extra) {

				case MediaPlayer.MEDIA_ERROR_IO :
					errorMessage = "File or network related operation error.";
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED :
					errorMessage = "Bitstream is malformed.";
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT :
					errorMessage = "Operation timed out.";
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED :
					errorMessage = "Bitstream is not supported.";
					break;
				default :
					break;

			}

			publishErrorRaised(new MediaException(errorMessage));
			// A splash ad starts its close countdown after a media error; an inline ad resumes
			// rotation instead.
			if (isSplashAd) {
				notifyMediaErrorToSplashDialog();
			} else {
				resumeAdUpdate();
			}
		}
	};

	/**
	 * Plays ad audio through the shared audioPlayer field, which is created on first play and
	 * released on stop.
	 */
	class AdAudioMediaHandler extends AdMediaHandler {

		/**
		 * Lets resume restart only audio this view paused, and makes isBuffering report false
		 * while paused that way.
		 */
		private boolean isAudioPausedFromAdSpace = false;
		private boolean isAudioNotificationSent = false;
		private String audioName;

		public AdAudioMediaHandler(String audioName) {
			super();
			this.audioName = audioName;
		}

		@Override
		public void play(String src) {
			try {

				// The source is stored before playing, so both arguments passed to
				// audioPlayer.play are the same string.
				super.mediaSrc = src;
				if (audioPlayer == null) {
					audioPlayer = new AudioPlayer(adContext);
					audioPlayer.setMediaPlayerListener(this);
				}
				// The player is reset and its notifications are re-bound to this ad before each
				// play; currentAdInfo must be set.
				audioPlayer.reset();
				audioPlayer.initNotificationManager(deviceUUID, sid, currentAdInfo.getRequestId(), currentAdInfo.getAdId(), audioName,
						isRegulatedModeEnabled);
				audioPlayer.play(src, getMediaSrc());
				isAudioPausedFromAdSpace = false;
			} catch (Exception e) {
				// ignore
			}

		}

		@Override
		public void pause(String src) {
			if (audioPlayer != null) {
				audioPlayer.pause(src);
				isAudioPausedFromAdSpace = true;
			}
		}

		@Override
		public void resume(String src) {
			if ((audioPlayer != null) && isAudioPausedFromAdSpace) {
				audioPlayer.resume(src);
				isAudioPausedFromAdSpace = false;
			}
		}

		/**
		 * Releases the player entirely; the next play creates a new one.
		 */
		@Override
		public void stop() {
			try {
				if (audioPlayer != null) {
					audioPlayer.stop();
					audioPlayer.setMediaPlayerListener(null);
					audioPlayer = null;
				}
			} catch (Exception e) {
				// ignore
			}

		}

		@Override
		public boolean isPlaying() {
			return audioPlayer != null ? audioPlayer.isPlaying() : false;
		}

		@Override
		public boolean isBuffering() {
			return (audioPlayer != null && audioPlayer.isBuffering() && !isAudioPausedFromAdSpace);
		}

		/**
		 * Playback pauses ad rotation. Prefetch caching is told to stop unless the media is
		 * playing from cache.
		 */
		@Override
		public void onStart(boolean isPlayingFromCache) {
			pauseAdUpdate();
			isAudioNotificationSent = false;
			adManager.stopPrefetchCaching(!isPlayingFromCache);
			publishMediaStarting(MediaType.AUDIO);
		}

		@Override
		public void onPause() {

		}

		/**
		 * Stop and completion both resume rotation, mirroring the pause in onStart.
		 */
		@Override
		public void onStop() {
			publishMediaStopped(MediaType.AUDIO);
			resumeAdUpdate();
		}

		@Override
		public void onComplete() {
			publishMediaCompleted(MediaType.AUDIO);
			resumeAdUpdate();
		}

	};

	/**
	 * Drives the shared video view and swaps the parent switcher to it while video plays.
	 */
	class AdVideoMediaHandler extends AdMediaHandler {

		private boolean isVideoPausedFromAdSpace = false;

		private boolean isVideoNotificationSent = false;

		public AdVideoMediaHandler() {
			super();
		}

		/**
		 * The media name argument is the previously stored source.
		 */
		@Override
		public void play(String src) {
			play(src, super.mediaSrc, false, false, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}

		public void play(String src, String mediaName, boolean isClosable, boolean isMaximized, int width, int height) {
			super.mediaSrc = src;

			if (adVideoPlayer != null) {
				adVideoPlayer.setAdMediaHandler(this);

				adVideoPlayer.disableMazimizedButton(isSplashAd);

				// Splash ads always play maximized at the full device size with the maximize
				// button disabled; inline ads use the size passed in.
				boolean isVideoPlayerMaximized = isSplashAd ? true : isMaximized;
				int videoWidth = isSplashAd ? IOUtils.parsePixelString(deviceInfo.getDeviceWidth()) : width;
				int videoHeight = isSplashAd ? IOUtils.parsePixelString(deviceInfo.getDeviceHeight()) : height;

				adVideoPlayer.initNotificationManager(deviceUUID, sid, currentAdInfo.getRequestId(), currentAdInfo.getAdId(), mediaName,
						isRegulatedModeEnabled);
				adVideoPlayer.start(src, mediaName, isClosable, isVideoPlayerMaximized, videoWidth, videoHeight);
				isVideoPausedFromAdSpace = false;

			}
		}

		@Override
		public void pause(String src) {
			if (adVideoPlayer != null) {

				adVideoPlayer.pause();
				isVideoPausedFromAdSpace = true;
			}
		}

		@Override
		public void resume(String src) {
			if (adVideoPlayer != null && isVideoPausedFromAdSpace) {

				adVideoPlayer.resume();
				isVideoPausedFromAdSpace = false;
			}
		}

		@Override
		public void stop() {
			try {
				if (adVideoPlayer != null) {
					adVideoPlayer.stop();
				}
			} catch (Exception e) {
				// ignore
			}

		}

		@Override
		public boolean isPlaying() {
			return adVideoPlayer != null ? adVideoPlayer.isPlaying() : false;
		}

		@Override
		public boolean isBuffering() {
			return adVideoPlayer != null && adVideoPlayer.isBuffering() && !isVideoPausedFromAdSpace;
		}

		@Override
		public void onStart(boolean isPlayingFromCache) {
			pauseAdUpdate();
			isVideoNotificationSent = false;
			adManager.stopPrefetchCaching(!isPlayingFromCache);
			// Shows the video child of the parent switcher before announcing the start.
			showVideoView(true);
			publishMediaStarting(MediaType.VIDEO);
		}

		@Override
		public void onPause() {

		}

		@Override
		public void onStop() {
			resumeAdUpdate();
			showVideoView(false);
			publishMediaStopped(MediaType.VIDEO);

			// For a splash ad, the end of video starts the dialog's auto-close countdown.
			if ((splashDialog != null) && isSplashAd) {
				splashDialog.startAutoDialogClosing();
			}
		}

		@Override
		public void onComplete() {
			resumeAdUpdate();
			showVideoView(false);
			publishMediaCompleted(MediaType.VIDEO);

			if ((splashDialog != null) && (isSplashAd)) {
				splashDialog.startAutoDialogClosing();
			}
		}

		/**
		 * The base handling publishes the error first; the web views are then brought back.
		 */
		@Override
		public void onError(int what, int extra) {
			super.onError(what, extra);
			showVideoView(false);
		}

	}

	/**
	 * Carries the playback arguments so the handler is built and started on the UI thread.
	 */
	private class VideoRunnable implements Runnable {

		private String src;
		private String videoName;
		private boolean isClosable;
		private boolean isMaximized;
		private int width;
		private int height;

		public VideoRunnable(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
			this.src = src;
			this.videoName = videoName;
			this.isClosable = isClosable;
			this.isMaximized = isMaximized;
			this.width = width;
			this.height = height;
		}

		/**
		 * The previous handler is stopped before the new video handler takes over mediaHandler.
		 */
		@Override
		public void run() {
			nulllifyMediaHandler();
			mediaHandler = new AdVideoMediaHandler();
			((AdVideoMediaHandler) mediaHandler).play(src, videoName, isClosable, isMaximized, width, height);
		}

	}

	/**
	 * Runs on the UI handler once provisioning has completed. It passes the session key index to
	 * AdManager, requests a location fix when GPS is usable and flushes queued errors.
	 */
	private class InitializationRunner implements Runnable {
		public InitializationRunner(Context context) {

		}

		public void run() {

			ProvisionManager prv = ProvisionManager.sharedInstance(deviceInfo);
			Object rawSessionKeyIndex = prv.getSessionKeyIndex();
			if (rawSessionKeyIndex != null) {
				String sessionKeyIndex = (String) rawSessionKeyIndex;
				adManager.setExtraURLParameter("sessionKeyIndex", sessionKeyIndex);
			}

			if (wsLocationManager != null && isGPSEnabled()) {
				wsLocationManager.requestLocationUpdate();
			}
			publishExistingExceptionLog();
		}
	}

	/**
	 * Pauses the view when the screen turns off and resumes it after unlock.
	 */
	private class ScreenReceiver extends BroadcastReceiver {

		/**
		 * Records that this receiver did the pausing, so a pause made by the app is not undone on
		 * unlock.
		 */
		private boolean isAdSpacePausedFromScreenReceiver = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (isAdSpacePausedFromScreenReceiver && isPaused()) {
					resume();
					isAdSpacePausedFromScreenReceiver = false;
				}

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// An already-paused view is left alone and the flag stays false.
				if (!isPaused()) {
					pause();
					isAdSpacePausedFromScreenReceiver = true;
				}

			}
		}
	}

}
