package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.AdInfo.AdStatus;
import com.bellemex.AdInfo.AdType;
import com.bellemex.adspace.PrefetchStatus;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.NoAdException;
import com.bellemex.exception.NotSufficientPermissionException;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.exception.WSException;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.entity.PerfReq.PerformanceStatus;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.interfaces.AdTask;
import com.bellemex.internal.util.AdQueue;
import com.bellemex.internal.util.EncryptionUtil;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.util.WSTaskScheduler;
import com.bellemex.internal.util.WSURLEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * This class initializes and stores ad queue for the active ad space,
 * it also generates and manages the HTTP requests for the ads.<br>
 * <br>
 * This Class also provides most of the functionality for the ad space.
 * it is responsible communicating with the AdSpace and the bellemex ad cloud.
 * 	<li> Handles(Creates/stores) a queue of ads.
 * 	<li> Makes ad requests to the bellemex cloud.
 * 	<li> Keeps track of the frequency between the ads.
 * 	<li> Run collected and stored ads for the ad space.
 * 	<li> Handles when there are no ads available.
 * 	<li> Triggers callbacks to the AdSpace.
 * 
 */
public final class AdManager {

	private static final String TAG = AdManager.class.getName();
	
	public static final String URL_PARAMETER_CONNECTION_TYPE = "connectionType";
	public static final String URL_PARAMETER_OPAERATOR = "operator";
	public static final String URL_PARAMETER_NEIGHBOUR_CELLS = "ncells";
	public static final String URL_PARAMETER_NEIGHBOUR_WIFIS = "nwifis";
	public static final String URL_PARAMETER_COUNTRY_CODE = "countryCode";
	public static final String URL_PARAMETER_COORDINATES = "coordinates";
	public static final String URL_PARAMETER_CELLLAC = "celllac";
	public static final String URL_PARAMETER_CELLID = "cellid";
	public static final String URL_PARAMETER_CELLPSC = "cellpsc";
	public static final String URL_PARAMETER_SSID = "ssid";
	public static final String URL_PARAMETER_BSSID = "bssid";
	public static final String URL_PARAMETER_OPEN_UDID = "openUdid";
	public static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
	public static final String URL_PARAMETER_SID = "sid";
	public static final String URL_PARAMETER_VER = "ver";
	public static final String URL_PARAMETER_PLATFROM_DEVICE_ID = "androidId";
	public static final String URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE = "androidId.sha1";
	public static final String URL_PARAMETER_ADVERTISING_ID = "androidIdfa";
	public static final String URL_PARAMETER_DNT = "dnt";
	public static final String URL_PARAMETER_DEVICE_LOCALE = "deviceLocale";
	public static final String URL_PARAMETER_SCREEN_WIDTH = "screenWidthPx";
	public static final String URL_PARAMETER_SCREEN_HEIGHT = "screenHeightPx";
	public static final String URL_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";
	public static final String URL_PARAMETER_DEVICE_OS_PLATFORM= "deviceOsPlatform";
	public static final String URL_PARAMETER_DEVICE_MODEL= "deviceModel";
	public static final String URL_PARAMETER_DEVICE_VERSION = "deviceVersion";
	public static final String URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES = "ddc";
	public static final String URL_PARAMETER_PERFORMANCE_MEASUREMENT = "perf_ms";
	public static final String URL_PARAMETER_PERFORMANCE_REQUEST_ID = "perf_reqid";
	public static final String URL_PARAMETER_PERFORMANCE_STATUS = "perf_status";
	public static final String URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR = "adSpaceWidthScale";
	public static final String URL_PARAMETER_ADSPACE_WIDTH = "adSpaceWidth";
	

	private static final String URL_AUTHORITY = "engine.bellemex.com";
	private static final String URL_PATH = "map/engine/sdk";
	private static final String URL_SCHEME = "https";

	/**
	 * In seconds, not milliseconds. After a no-ad or error result the next scheduled update waits
	 * this long instead of the ad's own frequency.
	 */
	private static final long ERROR_UPDATE_FREQUENCY = 60;
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

	/**
	 * Minimum gap in milliseconds between two accepted ad requests; requests inside this window
	 * are refused rather than queued.
	 */
	private static final long CONCURRENT_REQUEST_THRESHOLD = 250;// 0.250 secs

	/**
	 * Starts at -1 so the first request always passes the threshold check, whatever the clock
	 * value.
	 */
	private long lastUpdateTime = -1;
	
