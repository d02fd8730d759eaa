package app.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Helpers that build preconfigured view animations; several switch the view's visibility from
 * their listener at the start or end of the animation.
 */
public class ViewAnimations
{
	/**
	 * Attach to the first half of a flip; when it ends, the second half starts on the view being
	 * revealed. frontView's tag is false from the first half's start until the second half ends,
	 * then true.
	 */
	public static class FlipListener implements Animation.AnimationListener
	{
		private boolean showBack;
		private ImageView frontView;
		private ImageView backView;
		
		private class FlipRunnable implements Runnable
		{
			private boolean showBack;
			private ImageView backView;
			private ImageView frontView;
			
			FlipRunnable(boolean showBack, ImageView frontView, ImageView backView)
			{
				this.showBack = showBack;
				this.frontView = frontView;
				this.backView = backView;
			}
			
			/**
			 * Both halves turn around the front view's center, so the back view should have the
			 * same size for the turn to look centered.
			 */
			public void run()
			{
				// Find the center of the container
				final float centerX = frontView.getWidth() / 2.0f;
				final float centerY = frontView.getHeight() / 2.0f;
				
				// Create a new 3D rotation with the supplied parameter
				final Rotate3dAnimation rotation;
				// The revealed view starts edge-on at plus or minus 90 degrees and turns flat
				// toward the viewer; the sign sets the turning direction.
				if (showBack)
				{
					// Hide the front view
					frontView.setVisibility(View.INVISIBLE);
					// Show the back view
					backView.setVisibility(View.VISIBLE);
					backView.requestFocus();
	
					// Create the rotation
					rotation = new Rotate3dAnimation(90, 0, centerX, centerY);
				} else
				{
					// Hide the back view
					backView.setVisibility(View.INVISIBLE);
					// Show the front view
					frontView.setVisibility(View.VISIBLE);
					frontView.requestFocus();
	
					// Create the rotation
					rotation = new Rotate3dAnimation(-90, 0, centerX, centerY);
				}
				rotation.setDuration(200);
				// Keeps the final 0-degree state after the animation ends instead of snapping
				// back.
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				rotation.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationStart(Animation animation)
					{
					}
	
					public void onAnimationRepeat(Animation animation)
					{
					}
	
					public void onAnimationEnd(Animation animation)
					{
						// Marks the flip as finished for anyone reading the front view's tag; it
						// is set on frontView even when the back is shown.
						frontView.setTag(true);
					}
				});
	
