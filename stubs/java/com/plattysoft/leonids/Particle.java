/* Stand-in for the Leonids particle library's Particle (the real library can't be had here): one moving, turning image. */
package com.plattysoft.leonids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.List;

public class Particle {

	// Set by the modifiers
	public float mScale = 1f;
	public int mAlpha = 255;

	private final float initialX;
	private final float initialY;
	private final float speedX;
	private final float speedY;
	private final float rotationSpeed;
	private float currentX;
	private float currentY;
	private float rotation;

	/**
	 * Speeds in pixels per millisecond, rotation speed in degrees per second.
	 */
	Particle(float x, float y, float speedX, float speedY, float rotationSpeed) {
		initialX = currentX = x;
		initialY = currentY = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.rotationSpeed = rotationSpeed;
	}

	void update(long milliseconds, float accelerationX, float accelerationY, List<ParticleModifier> modifiers) {
		currentX = initialX + speedX * milliseconds + accelerationX * milliseconds * milliseconds;
		currentY = initialY + speedY * milliseconds + accelerationY * milliseconds * milliseconds;
		// Always starts from 0 degrees here; the real Leonids particle adds an initial rotation.
		rotation = rotationSpeed * milliseconds / 1000;
		for (ParticleModifier modifier : modifiers) {
			modifier.apply(this, milliseconds);
		}
	}

	/**
	 * Centred on its position.
	 */
	void draw(Canvas canvas, Bitmap image, Matrix matrix, Paint paint) {
		matrix.reset();
		matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
		matrix.postScale(mScale, mScale);
		matrix.postRotate(rotation);
		matrix.postTranslate(currentX, currentY);
		paint.setAlpha(mAlpha);
		canvas.drawBitmap(image, matrix, paint);
	}
}