	/** 
	 * Ad Space id of the ad space holder for which this ad Manger is created.
	*/
	private String sid = "";
	/**
	 * Base request URL holding only the parameters that do not change between requests. Null or
	 * blank forces a rebuild on the next request.
	 */
	private String preCachedRequestUrl = "";
	/**
	 * Holds seconds; it is replaced by each ad's update frequency when the ad runs, and reset to
	 * the error value on no-ad or error.
	 */
	private long updateFrequency = ERROR_UPDATE_FREQUENCY;

	private boolean isRegulatedModeEnabled = false;

	private Map<String, String> extraURLParams;
	/** A reference to Activity. It is used inside the ad manager
	 * to get reference to the applications context.*/

	private Context adManagerContext;

	private DeviceInfo deviceInfo;
	
	/** Queue of fetched ads.	*/
	private AdQueue adQueue ;

	/** Gives callback to Ad Space about the status of the requested ad.	*/
	private AdSpaceActionHandler adSpaceActionController;

	private GeoInformationManager geoManager;
	
	private PerformanceMeasurementManager performanceMeasurer;

	private Location currentUserLocation = null;

	private FileCacheManager fileCacheManager;

	private HttpManager httpManager;

	private boolean autoStart;

	private boolean autoUpdate;
	/** Boolean flag to decide the start or stop of task scheduler.<br>
	 * true - Task scheduling is paused <br>
	 * false - Task scheduling is running */
	private Boolean isPaused = false;
	
	private WSTaskScheduler taskScheduler;

	private AsyncTask prefetchAsyncTask;
	private AsyncTask runAsyncTask;

	private int AdSpaceWidthInDIP = 0;
	
	/** Initializes ad manager. Set frequently used parameters to global variables.
	 * <li>autoStart - controls if this ad space has to runs ad on start.
	 * <li>autoUpdate - controls if this ad space has to update its ad with time.
	 * @param context - instance of the activity for which this service is instantiated.
	 * @param deviceInfo instance of {@link DeviceInfo}
	 */
	public AdManager(Context context, DeviceInfo deviceInfo, String sid, boolean autoStart, boolean autoUpdate) {
		this.adManagerContext = context;
		this.autoStart = autoStart;
		this.autoUpdate = autoUpdate;
		this.sid = sid;
		this.adQueue = new AdQueue();
		this.fileCacheManager = new FileCacheManager(adManagerContext, deviceInfo);
		this.deviceInfo = deviceInfo;
		this.httpManager = new HttpManager();
		this.performanceMeasurer = new PerformanceMeasurementManager();
		this.geoManager = new GeoInformationManager(deviceInfo);
		this.taskScheduler = new WSTaskScheduler();
	}

	/**Add a URL parameter to request URL of this ad space. User can test or customize the ad server
	 * request URL by adding its own key value pair as URL parameter.<br>
	 * Following Constants of {@link AdManager} can be used for some commonly accepted URL parameters.
	 *     <li> {@link #URL_PARAMETER_CONNECTION_TYPE}
	 *    
	 * @param urlParameterKey - A URL parameter's key.
	 * @param urlParameterValue - Parameter value associate with the key.
	 * @return true - Parameter was added or updated successfully.<br> 
	 *         false - invalid key or this key is reserved for WS use.<br>
	 *               		<b> * Note - Check the return value to monitor if a key is accepted or not.
	 */

	public boolean setExtraURLParameter(String urlParameterKey, String urlParameterValue){
		// The map is created lazily, on the first call even if the key is then rejected.
		if(extraURLParams == null){
			extraURLParams = new HashMap<String, String>();
		}
		boolean returnValue = false;
		
		// Blank keys and keys reserved by the request builder are rejected, so callers cannot
		// override built-in parameters.
		if(!StringUtils.isBlank(urlParameterKey) && !IOUtils.isReservedUrlParameter(urlParameterKey)){
			extraURLParams.put(urlParameterKey, urlParameterValue);
			returnValue = true;
		}
		
		return returnValue;
	}

	/**Remove the extra URL parameter with given key.
	 * @return true if the parameter was removed.
	 */
	public boolean removeExtraURLParameter(String urlParameterKey){
		boolean returnValue = false;
		// Returns false for a key that was never set, as well as for a blank key.
		if(extraURLParams != null && !StringUtils.isBlank(urlParameterKey) 
									&& extraURLParams.containsKey(urlParameterKey)){
			extraURLParams.remove(urlParameterKey);
			if(!extraURLParams.containsKey(urlParameterKey)){
				returnValue = true;
			}
		}
		return returnValue;
	}