				if (showBack)
					backView.startAnimation(rotation);
				else
					frontView.startAnimation(rotation);
			}
		}

		public FlipListener(boolean showBack, ImageView front, ImageView back)
		{
			this.showBack = showBack;
			this.frontView = front;
			this.backView = back;
		}

		public void onAnimationStart(Animation animation)
		{
			frontView.setTag(false);
		}

		public void onAnimationRepeat(Animation animation)
		{
		}

		// Starts the second half of the flip once the first half has finished
		public void onAnimationEnd(Animation animation)
		{
			// Posting queues the second half on the UI thread, so it starts after this end
			// callback has returned rather than inside it.
			frontView.post(new FlipRunnable(showBack, frontView, backView));
		}
	}


	/**
	 * An animation that rotates the view on the Y axis between two specified angles.
	 */
	public static class Rotate3dAnimation extends Animation
	{
		private final float fromDegrees;
		private final float toDegrees;
		
		private final float centerX;
		private final float centerY;
		
		private Camera camera;
	
		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by its start angle and its
		 * end angle. Both angles are in degrees. The rotation is performed around a center point
		 * on the 2D space, defined by a pair of X and Y coordinates, called centerX and centerY.
		 *
		 * @param fromDegrees the start angle of the 3D rotation
		 * @param toDegrees the end angle of the 3D rotation
		 * @param centerX the X center of the 3D rotation
		 * @param centerY the Y center of the 3D rotation
		 */
		public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY)
		{
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.centerX = centerX;
			this.centerY = centerY;
		}
	
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// The camera exists only after initialize, so applyTransformation depends on it having
			// run; the framework calls initialize before the first frame.
			camera = new Camera();
		}
	
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			final float fromDegrees = this.fromDegrees;
			// Linear blend: from 90 to 0 at interpolatedTime 0.25 gives 67.5 degrees.
			float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
	
			final float centerX = this.centerX;
			final float centerY = this.centerY;
			final Camera camera = this.camera;
	
			final Matrix matrix = t.getMatrix();
	
			// save and restore stop each frame's rotation from adding onto the previous one in the
			// shared camera.
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
	
			// Moves the center to the origin, rotates, then moves it back, so the turn is about
			// (centerX, centerY) rather than the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	/**
	 * Pop-in around the target's center: grows from 0 to 1.4 over the first 70% of the time, then
	 * settles back to 1.0.
	 */
	private static class ScaleBounceAnimation extends Animation
	{
		private View target;
		
		ScaleBounceAnimation(View target)
		{
			this.target = target;
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// Duration and interpolator are fixed here, overriding anything a caller set before
			// the animation starts.
			setDuration(200);
			setFillAfter(true);
			setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float percent, Transformation t)
		{
			final Matrix matrix = t.getMatrix();
			double scale;
			double centerX = target.getWidth() / 2;
			double centerY = target.getHeight() / 2;
			// A fresh camera gives an untransformed matrix, clearing the previous frame's
			// transform before scaling.
			Camera camera = new Camera();
			
			camera.getMatrix(matrix);
			
			if (percent < 0.7)
			{ // Scale up to 1.4 
				scale = percent * 2.0;
				matrix.postScale((float)scale, (float)scale);
				// Shifting by center minus scaled center keeps the center in place; e.g. width
				// 100, scale 0.5 shifts by 25.
				matrix.postTranslate((float)(centerX - scale * centerX), (float)(centerY - scale * centerY));
			} else
			{ // Scale down from 1.4 to 1.0
				// Slope 4/3 takes 1.4 back to 1.0 over the last 0.3: at percent 1.0, 1.4 - 0.3 *
				// 4/3 = 1.0.
				scale = 1.4 - (percent - 0.7) * 1.3333333333333335;
				matrix.postScale((float)scale, (float)scale);
				matrix.postTranslate((float)(centerX - scale * centerX), (float)(centerY - scale * centerY));
			}
		}
	}
	
	public static Animation fadeIn(final View view, final long duration)
	{
		Animation animation = new AlphaAnimation(0, 1);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation)
			{
				// Visibility is set on start, so a view hidden beforehand appears as the fade
				// begins; fill-after holds alpha at 1 afterwards.
				view.setVisibility(View.VISIBLE);
			}
		});
		return animation;

	}
	
	public static Animation hideInstantly(final View view)
	{
		// Zero-duration collapse to nothing around the center; fill-after keeps it collapsed and
		// the listener marks the view INVISIBLE.
		ScaleAnimation animation = new ScaleAnimation(0, 0, 0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.INVISIBLE);
			}
		});
		return animation;
	}
	
	public static Animation showInstantly(final View view)
	{
		// Scale 1 is the identity; with fill-after it replaces an earlier collapsed fill state
		// while the listener makes the view VISIBLE.
		ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.VISIBLE);
			}
		});
		return animation;
	}
	
	public static Animation scaleOutAndHide(final View view)
	{
		// Shrinks into the center over 100 ms; the listener then marks the view INVISIBLE.
		ScaleAnimation scaleOutAnimation = new ScaleAnimation(	1.0f, 0.0f, 1.0f, 0.0f, 
															Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		scaleOutAnimation.setDuration(100);
		scaleOutAnimation.setFillAfter(true);
		scaleOutAnimation.setInterpolator(new LinearInterpolator());
		scaleOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.INVISIBLE);
			}
		});
		
		return scaleOutAnimation;
	}

	/**
	 * Duration and interpolator come from ScaleBounceAnimation.initialize, which overrides any
	 * setDuration on the returned animation when it starts.
	 */
	public static Animation bounceIn(final View view)
	{
		Animation scaleOutAnimation = new ScaleBounceAnimation(view);

		// Make the view visible as soon as the bounce starts
		scaleOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				view.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation)
			{
			}
		});
		return scaleOutAnimation;
	}

}
