/*
 * Builds a layout animation that fades each child view in while sliding it down from one own
 * height above into place, and hands it out wrapped in a LayoutAnimationController for staggered
 * use on a view group.
 */
package com.zalmevo.thumbnailer.gui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimationSetScroll extends AnimationSet {

	protected LayoutAnimationController controller;
	
	public AnimationSetScroll() {
		super(true);
		
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(25);
        this.addAnimation(alpha);

        TranslateAnimation translate = new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(50);
       
        this.addAnimation(translate);
        
        // The 0.5 delay staggers children by half the set's duration; with the 50 ms translation
        // as the longest child, each child starts about 25 ms after the previous one.
        controller = new LayoutAnimationController(this, 0.5f);
     
	}

	public LayoutAnimationController GetController(){
		return controller;
	}

	public static LayoutAnimationController GetScrollController()
	{
		AnimationSetScroll ani = new AnimationSetScroll();
		return ani.GetController();		
	}
}