	public Map<String, String> getExtraURLParameters() {
		return extraURLParams;
	}
	
	public void clearExtraURLParameters() {
		if(extraURLParams != null){
			extraURLParams.clear();
		}
	}

	public void prefetchAd() {
		prefetchAsyncTask = new PrefetchAdTask().execute();
	}

	public void runAd() {
		runAsyncTask = new RunAdTask().execute();
	}

	/**Returns the next AdInfo in the queue without removing it from the queue.
	 * 
	 * @return The Ad at the queue beginning. Null if the queue is empty.
	 */
	public AdInfo getNextAdInfo() {

		AdInfo adInfo = null;
		if(adQueue != null && !adQueue.isEmpty()){
			adInfo = adQueue.element();
		}
		return adInfo;
		
	}
	/** Send disconnect request to {@link HttpManager#disconnect()}
	 * to disable the http connection.
	 */
	public void disconnectHttpConnection() {
		httpManager.disconnect();
	}

	public void stopPrefetchCaching(boolean stopIndicator) {
		fileCacheManager.setStopIndicator(stopIndicator);
	}

	/** This method instructs the ad space to execute the next ad.<br>
	 * Here you can find out the Ad type by calling {@link AdInfo#getType() AdInfo.getType()} <br>
	 * Takes following action initiates the ad process.
	 * <li> Gets AdInfo from the front of the ad queue. 
	 * <li> trigger callback to implementing class.
	 * <li> Adjust the ad update frequency. 
	 */
	private void onRunAd() {
		// Does nothing if no handler is set or the queue is empty. Otherwise it removes the head
		// ad, so each queued ad runs at most once.
		if (adSpaceActionController != null && !adQueue.isEmpty()) {
			AdInfo adInfo = adQueue.poll();
			updateFrequency = adInfo.getUpdateFrequency();
			adSpaceActionController.onRunAd(adInfo);
			// With auto update on, the next run is scheduled and a prefetch refills the slot just
			// emptied.
			if (isAutoUpdate()) {
				startAdUpdate();
				// The refill follows the run's own request at once, so it is not held to the
				// request threshold.
				lastUpdateTime = -1;
				prefetchAd();
			}
		}
	}

