/* Stand-in for the Google Play services maps GoogleMap (the real SDK can't be had here). */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A flat map without tiles: its view draws a background colour for the map type and the circles,
 * polylines and markers added, through an equirectangular Projection. A tap reports a marker or
 * the LatLng under it. Camera moves take effect at once, animated or not.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	// Background of each map type (normal, satellite), in place of tiles
	private static final int[] BACKGROUNDS = {0xffe8e4da, 0xff2f4a30};
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	// Metres in one degree of latitude
	private static final double METRES_PER_DEGREE = 6371009 * Math.PI / 180;

	// The shapes on the map, in the order added, with the options they were made from
	final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
	final Map<Circle, CircleOptions> circles = new LinkedHashMap<Circle, CircleOptions>();
	final Map<Polyline, PolylineOptions> polylines = new LinkedHashMap<Polyline, PolylineOptions>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private View view;
	private final Runnable redraw = () -> {
		if (view != null) {
			view.invalidate();
		}
	};
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng target = new LatLng(0, 0);
	private float zoom = MIN_ZOOM;
	// A move to bounds asked for before the view had a size
	private CameraUpdate pendingUpdate;
	private CancelableCallback pendingCallback;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	GoogleMap() {
	}

	/** The map's view, made by SupportMapFragment.onCreateView. */
	View createView(Context context) {
		view = new View(context) {
			private float downX;
			private float downY;
			// The camera as the finger went down: a listener's animated move during the touch
			// starts on a later frame on the real map, so it does not shift the tap
			private Projection downProjection;

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				CameraUpdate update = pendingUpdate;
				if (update != null) {
					pendingUpdate = null;
					apply(update, pendingCallback);
				}
				if (mapLoadedCallback != null) {
					handler.post(mapLoadedCallback::onMapLoaded);
					mapLoadedCallback = null;
				}
			}

			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
					downProjection = getProjection();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					tap(event.getX(), event.getY(), downProjection);
				}
				return true;
			}
		};
		return view;
	}

	public final void setMapType(int type) {
		mapType = type;
		redraw.run();
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final CameraPosition getCameraPosition() {
		return CameraPosition.fromLatLngZoom(target, zoom);
	}

	public final Projection getProjection() {
		return new Projection(target, zoom, view.getWidth(), view.getHeight());
	}

	public final void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public final void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/**
	 * Moves the camera at once and then calls the callback's onFinish on the main looper. A move to
	 * bounds waits for the view's size; a later move cancels it.
	 */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		if (pendingUpdate != null && pendingCallback != null) {
			handler.post(pendingCallback::onCancel);
		}
		pendingUpdate = null;
		// A bounds move made before layout is held here until onLayout; the real map throws
		// IllegalStateException because the map size is 0.
		if (update.bounds != null && (view == null || !view.isLaidOut())) {
			pendingUpdate = update;
			pendingCallback = callback;
		} else {
			apply(update, callback);
		}
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), markers.keySet(), redraw);
		markers.put(marker, options);
		redraw.run();
		return marker;
	}

	public final Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options.getRadius(), circles.keySet(), redraw);
		circles.put(circle, options);
		redraw.run();
		return circle;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline();
		polylines.put(polyline, options);
		redraw.run();
		return polyline;
	}

	/** The callback is called once, on the main looper, when the view has been laid out. */
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		if (view != null && view.isLaidOut()) {
			handler.post(callback::onMapLoaded);
			mapLoadedCallback = null;
		} else {
			mapLoadedCallback = callback;
		}
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Draws the view into a bitmap of its size and hands it over on the main looper. */
	public final void snapshot(SnapshotReadyCallback callback) {
		handler.post(() -> {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			callback.onSnapshotReady(bitmap);
		});
	}

	private void apply(CameraUpdate update, CancelableCallback callback) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
		} else {
			LatLng southwest = update.bounds.southwest;
			LatLng northeast = update.bounds.northeast;
			// A box that crosses the 180th meridian has its west greater than its east
			double width = (northeast.longitude - southwest.longitude + 360) % 360;
			target = new LatLng((southwest.latitude + northeast.latitude) / 2, southwest.longitude + width / 2);
			// The degrees per pixel that fit the bounds into the view less the padding on each side
			double degreesPerPixel = Math.max(width / Math.max(1, view.getWidth() - 2 * update.padding),
					(northeast.latitude - southwest.latitude) / Math.max(1, view.getHeight() - 2 * update.padding));
			zoom = (float) (Math.log(360 / degreesPerPixel / 256) / Math.log(2));
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		redraw.run();
		if (callback != null) {
			handler.post(callback::onFinish);
		}
	}

	// A tap on a marker goes to the marker click listener; without one, or if it returns false,
	// the camera centres on the marker and its info window opens. A tap elsewhere closes the info
	// window and goes to the map click listener.
	private void tap(float x, float y, Projection projection) {
		List<Marker> list = new ArrayList<Marker>(markers.keySet());
		for (int i = list.size() - 1; i >= 0; i--) {
			Marker marker = list.get(i);
			RectF rect = markerRect(marker, projection);
			if (rect != null && rect.contains(x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
					showInfoWindow(marker);
				}
				return;
			}
		}
		infoWindowMarker = null;
		infoWindow = null;
		redraw.run();
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	private void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (infoWindow != null) {
			infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
		}
		redraw.run();
	}

	// Where the marker's image lies in the view, or null if it has none
	private RectF markerRect(Marker marker, Projection projection) {
		MarkerOptions options = markers.get(marker);
		Bitmap icon = options.getIcon() == null ? null : options.getIcon().getBitmap(view.getResources());
		// A marker without an icon is neither drawn nor tappable here; the real map shows its
		// default pin.
		if (icon == null) {
			return null;
		}
		Point point = projection.toScreenLocation(marker.getPosition());
		float left = point.x - options.getAnchorU() * icon.getWidth();
		float top = point.y - options.getAnchorV() * icon.getHeight();
		return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
	}

	private void drawMap(Canvas canvas) {
		// Only types 1 and 2 have a background here; the real map also takes none, terrain and
		// hybrid.
		canvas.drawColor(BACKGROUNDS[mapType - 1]);
		Projection projection = getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Map.Entry<Circle, CircleOptions> entry : circles.entrySet()) {
			CircleOptions options = entry.getValue();
			Point center = projection.toScreenLocation(options.getCenter());
			// A circle on the ground spans more degrees of longitude than of latitude
			float radiusY = (float) (entry.getKey().getRadius() / METRES_PER_DEGREE * projection.scale);
			float radiusX = (float) (radiusY / Math.cos(Math.toRadians(options.getCenter().latitude)));
			RectF oval = new RectF(center.x - radiusX, center.y - radiusY, center.x + radiusX, center.y + radiusY);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(options.getFillColor());
			canvas.drawOval(oval, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(options.getStrokeWidth());
			paint.setColor(options.getStrokeColor());
			canvas.drawOval(oval, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		for (PolylineOptions options : polylines.values()) {
			paint.setColor(options.getColor());
			paint.setStrokeWidth(options.getWidth());
			List<LatLng> points = options.getPoints();
			for (int i = 1; i < points.size(); i++) {
				Point from = projection.toScreenLocation(points.get(i - 1));
				Point to = projection.toScreenLocation(points.get(i));
				canvas.drawLine(from.x, from.y, to.x, to.y, paint);
			}
		}
		for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
			RectF rect = markerRect(entry.getKey(), projection);
			if (rect != null) {
				canvas.drawBitmap(entry.getValue().getIcon().getBitmap(view.getResources()), null, rect, null);
			}
		}
		if (infoWindow != null && markers.containsKey(infoWindowMarker)) {
			// The window's bottom centre sits on the marker's info window anchor
			RectF rect = markerRect(infoWindowMarker, projection);
			MarkerOptions options = markers.get(infoWindowMarker);
			canvas.save();
			canvas.translate(rect.left + options.getInfoWindowAnchorU() * rect.width() - infoWindow.getWidth() / 2f,
					rect.top + options.getInfoWindowAnchorV() * rect.height() - infoWindow.getHeight());
			infoWindow.draw(canvas);
			canvas.restore();
		}
	}
}
