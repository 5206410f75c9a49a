/*
 * Turns a server's JSON ad response into a read-only view of the ad. The constructor parses the
 * text once into an AdRootObject, which holds every value the getters later read. Status and error
 * text are always read; the other fields, plus animation, layout, speech credentials and
 * audio/video content, are read only when the error text is blank. Getters fall back to defaults
 * or null when no root object is present. The cached flag is the only state changed after
 * construction and is set by callers.
 */
package com.bellemex;

import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AdLayoutObject;
import com.bellemex.internal.entity.AdRootObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AdInfo object contains all information required to display the ad.
 */
public class AdInfo {
	/**
	 * Used both when the JSON omits showTime, updateFrequency or passiveTimeMs and as the getters'
	 * fallback when there is no parsed root object.
	 */
	public final static int DEFAULT_SHOW_TIME = 30;
	public final static int DEFAULT_UPDATE_FREQUENCY = 0;
	public final static long DEFAULT_PASSIVE_TIME_MS = 0;
	/**
	 * The leading space matters: "left fade" contains it, but "fade left" does not, so the second
	 * form is not treated as a fade.
	 */
	public static final String FADE_STRING_IN_RESPONSE = " fade";
	/**
	 * Default width and height for video entries, and the value the layout width/height getters
	 * return when no layout size is stored.
	 */
	public static final String SIZE_AUTO = "auto";
	public static final String CONTENT_TYPE_AUDIO = "html+audio";
	public static final String CONTENT_TYPE_VIDEO = "html+video";

	/**
	 * Assigned in the constructor before any parsing step can fail on a field, so an AdInfo that
	 * was built successfully always has one.
	 */
	private AdRootObject jsonAdObject;
	/**
	 * Not taken from the JSON; it stays false until a caller sets it.
	 */
	private boolean cached = false;

	public enum AdType {
		NORMAL("normal"), EXPANDABLE("expandable"), RAW("raw"), SPLASH("splash");

		private String type;

		private AdType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}

