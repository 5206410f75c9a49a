/*
 * Builds the enter, exit, expand and collapse animations for an ad and stores them on an
 * AdAnimationObject. Callers set the expand direction and add string parameters first, then call
 * calculateAdAnimations. That call always gives fade-in and fade-out sets, and fills expand and
 * collapse only when the object has no expand animation yet. getAnimation turns a name, matched
 * ignoring case, into an animation from AdAnimationsHolder, reading deltas from the shared
 * parameter map and falling back to none() for unknown names.
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AnimationDirection;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class calculates the animations for the current Ad.
 */
public class AdAnimationController {

	/**
	 * getAnimation compares names with equalsIgnoreCase, so any case works; EXPAND_UP and
	 * EXPAND_DOWN must stay equal, ignoring case, to "expand" plus an AnimationDirection name, or
	 * calculateExpandAnimation will not find them.
	 */
	public final static String ANIMATION_LEFT = "left";
	public final static String ANIMATION_RIGHT = "right";
	public final static String ANIMATION_UP = "up";
	public final static String ANIMATION_DOWN = "down";
	public final static String ANIMATION_RIGHT_OUT = "rightOut";
	public final static String ANIMATION_LEFT_OUT = "leftOut";
	public final static String ANIMATION_UP_OUT = "upOut";
	public final static String ANIMATION_DOWN_OUT = "downOut";
	public final static String ANIMATION_FADEIN = "fadeIn";
	public final static String ANIMATION_FADEOUT = "fadeOut";
	public final static String ANIMATION_ZOOMIN = "zoomIn";
	public final static String ANIMATION_ZOOMOUT = "zoomOut";
	public final static String ANIMATION_ROTATEX = "rotateX";
	public final static String ANIMATION_ROTATEY = "rotateY";
	public final static String ANIMATION_EXPAND_UP = "expandUp";
	public final static String ANIMATION_EXPAND_DOWN = "expandDown";
	public final static String ANIMATION_COLLAPSED_UP = "collapsedUp";
	public final static String ANIMATION_COLLAPSED_DOWN = "collapsedDown";
	public final static String ANIMATION_VERTICAL_SLIDE = "verticalSlide";

	private AdInfo currentAdInfo;
	private AdAnimationObject adAnimation;
	private AnimationDirection expandDirection;
	/**
	 * Shared by every getAnimation call that calculateAdAnimations makes; values read as deltas
	 * must be Strings holding integers.
	 */
	private Map<String, Object> animationParams = new HashMap<String, Object>();

	/**
	 * Changes and returns the same object that was passed in. If that object already has an expand
	 * animation, expand and collapse are left as they are, so a later setExpandDirection does not
	 * affect it.
	 */
	public AdAnimationObject calculateAdAnimations(AdAnimationObject adAnimation, AdInfo recentAdInfo) {
		this.adAnimation = adAnimation;
		this.currentAdInfo = recentAdInfo;

		// AnimationSet(true) makes the children share the set's interpolator; fade-in and fade-out
		// read nothing from the parameter map.
		AnimationSet inAnimSet = new AnimationSet(true);
		inAnimSet.addAnimation(getAnimation(ANIMATION_FADEIN, animationParams));

		AnimationSet outAnimSet = new AnimationSet(true);
		outAnimSet.addAnimation(getAnimation(ANIMATION_FADEOUT, animationParams));

		if (adAnimation.getExpandAnimation() == null)
			calculateExpandAnimation();

		adAnimation.setInAnimation(inAnimSet);
		adAnimation.setOutAnimation(outAnimSet);
		return this.adAnimation;
	}

	/**
	 * The key is "expand" plus the enum name, so UP and DOWN match "expandUp" and "expandDown"
	 * ignoring case, and FULLSCREEN yields none(). A null expandDirection throws
	 * NullPointerException.
	 */
	private void calculateExpandAnimation() {
		// Example: with DOWN the key is "expandDOWN", giving expandDown(); getCollapsedDirections
		// maps that key to "collapsedUp", so the collapse animation is collapseUp().
		adAnimation.setExpandAnimation(getAnimation("expand" + expandDirection, animationParams));
		adAnimation.setCollapseAnimation(getAnimation(getCollapsedDirections("expand" + expandDirection), animationParams));
	}

	/**
	 * A repeated key replaces the old value, but keys that differ only in case are stored
	 * separately, and findvalue then returns whichever one the HashMap iterates first. Add entries
	 * before calling calculateAdAnimations.
	 */
	public void addAnimationParams(String key, Object value) {
		if (animationParams == null) {
			animationParams = new HashMap<String, Object>();
		}

		animationParams.put(key, value);
	}