	/** Gives callback to AdSpace to inform that Ad is unavailable for the request.
	 * Implements following actions:
	 * <li> Trigger notification for interested element so that they understand the
	 * change in state. 
	 * <li> Schedules the next update if auto update is set. 
	 */
	private void publishNoAd() {
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) {
			adSpaceActionController.onNoAd();
		}
		if (isAutoUpdate())
			startAdUpdate();
	}

	/** Triggers the callback and notifies implementing class about the Ad
	 * loading state.
	 */
	private void publishAdLoading() {
		if (adSpaceActionController != null) {
			adSpaceActionController.onAdLoading();
		}
	}

	private void publishAdLoaded(AdType adType) {
		if (adSpaceActionController != null) {
			adSpaceActionController.onAdLoaded(adType);
		}
	}

	private void publishPrefetchAd(PrefetchStatus prefetchStatus) {
		if (adSpaceActionController != null) {
			adSpaceActionController.onPrefetchAd(prefetchStatus);
		}
	}

	/**Triggers callback and notifies implementation class about the error.
	 * @param errorException
	 */
	private void publishErrorRaised(ExceptionTypes errorType, String errorMessage, Exception errorException) {
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) {
			adSpaceActionController.onErrorRaised(this, errorType, errorMessage, errorException );
		}
		if (isAutoUpdate())
			startAdUpdate();
	}

	private void publishErrorRaised(WSException wsErrorException) {
		publishErrorRaised(wsErrorException.getExceptionType(),
				wsErrorException.getMessage(), wsErrorException);
	}

	/** Starts updating ads for this ad space.
	 * <li> Schedules the next ad update after the update frequency, unless paused.
	 */
	public void startAdUpdate() {
		// While paused this is a no-op, so results arriving during a pause schedule nothing.
		if (!isPaused()) {
			startAdUpdateTask();
		}
	}

	private void startAdUpdateTask() {
		// Cancels any pending run first, so at most one TaskRunner is scheduled at a time.
		stopAdUpdateTask();
		// Frequency is in seconds. Example: 60 becomes a delay of 60,000 ms.
		taskScheduler.scheduleTask(new TaskRunner(), updateFrequency * SECOND_TO_MILISECOND_CONVERSION_UNIT);
	}

	/** Stops updating ads for this ad space.<br>
	 * <li> Cancel the task scheduler if any.
	 */
	public void stopAdUpdate(){
		stopAdUpdateTask();
	}

	private void stopAdUpdateTask() {
		if(taskScheduler != null){
			taskScheduler.stop();
		}
	}

	/** Resume or start the task scheduler.*/
	public void resumeAdUpdate() {
		resumeAdUpdateTask();
	}

	private void resumeAdUpdateTask() {
		if (taskScheduler != null) {
			// The flag is set before resuming so startAdUpdate calls made after this point
			// schedule again.
			isPaused = false;
			taskScheduler.resume();
		}
	}

	/** Pause the task scheduler.*/
	public void pauseAdUpdate() {
		pauseAdUpdateTask();
	}

	private void pauseAdUpdateTask() {
		if (taskScheduler != null) {
			// The flag is set with the pause so later startAdUpdate calls stay blocked until
			// resume.
			isPaused = true;
			taskScheduler.pause();
		}
	}

	/**
	 * checkThreshold checks if the current request time and next request time
	 * is less than CONCURRENT_REQUEST_THRESHOLD
	 * 
	 * @return true - If there is no pending URL request <br>
	 *         false - if there is a pending URL request.
	 */
	private boolean checkRequestThreshold() {
		// Accepts a request only if more than 250 ms have passed since the last accepted one.
		// Refused calls do not move lastUpdateTime, so a burst of calls cannot keep extending the
		// window.
		boolean returnValue = true;
		long currentTime = new Date().getTime();
		// Example: last accepted at 10,000 ms. A call at 10,200 gives 10,250 < 10,200, which is
		// false, so it is refused. A call at 10,251 passes and becomes the new reference time.
		if (lastUpdateTime + CONCURRENT_REQUEST_THRESHOLD < currentTime)
			lastUpdateTime = currentTime;
		else
			returnValue = false;
		return returnValue;
	}

	/**Request for the Ad received from the WS cloud. The request can be extended with
	 * additional URL parameters using {@link #setExtraURLParameter(String, String)}.
	 * <p>
	 * Request includes following URL parameters:
	 * <li> GEO location information.
	 * <li> Network information.
	 * <li> Device information.
	 * <li> Disabled device capabilities.
	 * <li> Ad space width.
	 * <li> Performance of the previous request.
	 * </p>   
	 * @param perfReq 
	 * @return AdInfo the information describing the Ad.  
	 */
	private synchronized AdInfo requestAd(PerfReq perfReq) {
		// Synchronized so that prefetch and run tasks send one request at a time and read and
		// update lastUpdateTime consistently. Returns null for a refused request, any failure, or
		// an empty response.
		AdInfo adInfo = null;

		// A refused request reports a bandwidth error and returns null without touching the
		// network or perfReq.
		if (!checkRequestThreshold()) {
			publishErrorRaised(new BandwidthExceedException());
		} else {
			publishAdLoading();
			String responseString = null;
			byte[] responseData = null;
			try {
				String requestUrl = prepareRequestUrl();
				// Runs on the finished URL because the extra encoding applies only to the query
				// part, which must already be complete.
				requestUrl = encodeRFC3986ExtraCharaters(requestUrl);
				responseData = httpManager.getResponseFromHttpRequest(
						requestUrl, deviceInfo.getDeviceUserAgent());

				if (responseData != null) {
					responseString = IOUtils.convertByteArraytoString(responseData);
				}

				if (responseString != null) {
					adInfo = new AdInfo(responseString);
				} else {
					publishNoAd();
				}

			} catch (JSONException e) {
				publishErrorRaised(ExceptionTypes.JSON_PARSE_ERROR, e.getMessage(), e);
				perfReq.setStatus(PerformanceStatus.JSON_PARSE_ERROR);
			} catch (NetworkException e) {
				publishErrorRaised(e);
				perfReq.setStatus(getPerformanceHttpStatus(e.getStatusCode()));
			} catch (UnsupportedEncodingException e) {
				publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
				perfReq.setStatus(PerformanceStatus.ERROR);
			} catch (IOException e) {
				publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
				perfReq.setStatus(PerformanceStatus.ERROR);
			} catch (Exception e) {
				publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
				perfReq.setStatus(PerformanceStatus.ERROR);
			}
		}
		return adInfo;
	}

	private void processResultData(AdTask adTaskCallback, AdInfo adInfo, PerfReq perfReq) {
		try {
			// A null adInfo covers every refused or failed request from requestAd as well as an
			// empty response, and is reported as no ad.
			if (adInfo != null) {

				AdStatus adStatus = adInfo.getStatus();
				if (adStatus == AdStatus.OK) {
					if (!IOUtils.isValidAdInfo(adInfo, adManagerContext)) {
						publishErrorRaised(new NotSufficientPermissionException());
					} else {
						// perfReq is null when RunAdTask served the ad from the queue, because no
						// request was measured.
						if (perfReq != null) {
							perfReq.setRequestId(adInfo.getRequestId());
							perfReq.setStatus(PerformanceStatus.OK);
						}
						publishAdLoaded(adInfo.getType());
						adTaskCallback.execute(adInfo);
					}

				} else if (adStatus == AdStatus.ERROR) {
					publishErrorRaised(new NoAdException(adInfo.getErrorText()));
				} else if (adStatus == AdStatus.NO_AD) {
					publishNoAd();
				}

			} else {
				publishNoAd();
			}
		} catch (Exception e) {
			// Fail silently
		} finally {
			// Always stops the measurement, even when a callback throws, so the next request can
			// report this round trip.
			if (perfReq != null) {
				perfReq.stop();
			}
		}
	}

	/**
	 * Status codes not listed here are all reported as a generic ERROR.
	 */
	private PerformanceStatus getPerformanceHttpStatus(int statusCode) {
		PerformanceStatus status;
		switch (statusCode) {
		case 403:
			status = PerformanceStatus.HTTP_FORBIDDEN;
			break;
		case 501:
			status = PerformanceStatus.HTTP_NOT_IMPLEMENTED;
			break;
		case 502:
			status = PerformanceStatus.HTTP_BAD_GATEWAY;
			break;
		case 504:
			status = PerformanceStatus.TIMEOUT;
			break;
		default:
			status = PerformanceStatus.ERROR;
			break;
		}
		return status;
	}

	/**Clear requested in memory cached URL string, that is used in next Ad request.
	 */
	public void clearRequestCache() {
		preCachedRequestUrl = null;
	}

	/**Remove all the pre-loaded Ads from the  Ad queue. */
	public void clearAdQuee(){
		if(adQueue != null){
			adQueue.clear();
		}
	}

	/**Set user define {@link AdInfo} objects as the content of the ad queue.<br>
	 * <b>*Important - </b> Length of the array/Size of queue should be less or equal to
	 * {@link #getMaxQueueSize() max queue size}. <br>
	 * If user makes any change to the provided AdInfo then underlying ad queue would behave unexpectedly.
	 * 
	 * @param adInfoArray - AdInfo objects to put into the Ad queue.
	 * @throws QueueOverflowException - if length of the array/size of queue is greater than {@link #getMaxQueueSize()}. 
	 * Request is not served. 
	 */
	public void setAdQueue(AdInfo[] adInfoArray)
			throws QueueOverflowException {
		// A null or empty array leaves the current queue untouched.
		if (adInfoArray != null && adInfoArray.length > 0) {
			// The size check runs before clearing, so an oversized array leaves the existing queue
			// intact.
			if (adInfoArray.length > adQueue.getMaxQueueSize())
				throw new QueueOverflowException();
			clearAdQuee();
			for (AdInfo adInfo : adInfoArray) {
				adQueue.add(adInfo);
			}
		}
	}

	public boolean setQueueSize(int queueSize) {
		return adQueue.setQueueSize(queueSize);
	}

	public int getMaxQueueSize() {
		return adQueue.getMaxQueueSize();
	}

	/**Builds the URL string with the constant parameters, to be cached.
	 * @return - URL String to cache.
	 */
	private String cacheRequestUrl() throws UnsupportedEncodingException{
		
		//Generates URL based on constant parameters
		Uri.Builder requestUriBuilder = new Uri.Builder();
		requestUriBuilder.scheme(URL_SCHEME).authority(URL_AUTHORITY).path(URL_PATH);

		// In regulated mode only the parameter key changes here; the value still comes from
		// deviceInfo.
		addNonEmptyUrlParameter(requestUriBuilder, 
				isRegulatedModeEnabled ? URL_PARAMETER_OPEN_UDID_REGULATED_MODE : URL_PARAMETER_OPEN_UDID, 
				deviceInfo.getDeviceOpenUUID());

		// The sid is baked into the cached URL. A later setSID affects requests only after
		// clearRequestCache.
		addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SID, sid);

		addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_VER,
				"4.4.0");

		addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SCREEN_WIDTH,
				deviceInfo.getDeviceWidth());

		addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SCREEN_HEIGHT,
				deviceInfo.getDeviceHeight());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_DEVICE_MANUFACTURER,
				deviceInfo.getDeviceManufacturer());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_DEVICE_OS_PLATFORM,
				deviceInfo.getDeviceOSPlatfrom());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_OPAERATOR,
				deviceInfo.getDeviceOperator());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_COUNTRY_CODE,
				deviceInfo.getDeviceCountryCode());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_DEVICE_MODEL, deviceInfo.getDeviceModel());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_DEVICE_VERSION, deviceInfo.getDeviceVersion());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_DEVICE_LOCALE, deviceInfo.getDeviceLocale());

		addNonEmptyUrlParameter(requestUriBuilder,
				URL_PARAMETER_CONNECTION_TYPE, deviceInfo.getDeviceConnectionType());

		// Exactly one device identifier is sent: the platform id, hashed in regulated mode, or the
		// advertising id with its tracking flag.
		if(!deviceInfo.isGooglePlayAvailable()){
			//Without google play, the android Id is sent to server.
			if(!StringUtils.isBlank(deviceInfo.getDevicePlatformID())){
				if(isRegulatedModeEnabled){
					addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE
							, EncryptionUtil.convertToSha1(deviceInfo.getDevicePlatformID()));
				}else{
					addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_PLATFROM_DEVICE_ID
							, deviceInfo.getDevicePlatformID());
				}
			}
		}else{
			// If google play available then use advertising Id
			addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_ADVERTISING_ID, deviceInfo.getAdvertisingId());
			// dnt is always sent as the literal "true" or "false" when the advertising id branch
			// is taken.
			addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DNT, deviceInfo.isLimitAdTrackingEnabled()?"true":"false");
		}

		String resultCachedUrl = requestUriBuilder.build().toString();
		return resultCachedUrl;
	}
	
	private void addNonEmptyUrlParameter(Uri.Builder requestUriBuilder, String paramKey, String paramValue){
		// Blank values are left out entirely, not sent as empty parameters.
		if(!StringUtils.isBlank(paramValue))
			requestUriBuilder.appendQueryParameter(paramKey, paramValue);
	}

	/**Appends the parameters that holds their values dynamically, just
	 * before sending request.
	 */
	private void prepareDynamicRequestValues(Uri.Builder requestUriBuilder) {

		// Regulated mode skips all geo data, including the coordinates the app supplied.
		if(!isRegulatedModeEnabled && requestUriBuilder != null){
			geoManager.appendGEOInformationIntoURL(requestUriBuilder);

			if (currentUserLocation != null)
				requestUriBuilder.appendQueryParameter(URL_PARAMETER_COORDINATES,
						getUserLocationAsString(currentUserLocation));
		}

		String ddc = CapabilityManager.getDisabledDeviceCapabilities(adManagerContext);
		// An empty string means no capability is disabled, and the parameter is omitted.
		if(!ddc.equalsIgnoreCase("")) {
			requestUriBuilder.appendQueryParameter(URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES, ddc);
		}

		// Always appended, even as "0" before a width is set. This guarantees the URL has a query
		// part for encodeRFC3986ExtraCharaters.
		requestUriBuilder.appendQueryParameter(
						AdManager.URL_PARAMETER_ADSPACE_WIDTH,
						AdSpaceWidthInDIP+"");

		requestUriBuilder.appendQueryParameter(
						AdManager.URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR,
						deviceInfo.getDeviceScalingFactorForDIP()+"");

		preparePerformanceRequestValues(requestUriBuilder);
	}

	private void preparePerformanceRequestValues(Uri.Builder requestUriBuilder) {
		PerfReq prevPerfReq = performanceMeasurer.getFinishedRequest();
		if (prevPerfReq != null) {
			// A non-positive round-trip time is not sent. The status is sent whenever a finished
			// measurement exists.
			if(prevPerfReq.getRTT() > 0) {				
				requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_MEASUREMENT
						, String.valueOf(prevPerfReq.getRTT()));
			}
			
			if(!StringUtils.isBlank(prevPerfReq.getRequestId())) {
				requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_REQUEST_ID
						, prevPerfReq.getRequestId());
			}

			requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_STATUS
					, prevPerfReq.getStatus().toString());
		}
	}

	private String prepareRequestUrl() throws UnsupportedEncodingException {

		// The static part is built once and reused. Dynamic values are appended to a fresh builder
		// on every request, so they never accumulate in the cache.
		if(preCachedRequestUrl == null || preCachedRequestUrl.trim().length() < 1){
			preCachedRequestUrl = cacheRequestUrl();
		}

		//Add extra and dynamic parameters to the base URL, which is cached earlier.
		Uri.Builder requesUriBuilder = Uri.parse(preCachedRequestUrl).buildUpon();
		prepareDynamicRequestValues(requesUriBuilder);

		// Extra parameters come last, in HashMap order, which is unspecified.
		if (extraURLParams != null) {
			Iterator extraParamKeys = extraURLParams.keySet().iterator();
			while (extraParamKeys.hasNext()) {
				String extraParameter = (String) extraParamKeys.next();
				requesUriBuilder.appendQueryParameter(extraParameter,
						extraURLParams.get(extraParameter));
			}
		}
		return requesUriBuilder.build().toString();
	}
	
	/**Returns the Space ID of this ad holder space.
	 * @return - Space ID
	 */
	public String getSID() {
		return sid;
	}
	/**Set the Space ID of this ad holder space.
	 * @param sID - Space Id of the ad holder space.
	 */
	public void setSID(String sID) {
		// Does not rebuild the cached request URL; call clearRequestCache for the new id to be
		// sent.
		sid = sID;
	}
	/** Indicates if auto start ad update option is set. 
	 * @return autoStart - Auto start setting of this ad holding space.
	 */
	public boolean isAutoStart() {
		return autoStart;
	}
	/**Set the auto start setting of this ad holder space.
	 * 
	 * @param autoStart - Auto start state of this ad holding space.  
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
	/**Indicates if auto update option is set.
	 * @return - Auto update setting of this ad space.
	 */
	public boolean isAutoUpdate() {
		return autoUpdate;
	}
	/**Indicates if task scheduler is in paused state or not.
	 * @return - true if scheduler is in paused state else false.
	 */
	public boolean isPaused() {
		return isPaused;
	}

	/**Set the auto update setting of this ad space.
	 * @param autoUpdate - Auto update state of this ad space.
	 */
	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}
	
	public void setRegulatedMode(boolean isRegulatedModeEnabled){
		// The cached request URL keeps the old mode's parameters until clearRequestCache is
		// called.
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
		if(deviceInfo != null){
			deviceInfo.setRegulatedMode(this.isRegulatedModeEnabled);
		}
	}

	public void setCurrentUserLocation(Location location) {
		currentUserLocation = location;
	}

	/**Set the {@link AdSpaceActionHandler} that receives the ad callbacks.
	 * @param adSpaceActionController
	 */
	public void setAdSpaceActionController(AdSpaceActionHandler adSpaceActionController) {

		this.adSpaceActionController  = adSpaceActionController;

	}

	private String getUserLocationAsString(Location location) {
		// Locale.ENGLISH keeps the decimal point a '.', so it cannot clash with the ','
		// separators. Example: "12.500000,-3.250000,10.000000" is latitude, longitude and
		// accuracy.
		String coordinatesString = String.format(Locale.ENGLISH, "%f,%f,%f",
				location.getLatitude(), location.getLongitude(),
				location.getAccuracy());
		return coordinatesString;
	}

	public AdInfo[] getAdQueue() {
		return adQueue.getAdQueue();
	}

	public void cleanUp() {
		try {
			// The handler is cleared first, so tasks still finishing drop their callbacks through
			// the null checks in the publish methods.
			adSpaceActionController = null;
			stopAdUpdate();
			if(prefetchAsyncTask != null && !prefetchAsyncTask.isCancelled()){
				prefetchAsyncTask.cancel(true);
			}

			if(runAsyncTask != null && !runAsyncTask.isCancelled()){
				runAsyncTask.cancel(true);
			}
			clearAdQuee();
			clearExtraURLParameters();
			clearRequestCache();
			disconnectHttpConnection();
		} catch (Exception e) {
			//Fail Silently if exception occured
		}
	}

	private String encodeRFC3986ExtraCharaters(String requestUrl){

		// Uri.Builder percent-encodes a '?' inside values, so the only literal '?' is the query
		// separator. Index 1 exists because adSpaceWidth is always appended.
		String[] R25_SPLIT_PATTERN = {"[?]"};
		//split url String to encode the parameter value.
		String[] splittedUrlParts = requestUrl.split(R25_SPLIT_PATTERN[0]);
		String modifiedUrlString = 
		splittedUrlParts[0] + "?" + WSURLEncoder.encodeRFC3986ExtraCharacters(splittedUrlParts[1]);

		return modifiedUrlString;
	}

	public void setAdSpaceWidthInDIP(int adSpaceWidthInDIP) {
		this.AdSpaceWidthInDIP = adSpaceWidthInDIP;
	}

	private class RunAdTask extends AsyncTask<Void, Void, AdInfo> {

		PerfReq perfReq;

		@Override
		protected AdInfo doInBackground(Void... params) {
			AdInfo adInfo;
			// Queued ads are served before any network request. perfReq is set only on the request
			// path.
			if(!adQueue.isEmpty()){
				adInfo = adQueue.poll();
			}else{
				perfReq = performanceMeasurer.getNewPerfRequest();
				adInfo = requestAd(perfReq);
			}
			return adInfo;
		}

		@Override
		protected void onPostExecute(AdInfo adInfo) {
			// cleanUp cancels this task, and a cancelled task must not deliver an ad.
			if(!this.isCancelled()){
				processResultData(runTaskCallback, adInfo, perfReq);
			}
		}

	}

	private class PrefetchAdTask extends AsyncTask<Void, Void, Void> {

		PerfReq perfReq;
		@Override
		protected Void doInBackground(Void... arg0) {
			AdInfo adInfo = null;
			// A full queue is reported as an overflow error instead of requesting another ad.
			if(!adQueue.isFull()){
				perfReq = performanceMeasurer.getNewPerfRequest();
				adInfo = requestAd(perfReq);
				// Unlike RunAdTask, results are processed here on the background thread, so
				// prefetch callbacks arrive off the main thread.
				if(!this.isCancelled()){
					processResultData(prefetchTaskCallback, adInfo, perfReq);
				}
			}else{
				publishErrorRaised(new QueueOverflowException());
			}
			
			return null;
		}
	}

	private final AdTask prefetchTaskCallback = new AdTask() {

		public void execute(AdInfo adInfo) {
			try {
				// The ad is queued before media caching, so it stays in the queue even when
				// caching fails or throws.
				adQueue.add(adInfo);
				if (adInfo.hasMediaContent()) {
					if (!fileCacheManager.isCached(adInfo)) {
						if (IOUtils.isLocalStorageAccessible(adManagerContext)) {
							// Media is downloaded only after the cache accepts the entry. A
							// refused insert reports MEDIA_NOT_CACHED.
							if (fileCacheManager.insert(adInfo)) {
								fileCacheManager.downloadMediaFiles(adInfo);
								publishPrefetchAd(PrefetchStatus.MEDIA_CACHED);
							} else {
								publishPrefetchAd(PrefetchStatus.MEDIA_NOT_CACHED);
							}
						} else {
							publishPrefetchAd(PrefetchStatus.MEDIA_NOT_CACHED);
						}
					} else {
						// if media has been cached then nothing to do
						publishPrefetchAd(PrefetchStatus.MEDIA_CACHED);
					}

				} else {
					//trigger prefetch callback for ads without media content
					publishPrefetchAd(PrefetchStatus.NO_MEDIA);
				}
			} catch (WSException exp) {
				publishErrorRaised(exp);
			} catch (Exception exp) {
				// platform or runtime exceptions are reported as SDK errors
				publishErrorRaised(ExceptionTypes.SDK_ERROR, exp.getMessage(), exp);
			}
		}
	};

	private final AdTask runTaskCallback = new AdTask() {

		@Override
		public void execute(AdInfo adInfo) {
			// add fetched ad into queue and invoke run task
			adQueue.add(adInfo);
			// RunAdTask requests only when the queue was empty, so normally the ad just added is
			// the one onRunAd polls.
			onRunAd();
		}
	};
	
	private class TaskRunner implements Runnable {
		public TaskRunner() {
		}

		@Override
		public void run() {
			// Each scheduled tick runs an ad through a new RunAdTask, which serves from the queue
			// first.
			runAd();
		}

	}

}