		/**
		 * Case-insensitive lookup against each constant's string, with NORMAL as the fallback for
		 * no match; for example "Splash" gives SPLASH and "banner" gives NORMAL. A null argument
		 * throws NullPointerException.
		 */
		public static AdType getEnumFromString(String value) {
			AdType retType = NORMAL;
			AdType[] values = AdType.values();
			for (AdType type : values) {
				if (value.equalsIgnoreCase(type.toString())) {
					retType = type;
					break;
				}
			}
			return retType;
		}
	}

	public enum AdStatus {
		OK("ok"), ERROR("error"), NO_AD("noAd");

		private String status;

		private AdStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return status;
		}

		/**
		 * Unmatched strings become ERROR rather than null; "NOAD" matches NO_AD because the
		 * comparison ignores case.
		 */
		public static AdStatus getEnumFromString(String value) {
			AdStatus retStatus = ERROR;
			AdStatus[] values = AdStatus.values();
			for (AdStatus status : values) {
				if (value.equalsIgnoreCase(status.toString())) {
					retStatus = status;
					break;
				}
			}
			return retStatus;
		}
	}

	public enum AdAnimationType {
		NONE("none"), LEFT("left"), RIGHT("right"), UP("up"), DOWN("down"), ZOOM_IN("zoomIn"), ZOOM_OUT("zoomOut"), ROTATE_X("rotateX"), ROTATE_Y("rotateY");
		private String animationType;

		private AdAnimationType(String animationType) {
			this.animationType = animationType;
		}

		@Override
		public String toString() {
			return animationType;
		}

		/**
		 * Unknown names, including leftovers such as "fade left", resolve to NONE.
		 */
		public static AdAnimationType getEnumFromString(String value) {
			AdAnimationType retStatus = NONE;
			AdAnimationType[] values = AdAnimationType.values();
			for (AdAnimationType type : values) {
				if (value.equalsIgnoreCase(type.toString())) {
					retStatus = type;
					break;
				}
			}
			return retStatus;
		}
	}

	/**
	 * Throws JSONException if the text is not a JSON object, so no AdInfo exists for a malformed
	 * response.
	 */
	public AdInfo(final String jsonAdInfoResponse) throws JSONException {
		createAdInfoFromJSON(jsonAdInfoResponse);
	}

	/**
	 * Parse the JSON response and create an AdRootObject
	 * 
	 * @param jsonAdInfoResponse
	 *            The server response
	 * @throws JSONException
	 */
	private void createAdInfoFromJSON(final String jsonAdInfoResponse)
			throws JSONException {
		JSONObject rawJsonObject = new JSONObject(jsonAdInfoResponse);
		jsonAdObject = new AdRootObject();
		// A missing status defaults to "error", and an unknown one also maps to ERROR, so the
		// status is never null here.
		jsonAdObject.setStatus(AdStatus.getEnumFromString(rawJsonObject.optString("status", "error")));
		jsonAdObject.setErrorText(rawJsonObject.optString("errorText"));
		// Any non-blank errorText stops all other parsing, even when status is "ok", leaving every
		// other field at its AdRootObject default.
		if (StringUtils.isBlank(jsonAdObject.getErrorText())) {
			jsonAdObject.setRequestId(rawJsonObject.optString("reqId"));
			jsonAdObject.setAdId(rawJsonObject.optString("adId"));
			jsonAdObject.setType(AdType.getEnumFromString(rawJsonObject.optString("type", "normal")));
			jsonAdObject.setLocationCacheUpdateFrequency(rawJsonObject.optString("locationCacheUpdateFrequency"));
			jsonAdObject.setCode(rawJsonObject.optString("code"));
			jsonAdObject.setMraidAd(rawJsonObject.optBoolean("mraid"));
			jsonAdObject.setShowTime(rawJsonObject.optInt("showTime", DEFAULT_SHOW_TIME));
			jsonAdObject.setPassiveTimeMs(rawJsonObject.optLong("passiveTimeMs", DEFAULT_PASSIVE_TIME_MS));
			jsonAdObject.setVibration(rawJsonObject.optBoolean("vibration"));
			jsonAdObject.setTransparent(rawJsonObject.optBoolean("transparent"));
			jsonAdObject.setClickToContinue(rawJsonObject.optBoolean("clickToContinue"));
			jsonAdObject.setContentType(rawJsonObject.optString("contentType"));
			jsonAdObject.setUpdateFrequency(rawJsonObject.optInt("updateFrequency", DEFAULT_UPDATE_FREQUENCY));
			parseAnimations(rawJsonObject);
			parseAdLayout(rawJsonObject);
			parseNuanceCredentials(rawJsonObject);
			parseContentObjects(rawJsonObject);
		}
	}

	/**
	 * Each animation string may carry the " fade" marker; when a string is blank, neither the fade
	 * flag nor the animation is set.
	 */
	private void parseAnimations(JSONObject rawJsonObject) {
		String rawInAnimation = rawJsonObject.optString("inAnimation");
		if (!StringUtils.isBlank(rawInAnimation)) {
			jsonAdObject.setShouldFadeInAnimation(rawInAnimation.contains(FADE_STRING_IN_RESPONSE));
			// For example, "zoomIn fade" sets the fade flag to true, then removing the marker and
			// trimming leaves "zoomIn", which maps to ZOOM_IN.
			jsonAdObject.setInAnimation(AdAnimationType.getEnumFromString(rawInAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
		}
		String rawOutAnimation = rawJsonObject.optString("outAnimation");
		if (!StringUtils.isBlank(rawOutAnimation)) {
			jsonAdObject.setShouldFadeOutAnimation(rawOutAnimation.contains(FADE_STRING_IN_RESPONSE));
			jsonAdObject.setOutAnimation(AdAnimationType.getEnumFromString(rawOutAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
		}
	}

	private void parseContentObjects(JSONObject rawJsonObject)
			throws JSONException {
		JSONObject rawJSONContentObject = rawJsonObject
				.optJSONObject("contentObject");
		if (rawJSONContentObject != null) {
			// The content object is created as soon as "contentObject" is a JSON object, even an
			// empty one, so hasMediaContent can be true with no audio or video.
			AdContentObject adContentObject = new AdContentObject(null, null);
			// Audio entries are added before video entries; within each group, order follows the
			// JSON key iteration.
			parseAudioContentObjects(rawJSONContentObject, adContentObject);
			parseVideoContentObjects(rawJSONContentObject, adContentObject);
			jsonAdObject.setContentObject(adContentObject);
		}
	}

	private void parseVideoContentObjects(JSONObject rawJSONContentObject,
			AdContentObject adContentObject) throws JSONException {
		JSONObject rawJSONContentObjectVideos = rawJSONContentObject
				.optJSONObject("video");
		if (rawJSONContentObjectVideos != null) {
			// Each key names one media entry, and a key equal to "autoPlay" in any case marks that
			// entry to autoplay.
			Iterator<?> videoKeys = rawJSONContentObjectVideos.keys();
			while (videoKeys.hasNext()) {
				String videoName = (String) videoKeys.next();
				// getJSONObject throws JSONException when an entry is not an object, and that
				// exception ends construction of the whole AdInfo.
				JSONObject rawJSONVideoObject = rawJSONContentObjectVideos
						.getJSONObject(videoName);
				if (rawJSONVideoObject != null) {
					String videoSource = rawJSONVideoObject.optString("src");
					String videoWidth = rawJSONVideoObject.optString("width",
							SIZE_AUTO);
					String videoHeight = rawJSONVideoObject.optString("height",
							SIZE_AUTO);
					boolean isFullScreen = rawJSONVideoObject.optBoolean(
							"fullscreen", false);
					boolean isClosable = rawJSONVideoObject.optBoolean(
							"closable", true);
					// Width and height default to "auto", fullscreen defaults to false and
					// closable defaults to true; the key is passed both as the autoplay test and
					// as the name.
					VideoObject videoObject = new VideoObject(videoSource,
							isFullScreen, videoWidth, videoHeight, isClosable,
							videoName.equalsIgnoreCase("autoPlay"), videoName);
					adContentObject.addVideo(videoObject);
				}
			}
		}
	}

	private void parseAudioContentObjects(JSONObject rawJSONContentObject,
			AdContentObject adContentObject) throws JSONException {
		JSONObject rawJSONCotentObjectAudios = rawJSONContentObject
				.optJSONObject("audio");
		if (rawJSONCotentObjectAudios != null) {
			Iterator<?> audioKeys = rawJSONCotentObjectAudios.keys();
			while (audioKeys.hasNext()) {
				String audioName = (String) audioKeys.next();
				JSONObject rawJSONAudio = rawJSONCotentObjectAudios
						.getJSONObject(audioName);
				if (rawJSONAudio != null) {
					String audioSource = rawJSONAudio.optString("src");
					AudioObject adAudioObjet = new AudioObject(audioSource,
							audioName, audioName.equalsIgnoreCase("autoPlay"));
					adContentObject.addAudio(adAudioObjet);
				}
			}
		}
	}

	private void parseNuanceCredentials(JSONObject rawJsonObject) {
		// Each credential field is optional; a missing string becomes "" and a missing port
		// becomes 0.
		JSONObject rawNuanceCredential = rawJsonObject.optJSONObject("nuance_credential");
		if (rawNuanceCredential != null) {
			SpeechKitInfo speechKitInfo = new SpeechKitInfo();
			speechKitInfo.setAppId(rawNuanceCredential.optString("ndevAppId"));
			speechKitInfo.setAppKey(rawNuanceCredential.optString("ndevAppKey"));
			speechKitInfo.setDescription(rawNuanceCredential.optString("description"));
			speechKitInfo.setLang(rawNuanceCredential.optString("defaultLanguage"));
			speechKitInfo.setLogicalName(rawNuanceCredential.optString("logicalName"));
			speechKitInfo.setPort(rawNuanceCredential.optInt("defaultPort"));
			speechKitInfo.setServer(rawNuanceCredential.optString("defaultServer"));
			// SSL is always off, whatever the response contains.
			speechKitInfo.setSSL(false);
			jsonAdObject.setSpeechKitInfo(speechKitInfo);
		}
	}

	private void parseAdLayout(JSONObject rawJsonObject) {

		JSONObject rawJSONAdLayout = rawJsonObject.optJSONObject("adLayout");
		if (rawJSONAdLayout != null) {
			// A missing width or height is passed as the empty string, not null, so the size
			// getters then return "" instead of "auto".
			String rawJsonAdLayoutWidth = rawJSONAdLayout.optString("width");
			String rawJsonAdLayoutHeight = rawJSONAdLayout.optString("height");
			String rawJsonAdLayoutShadowColor = rawJSONAdLayout.optString("shadowColor");
			String rawJsonAdLayoutShadowSize = rawJSONAdLayout.optString("shadowSize");
			// Auto-scaling is off unless the layout sets it to true.
			boolean rawJsonAdLayoutAutoScale = rawJSONAdLayout.optBoolean("autoScale");
			AdLayoutObject adLayout = new AdLayoutObject(rawJsonAdLayoutWidth,
					rawJsonAdLayoutHeight, rawJsonAdLayoutShadowColor,
					rawJsonAdLayoutShadowSize, rawJsonAdLayoutAutoScale);
			jsonAdObject.setAdLayoutObject(adLayout);
		}
	}

	/**
	 * Set by callers that store this ad; parsing never reads or changes it.
	 */
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isCached() {
		return cached;
	}

	/**
	 * Returns the status of the ad
	 * 
	 * @return The status of the ad
	 */
	public AdStatus getStatus() {
		// Null only when there is no root object; otherwise the status comes from parsing, which
		// never leaves it null.
		return jsonAdObject != null ? jsonAdObject.getStatus() : null;
	}

	/**
	 * Returns the type of the ad
	 * 
	 * @return The type of the ad
	 */
	public AdType getType() {
		return jsonAdObject != null ? jsonAdObject.getType() : null;
	}

	/**
	 * Returns the unique request id associated with the request associated with
	 * the ad.
	 * 
	 * @return The unique request id associated with the request associated with
	 *         the ad.
	 */
	public String getRequestId() {
		return jsonAdObject != null ? jsonAdObject.getRequestId() : null;
	}

	/**
	 * Returns the ad unit id associated with ad.
	 * 
	 * @return The ad unit id associated with the ad.
	 */
	public String getAdId() {
		return jsonAdObject != null ? jsonAdObject.getAdId() : null;
	}

	/**
	 * Returns the ad code of the ad.
	 * 
	 * @return The ad code of the ad.
	 */
	public String getCode() {
		return jsonAdObject != null ? jsonAdObject.getCode() : null;
	}

	/**
	 * Returns any error message returned from the server.
	 * 
	 * @return Any error message returned from the server.
	 */
	public String getErrorText() {
		return jsonAdObject != null ? jsonAdObject.getErrorText() : null;
	}

	public int getUpdateFrequency() {
		// The fallback default applies only without a root object; a parsed response without the
		// field already got this default during parsing.
		return jsonAdObject != null ? jsonAdObject.getUpdateFrequency() : DEFAULT_UPDATE_FREQUENCY;
	}

	public String getLocationCacheUpdateFrequency() {
		return jsonAdObject != null ? jsonAdObject.getLocationCacheUpdateFrequency() : null;
	}

	public int getShowTime() {
		return jsonAdObject != null ? jsonAdObject.getShowTime() : DEFAULT_SHOW_TIME;
	}

	public long getPassiveTimeMs() {
		return jsonAdObject != null ? jsonAdObject.getPassiveTimeMs() : DEFAULT_PASSIVE_TIME_MS;
	}

	public boolean isVibrationEnabled() {
		return jsonAdObject != null ? jsonAdObject.getVibration() : false;
	}

	public boolean isMRAID() {
		return jsonAdObject != null ? jsonAdObject.isMraidAd() : false;
	}

	public AdAnimationType getInAnimation() {
		return jsonAdObject != null ? jsonAdObject.getInAnimation() : null;
	}

	public AdAnimationType getOutAnimation() {
		return jsonAdObject != null ? jsonAdObject.getOutAnimation() : null;
	}

	public Boolean shouldFadeIn() {
		return jsonAdObject != null ? jsonAdObject.shouldFadeIn() : false;
	}

	public Boolean shouldFadeOut() {
		return jsonAdObject != null ? jsonAdObject.shouldFadeOut() : false;
	}

	public String getAdLayoutWidth() {
		String result = SIZE_AUTO;
		// "auto" is returned when there is no layout or no stored width; otherwise the stored
		// string is returned unchanged.
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null) {
			result = jsonAdObject.getAdLayoutObject().getWidth();
		}
		return result;
	}

	/**
	 * Returns 0 when no width is stored; otherwise the result comes from IOUtils.parsePixelString.
	 */
	public int getAdLayoutWidthInPixels() {
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null) {
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getWidth());
		}
		return result;
	}

	public String getAdLayoutHeight() {
		String result = SIZE_AUTO;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null) {
			result = jsonAdObject.getAdLayoutObject().getHeight();
		}
		return result;
	}

	public int getAdLayoutHeightInPixels() {
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null) {
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getHeight());
		}
		return result;
	}

	public String getAdLayoutShadowColor() {
		// No default color: null means no layout or no stored shadow color.
		String result = null;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowColor() != null) {
			result = jsonAdObject.getAdLayoutObject().getShadowColor();
		}
		return result;
	}

	public String getAdLayoutShadowSize() {
		String result = null;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null) {
			result = jsonAdObject.getAdLayoutObject().getShadowSize();
		}
		return result;
	}

	public int getAdLayoutShadowSizeInPixels() {
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null) {
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getShadowSize());
		}
		return result;
	}

	public String getContentType() {
		return jsonAdObject != null ? jsonAdObject.getContentType() : null;
	}

	public boolean isTransparent() {
		return jsonAdObject != null ? jsonAdObject.getTransparent() : false;
	}

	public boolean isClickToContinue() {
		return jsonAdObject != null ? jsonAdObject.getClickToContinue() : false;
	}

	public boolean hasMediaContent() {
		// True when the response had a "contentObject" object, whether or not it held media.
		return jsonAdObject != null && jsonAdObject.getContentObject() != null;
	}

	public AdContentObject getContentObject() {
		return jsonAdObject != null && jsonAdObject.getContentObject() != null ? jsonAdObject.getContentObject() : null;
	}

	public SpeechKitInfo getSpeechKitInfo() {
		return jsonAdObject != null ? jsonAdObject.getSpeechKitInfo() : null;
	}

	public boolean hasVideo() {
		boolean result = false;
		if (jsonAdObject != null && jsonAdObject.getContentObject() != null) {
			result = jsonAdObject.getContentObject().hasVideo();
		}
		return result;
	}

	public boolean hasAudio() {
		boolean result = false;
		if (jsonAdObject != null && jsonAdObject.getContentObject() != null) {
			result = jsonAdObject.getContentObject().hasAudio();
		}
		return result;
	}

	public boolean isAutoScaleEnabled() {
		// False when there is no layout, so a response without "adLayout" never auto-scales.
		return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().isAutoScaleEnabled();
	}
}