	/**
	 * An unknown name, including the empty string, gives none(); a null name throws
	 * NullPointerException. A missing delta parameter defaults to 0.
	 */
	public Animation getAnimation(String animationName, Map<?, ?> animationAttribute) {
		Animation animation;
		if (animationName.equalsIgnoreCase(ANIMATION_LEFT))
			animation = AdAnimationsHolder.leftIn();
		else if (animationName.equalsIgnoreCase(ANIMATION_LEFT_OUT))
			animation = AdAnimationsHolder.leftOut();
		else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT))
			animation = AdAnimationsHolder.rightIn();
		else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT_OUT))
			animation = AdAnimationsHolder.rightOut();
		else if (animationName.equalsIgnoreCase(ANIMATION_UP)) {
			// Example: {"DeltaY": "40"} with the name "UP" gives bottomToUp(40). A non-String
			// value throws ClassCastException, and a non-numeric string throws
			// NumberFormatException.
			Object delta = findvalue(animationAttribute, "deltaY");
			animation = AdAnimationsHolder.bottomToUp((delta != null ? Integer.parseInt((String) delta) : 0));
		} else if (animationName.equalsIgnoreCase(ANIMATION_UP_OUT)) {
			Object delta = findvalue(animationAttribute, "deltaY");
			animation = AdAnimationsHolder.upToUp((delta != null ? Integer.parseInt((String) delta) : 0));
		} else if (animationName.equalsIgnoreCase(ANIMATION_DOWN)) {
			Object delta = findvalue(animationAttribute, "deltaY");
			animation = AdAnimationsHolder.upToBottom((delta != null ? Integer.parseInt((String) delta) : 0));
		} else if (animationName.equalsIgnoreCase(ANIMATION_DOWN_OUT)) {
			Object delta = findvalue(animationAttribute, "deltaY");
			animation = AdAnimationsHolder.bottomToBottom((delta != null ? Integer.parseInt((String) delta) : 0));
		} else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMIN))
			animation = AdAnimationsHolder.zoomIn();
		else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMOUT))
			animation = AdAnimationsHolder.zoomOut();
		else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEX))
			animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);
		else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEY))
			animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);
		else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_UP))
			animation = AdAnimationsHolder.expandUp();
		else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
			animation = AdAnimationsHolder.expandDown();
		else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_UP))
			animation = AdAnimationsHolder.collapseUp();
		else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN))
			animation = AdAnimationsHolder.collapseDown();
		else if (animationName.equalsIgnoreCase(ANIMATION_FADEIN))
			animation = AdAnimationsHolder.fadeIn();
		else if (animationName.equalsIgnoreCase(ANIMATION_FADEOUT))
			animation = AdAnimationsHolder.fadeOut();
		else if (animationName.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE)) {
			// The two keys are read independently, so either one may be missing and then counts as
			// 0; {"toYDelta": "-30"} gives verticalSlide(0, -30).
			Object fromDelta = findvalue(animationAttribute, "fromYDelta");
			Object toDelta = findvalue(animationAttribute, "toYDelta");
			animation = AdAnimationsHolder.verticalSlide((fromDelta == null ? 0 : Integer.parseInt((String) fromDelta)),
					(toDelta != null ? Integer.parseInt((String) toDelta) : 0));
		} else
			animation = AdAnimationsHolder.none();
		return animation;
	}

	/**
	 * Looks up a value by key, ignoring the case of the key.
	 */
	private Object findvalue(Map<?, ?> animationAttribute, String key) {
		Object value = null;
		// Linear scan in map iteration order; every key reached before a match must be a String,
		// or the cast throws ClassCastException.
		Set<?> entrySet = animationAttribute.entrySet();
		Iterator<?> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			String realKey = (String) entry.getKey();
			if (key.equalsIgnoreCase(realKey)) {
				value = entry.getValue();
				break;
			}
		}
		return value;
	}

	@SuppressWarnings("unused")
	private String getAlternativeAnimation(String animation) {
		// Example: "Left" returns "leftOut"; any name other than the four in-directions comes back
		// unchanged.
		if (animation.equalsIgnoreCase(ANIMATION_LEFT))
			return ANIMATION_LEFT_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_RIGHT))
			return ANIMATION_RIGHT_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_UP))
			return ANIMATION_UP_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_DOWN))
			return ANIMATION_DOWN_OUT;
		else
			return animation;
	}

	private String getCollapsedDirections(String direction) {
		// Only the two expand names have a collapse partner; any other input returns "", which
		// getAnimation turns into none().
		String returnAnimation = "";
		if (direction.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
			returnAnimation = ANIMATION_COLLAPSED_UP;
		else if (direction.equalsIgnoreCase(ANIMATION_EXPAND_UP))
			returnAnimation = ANIMATION_COLLAPSED_DOWN;
		return returnAnimation;
	}

	/**
	 * calculateAdAnimations overwrites this value on each call.
	 */
	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}

	public void setCurrentAdInfo(AdInfo currentAdInfo) {
		this.currentAdInfo = currentAdInfo;
	}

	public AnimationDirection getExpandDirection() {
		return expandDirection;
	}

	/**
	 * Read only when calculateAdAnimations finds no expand animation on its object, so set this
	 * before that call.
	 */
	public void setExpandDirection(AnimationDirection expandDirection) {
		this.expandDirection = expandDirection;
	}

}
