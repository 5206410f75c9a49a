/*
 * Bridges native ad state to an MRAID script running in a WSWebView by building JavaScript calls
 * as strings and injecting them, and stores the properties the script sends back. Ad state, expand
 * state and placement live in fields, and state changes are pushed to the script only when the
 * value differs. Expand, resize and orientation properties arrive as query-style strings and are
 * parsed into name/value lists, each list guarded by its own lock. Static helpers turn enum
 * constants into the names the script uses, and the reverse lookups fall back to a default when no
 * name matches.
 */
package com.bellemex.internal.entity;

import android.content.Context;
import android.text.TextUtils;

import com.bellemex.internal.util.DeviceFeatures;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.WSWebView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WSMraid
{
	/**
	 * Used to convert pixels to MRAID points and to build the DeviceFeatures probe.
	 */
	private Context mraidContext;
	private WSWebView adWebView;
	/**
	 * Stays null until setDeviceFeatures runs, and each call to that method replaces it.
	 */
	private DeviceFeatures deviceFeatures;

	/**
	 * Each properties list is null until its setter first parses successfully, and is read and
	 * written only under the lock object declared next to it.
	 */
	private List<NameValuePair> orientationProperties = null;
	final private Object orientationSyncObject = new Object();
	private List<NameValuePair> expandProperties = null;
	final private Object expandSyncObject = new Object();
	private List<NameValuePair> resizeProperties = null;
	final private Object resizeSyncObject = new Object();



	public WSMraid( Context context, WSWebView webView )
	{
		this.mraidContext = context;
		this.adWebView = webView;
	}

	public enum STATES
	{
		LOADING,
		DEFAULT,
		EXPANDED,
		RESIZED,
		HIDDEN;
	}

	public enum EVENTS
	{
		READY,
		ERROR,
		STATE_CHANGE,
		VIEWABLE_CHANGE,
		CALENDAR_EVENT_ADDED,
		PICTURE_ADDED,
		SIZE_CHANGE;
	}

	public enum EXPAND_STATES
	{
		NONE,
		WITH_URL,
		WITHOUT_URL
	}

	public enum PLACEMENT_TYPES
	{
		INLINE,
		INTERSTITIAL
	}

	public enum EXPAND_PROPERTIES
	{
		WIDTH,
		HEIGHT,
		USE_CUSTOM_CLOSE,
		IS_MODAL
	}

	public enum FORCE_ORIENTATION_PROPERTIES
	{
		PORTRAIT,
		LANDSCAPE,
		NONE
	}

	public enum ORIENTATION_PROPERTIES
	{
		ALLOW_ORIENTATION_CHANGE,
		FORCE_ORIENTATION
	}

	public enum RESIZE_PROPERTIES
	{
		WIDTH,
		HEIGHT,
		CUSTOM_CLOSE_POSITION,
		OFFSET_X,
		OFFSET_Y,
		ALLOW_OFF_SCREEN
	}

	public enum RESIZE_CUSTOM_CLOSE_POSITION
	{
		TOP_LEFT,
		TOP_RIGHT,
		TOP_CENTER,
		CENTER,
		BOTTOM_LEFT,
		BOTTOM_RIGHT,
		BOTTOM_CENTER
	}

	public enum CURRENT_POSITION
	{
		X,
		Y,
		WIDTH,
		HEIGHT
	}

	public enum MAX_SIZE
	{
		WIDTH,
		HEIGHT
	}

	public enum DEFAULT_POSITION
	{
		X,
		Y,
		WIDTH,
		HEIGHT
	}

	public enum SCREEN_SIZE
	{
		WIDTH,
		HEIGHT
	}

	/**
	 * Starting in LOADING means the first setState(DEFAULT) from fireReadyEvent counts as a
	 * change, so the script is told.
	 */
	private STATES adState = STATES.LOADING;
	private EXPAND_STATES adExpandState = EXPAND_STATES.NONE;
	private PLACEMENT_TYPES adPlacementType = PLACEMENT_TYPES.INLINE;

	public enum FEATURES
	{
		SMS,
		PHONE,
		CALENDAR,
		STORE_PICTURE,
		INLINE_VIDEO
	}

	public enum CALENDAR_EVENT_PARAMETERS
	{
		DESCRIPTION,
		LOCATION,
		SUMMARY,
		START,
		END,
		REMINDER,
		STATUS,
		FREEBUSY,
		RECURRENCE
	}

	public STATES getState()
	{
		synchronized( this )
		{
			return adState;
		}
	}

	/**
	 * The script is called only on a real change: LOADING to DEFAULT injects
	 * mraid.setState('default'), while a repeated DEFAULT injects nothing but still assigns the
	 * field.
	 */
	public void setState( STATES currentState )
	{
		synchronized( this )
		{
			if( adState != currentState )
			{
				adWebView.injectJavaScript( "mraid.setState('" + currentState.toString().toLowerCase() + "')" );
			}
			synchronized( this )
			{
				adState = currentState;
			}
		}
	}

	/**
	 * Locks on this, the same monitor that getState and setState use.
	 */
	public synchronized EXPAND_STATES getExpandState()
	{
		return adExpandState;
	}

	public synchronized void setExpandState( EXPAND_STATES expandState )
	{
		adExpandState = expandState;
	}

	/**
	 * Pixel sizes are converted to MRAID points before injection, so the script never sees raw
	 * device pixels.
	 */
	public void fireSizeChangeEvent( int width, int height )
	{
		int mraidWidth = IOUtils.convertDevicePixelToMraidPoint( width, mraidContext );
		int mraidHeight = IOUtils.convertDevicePixelToMraidPoint( height, mraidContext );
		adWebView.injectJavaScript( "mraid.fireSizeChangeEvent(" + mraidWidth + ", " + mraidHeight + ");" );
	}

	/**
	 * Viewable is set first and state second, so by the time 'ready' fires the script already
	 * reports viewable and default.
	 */
	public void fireReadyEvent()
	{
		setViewable( true );
		setState( STATES.DEFAULT );
		String eventName = getEventName( EVENTS.READY );

		this.adWebView.injectJavaScript( "mraid.fireEvent('" + eventName + "');" );
	}

	public void fireErrorEvent( String message, String action )
	{
		// Both strings are escaped for single-quoted JS literals; a null argument ends up as the
		// text null inside the quotes, because string concatenation renders null that way.
		this.adWebView.injectJavaScript( "mraid.fireErrorEvent('" + escapeJs( message ) + "', '" + escapeJs( action ) + "');" );
	}

	/**
	 * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
	 * doubled again; for example it's becomes it\'s. U+2028 and U+2029 are escaped because they
	 * end a JavaScript string literal.
	 */
	private static String escapeJs( String value )
	{
		if( value == null )
		{
			return null;
		}
		return value.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" )
				.replace( "\u2028", "\\u2028" ).replace( "\u2029", "\\u2029" );
	}

	/**
	 * The name is placed into the script unescaped as the method to call.
	 */
	public void fireMraidEvent( String name )
	{
		this.adWebView.injectJavaScript( "mraid." + name + "();" );
	}

	public void fireMraidEvent( String name, String param )
	{
		// The value is escaped, since it is placed inside '...' in the script.
		String encodedParam = escapeJs( param );
		this.adWebView.injectJavaScript( "mraid." + name + "('" + encodedParam + "');" );
	}

	/**
	 * The float uses Java's default text form, so 1.5f gives mraid.name(1.5);.
	 */
	public void fireMraidEvent( String name, float param )
	{
		this.adWebView.injectJavaScript( "mraid." + name + "(" + param + ");" );
	}

	public void fireMraidEvent( String name, List<String> params )
	{

		if ((StringUtils.isBlank(name)) || (params == null) ) //blank string,null list
		{
			return;

		}

		// Joining with "' , '" and then wrapping the result in single quotes yields one quoted JS
		// argument per element, e.g. ["a","b"] becomes 'a' , 'b'. Elements are escaped before the
		// quoted list is built, so a quote inside an element stays part of its argument.
		String encodedParamsList = TextUtils.join("' , '",params);

		// An empty list also joins to an empty string, so no call is injected for it either.
		if (StringUtils.isBlank(encodedParamsList))
		{
			return; ///we have strings in the list but all are blank
		}

		List<String> escapedParams = new ArrayList<String>();
		for( String param : params )
		{
			escapedParams.add( escapeJs( param ) );
		}
		encodedParamsList =  "'"+TextUtils.join("' , '",escapedParams)+"'"; // params they should start/end with '

		this.adWebView.injectJavaScript( "mraid." + name + "(" + encodedParamsList + ");" );
	}

	/**
	 * Appending the string as the query of a placeholder URI lets URLEncodedUtils split on & and =
	 * and URL-decode, so width=320&height=50 becomes two pairs. Input that fails URI parsing is
	 * swallowed and leaves the previous list in place.
	 */
	public void setExpandProperties( String properties )
	{
		synchronized( expandSyncObject )
		{
			try
			{
				expandProperties = URLEncodedUtils.parse( new URI( "http://expand.properties?" + properties ), "UTF-8" );
			}
			catch( Exception e )
			{

			}
		}
	}

	public void setResizeProperties( String properties )
	{
		synchronized( resizeSyncObject )
		{
			try
			{
				resizeProperties = URLEncodedUtils.parse( new URI( "http://resize.properties?" + properties ), "UTF-8" );
			}
			catch( Exception e )
			{

			}
		}
	}

	public void setOrientationProperties( String properties )
	{
		synchronized( orientationSyncObject )
		{
			try
			{
				orientationProperties = URLEncodedUtils.parse( new URI( "http://orientation.properties?" + properties ), "UTF-8" );
			}
			catch( Exception e )
			{

			}
		}
	}

	/**
	 * Returns the list held in the field, which is null until a parse has succeeded.
	 */
	public List<NameValuePair> getExpandProperties()
	{
		synchronized( expandSyncObject )
		{
			return expandProperties;
		}
	}

	public List<NameValuePair> getResizeProperties()
	{
		synchronized( resizeSyncObject )
		{
			return resizeProperties;
		}
	}

	public List<NameValuePair> getOrientationProperties()
	{
		synchronized( orientationSyncObject )
		{
			return orientationProperties;
		}
	}

	public String getVersion()
	{
		return "2.0";
	}

	/**
	 * The Boolean is sent as the quoted string 'true' or 'false'; a null argument throws when
	 * toString is called.
	 */
	public void onViewableChange( Boolean bValue )
	{
		String encodedValue = bValue.toString();
		String eventName = getEventName( EVENTS.VIEWABLE_CHANGE );

		this.adWebView.injectJavaScript( "mraid.fireChangeEvent('" + eventName + "', '" + encodedValue + "')" );
	}

	/**
	 * As with onViewableChange, the flag reaches the script as a quoted string, not a JS boolean.
	 */
	public void setViewable( Boolean bValue )
	{
		String encodedValue = bValue.toString();

		this.adWebView.injectJavaScript( "mraid.setViewable('" + encodedValue + "')" );
	}

	public void useCustomClose( Boolean bValue )
	{
		this.adWebView.injectJavaScript( "mraid.useCustomClose();" );
	}

	public void setPlacementType( PLACEMENT_TYPES placement )
	{
		adPlacementType = placement;
	}

	public PLACEMENT_TYPES getPlacementType()
	{
		return adPlacementType;
	}

	/**
	 * STATE_CHANGE and VIEWABLE_CHANGE get camel-case names; the rest are just lower-cased, so
	 * READY gives ready and SIZE_CHANGE gives size_change.
	 */
	private String getEventName( EVENTS event )
	{
		String eventName = "";

		switch( event )
		{
			case STATE_CHANGE:
				eventName = "stateChange";
				break;
			case VIEWABLE_CHANGE:
				eventName = "viewableChange";
				break;
			default:
				eventName = event.toString().toLowerCase();
				break;
		}

		return eventName;
	}

	/**
	 * Four constants get camel-case names; WIDTH and HEIGHT fall to the default and give width and
	 * height.
	 */
	public static synchronized String getResizePropertiesName( RESIZE_PROPERTIES property )
	{
		String propertyName = "";

		switch( property )
		{
			case ALLOW_OFF_SCREEN:
				propertyName = "allowOffscreen";
				break;
			case CUSTOM_CLOSE_POSITION:

				propertyName = "customClosePosition";
				break;
			case OFFSET_X:
				propertyName = "offsetX";
				break;
			case OFFSET_Y:
				propertyName = "offsetY";
				break;
			default:
				propertyName = property.toString().toLowerCase();
				break;
		}

		return propertyName;
	}

	/**
	 * Matching is exact and case-sensitive against the hyphenated names, so top-left gives
	 * TOP_LEFT, while null, TOP-LEFT or any unknown text give TOP_RIGHT.
	 */
	public static synchronized RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(String sPropertyName )
	{
		if( sPropertyName != null )
		{
			for( RESIZE_CUSTOM_CLOSE_POSITION name : RESIZE_CUSTOM_CLOSE_POSITION.values() )
			{
				String propertyName = getResizeCustomClosePositionName( name );
				if( propertyName.equals( sPropertyName ) )
				{
					return name;
				}
			}
		}
		return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	}

	/**
	 * Lower-cases and swaps underscores for hyphens, e.g. BOTTOM_CENTER gives bottom-center.
	 */
	public static synchronized String getResizeCustomClosePositionName( RESIZE_CUSTOM_CLOSE_POSITION property )
	{
		String propertyName = property.toString().toLowerCase();
		propertyName = propertyName.replace( "_", "-" );

		return propertyName;
	}

	public static synchronized String getForceOrientationPropertiesName( FORCE_ORIENTATION_PROPERTIES property )
	{
		String propertyName = "";

		propertyName = property.toString().toLowerCase();

		return propertyName;
	}

	public static synchronized String getOrientationPropertiesName( ORIENTATION_PROPERTIES property )
	{
		String propertyName = "";

		switch( property )
		{
			case ALLOW_ORIENTATION_CHANGE:
				propertyName = "allowOrientationChange";
				break;
			case FORCE_ORIENTATION:
				propertyName = "forceOrientation";
				break;
			default:
				propertyName = property.toString().toLowerCase();
				break;
		}

		return propertyName;
	}

	/**
	 * landscape gives LANDSCAPE; null or an unmatched string falls back to NONE.
	 */
	public static synchronized FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName( String sPropertyName )
	{
		if( sPropertyName != null )
		{
			for( FORCE_ORIENTATION_PROPERTIES name : FORCE_ORIENTATION_PROPERTIES.values() )
			{
				String propertyName = getForceOrientationPropertiesName( name );
				if( propertyName.equals( sPropertyName ) )
				{
					return name;
				}
			}
		}
		return FORCE_ORIENTATION_PROPERTIES.NONE;
	}



	public static synchronized String getCalendarEventParametersName( CALENDAR_EVENT_PARAMETERS property )
	{
		String propertyName = "";

		propertyName = property.toString().toLowerCase();

		return propertyName;
	}

	/**
	 * PHONE maps to tel, and SMS and CALENDAR are only lower-cased.
	 */
	public static synchronized String getFeatureName( FEATURES feature )
	{
		String featureName = "";

		switch( feature )
		{
			case PHONE:
				featureName = "tel";
				break;
			case STORE_PICTURE:
				featureName = "storePicture";
				break;
			case INLINE_VIDEO:
				featureName = "inlineVideo";
				break;
			default:
				featureName = feature.toString().toLowerCase();
				break;
		}

		return featureName;
	}

	/**
	 * Injects one setSupports call per FEATURES constant, e.g. mraid.setSupports("tel", true);.
	 * With %b a null result from isFeatureSupported prints false.
	 */
	public synchronized void setDeviceFeatures()
	{
		final String jsCallback = "mraid.setSupports(\"%s\", %b);";

		deviceFeatures = new DeviceFeatures( mraidContext );

		for( FEATURES feature : FEATURES.values() )
		{
			String featureName = getFeatureName( feature );
			Boolean featureSupported = deviceFeatures.isFeatureSupported( feature );
			this.adWebView.injectJavaScript( String.format( jsCallback, featureName, featureSupported ) );
		}
	}

	/**
	 * Plain lower-casing, so WIDTH gives width; the three helpers below work the same way.
	 */
	public static synchronized String getScreenSizeName( SCREEN_SIZE screenProperty )
	{
		String propertyName = "";
		propertyName = screenProperty.toString().toLowerCase();
		return propertyName;
	}

	public static synchronized String getMaxSizeName( MAX_SIZE sizeProperty )
	{
		String sizeName = "";
		sizeName = sizeProperty.toString().toLowerCase();
		return sizeName;
	}

	public static synchronized String getDefaultPositionName( DEFAULT_POSITION positionProperty )
	{
		String propertyName = "";
		propertyName = positionProperty.toString().toLowerCase();
		return propertyName;
	}

	public static synchronized String getCurrentPositionName( CURRENT_POSITION positionProperty )
	{
		String propertyName = "";
		propertyName = positionProperty.toString().toLowerCase();
		return propertyName;
	}
}
