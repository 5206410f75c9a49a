/* Stand-in for the Leonids particle library's ParticleSystem (the real library can't be had here): a one-shot burst drawn in a view laid over the activity's decor view. */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

	private final Activity activity;
	private final int maxParticles;
	private final Bitmap image;
	private final long timeToLive;
	private final float dpToPx;
	private final List<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();
	private final Random random = new Random();
	private float speedMin;
	private float speedMax;
	private float rotationSpeedMin;
	private float rotationSpeedMax;
	private float accelerationX;
	private float accelerationY;

	/**
	 * Every particle lives timeToLive milliseconds.
	 */
	public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.image = BitmapFactory.decodeResource(activity.getResources(), drawableRedId);
		this.timeToLive = timeToLive;
		this.dpToPx = activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * In dp per millisecond, each particle in a random direction.
	 */
	public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
		this.speedMin = speedMin * dpToPx;
		this.speedMax = speedMax * dpToPx;
		return this;
	}

	/**
	 * In degrees per second.
	 */
	public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
		rotationSpeedMin = minRotationSpeed;
		rotationSpeedMax = maxRotationSpeed;
		return this;
	}

	/**
	 * In dp per millisecond squared, towards the angle in degrees clockwise from the right (90 is
	 * down).
	 */
	public ParticleSystem setAcceleration(float acceleration, int angle) {
		accelerationX = (float) (acceleration * dpToPx * Math.cos(Math.toRadians(angle)));
		accelerationY = (float) (acceleration * dpToPx * Math.sin(Math.toRadians(angle)));
		return this;
	}

	public ParticleSystem addModifier(ParticleModifier modifier) {
		modifiers.add(modifier);
		return this;
	}

	/**
	 * Bursts from the centre of the emitter view.
	 */
	public void oneShot(View emitter, int numParticles) {
		int[] location = new int[2];
		emitter.getLocationInWindow(location);
		oneShot(location[0] + emitter.getWidth() / 2, location[1] + emitter.getHeight() / 2, numParticles);
	}

	/**
	 * Bursts from (x, y) in the window's coordinates; at most maxParticles particles.
	 */
	public void oneShot(int x, int y, int numParticles) {
		final List<Particle> particles = new ArrayList<Particle>();
		for (int i = 0; i < Math.min(numParticles, maxParticles); i++) {
			float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
			double angle = random.nextDouble() * 2 * Math.PI;
			float rotationSpeed = rotationSpeedMin + random.nextFloat() * (rotationSpeedMax - rotationSpeedMin);
			particles.add(new Particle(x, y, (float) (speed * Math.cos(angle)), (float) (speed * Math.sin(angle)), rotationSpeed));
		}

		final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		final ParticleView particleView = new ParticleView(activity, image, particles);
		decorView.addView(particleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(timeToLive);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				long milliseconds = (long) (animation.getAnimatedFraction() * timeToLive);
				for (Particle particle : particles) {
					particle.update(milliseconds, accelerationX, accelerationY, modifiers);
				}
				particleView.invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				decorView.removeView(particleView);
			}
		});
		animator.start();
	}

	private static class ParticleView extends View {

		private final Bitmap image;
		private final List<Particle> particles;
		private final Matrix matrix = new Matrix();
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		ParticleView(Context context, Bitmap image, List<Particle> particles) {
			super(context);
			this.image = image;
			this.particles = particles;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Particle particle : particles) {
				particle.draw(canvas, image, matrix, paint);
			}
		}
	}
}
