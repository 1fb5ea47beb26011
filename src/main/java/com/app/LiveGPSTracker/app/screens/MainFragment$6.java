package com.app.LiveGPSTracker.app.screens;

import android.view.View;
import android.view.animation.Animation;

class MainFragment$6 implements Animation.AnimationListener {
    final MainFragment this$0;

    MainFragment$6(MainFragment this$0) {
        this.this$0 = this$0;
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * The layout becomes visible only when the animation ends, not when it starts.
     */
    public void onAnimationEnd(Animation animation) {
        this.this$0.buttonTravelLayout.setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
