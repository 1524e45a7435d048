/*
 * Moves a view back up to zero vertical offset over 200 ms with linear timing, while fading an
 * optional background view toward transparent. The starting offset and alpha are read in the
 * constructor, so the view must already be offset when the animation is built.
 */
package com.Renrivo.android.slitte.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ActionBarShowAnimation extends Animation {

	private View m_view;
	private View m_background;
	private float startTranslationY;
	private float startAlpha;
	private float alphaTranslation;

	public ActionBarShowAnimation(View view, View background) {
		m_view = view;
		m_background = background;
		setInterpolator(new LinearInterpolator());
		setDuration(200L);

		startTranslationY = m_view.getTranslationY();
		if (m_background != null) {
			startAlpha = m_background.getAlpha();
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// The step is fixed on the first frame with nonzero time and is reused on every frame, so
		// progress counts frames rather than elapsed time. Example: start -100, first time 0.1
		// gives step -10, and each frame adds 10 until the value is clamped at 0.
		if (alphaTranslation == 0) {
			alphaTranslation = startTranslationY * interpolatedTime;
		}
		float newTranslation = m_view.getTranslationY() - alphaTranslation;
		m_view.setTranslationY(newTranslation > 0 ? 0 : newTranslation);
		if (m_background != null && startAlpha > (1 - interpolatedTime)) {
			m_background.setAlpha(1 - interpolatedTime);
		}
	}

}
