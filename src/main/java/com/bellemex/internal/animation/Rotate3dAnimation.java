package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view in 3-D about a horizontal (X) or vertical (Y) axis through the given centre,
 * while moving it along Z by up to depthZ: away from the viewer when reverse is true, towards
 * the viewer otherwise.
 */
public class Rotate3dAnimation extends Animation {

	public enum ReferenceAxis {
		XDirection,
		YDirection
	}

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	private final ReferenceAxis axis;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse,
			ReferenceAxis axis) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
		this.axis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is only made here, so applyTransformation must not run before initialize.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime: from 0 to 90 degrees gives 45 at 0.5.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		// One Camera is reused for every frame, so save and restore keep each frame's transforms
		// from piling up.
		camera.save();
		// With depthZ 300 and time 0.25, the depth is 75 when reverse and 225 otherwise.
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
		if (axis == ReferenceAxis.XDirection) {
			camera.rotateX(degrees);
		} else {
			camera.rotateY(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();

		// rotate about the centre rather than the view's corner
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
