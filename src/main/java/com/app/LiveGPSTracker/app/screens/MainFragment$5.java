package com.app.LiveGPSTracker.app.screens;

import android.view.View;
import android.view.animation.Animation;

class MainFragment$5 implements Animation.AnimationListener {
    final MainFragment this$0;

    MainFragment$5(MainFragment this$0) {
        this.this$0 = this$0;
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * Runs only after the animation completes: the layout is hidden, the button re-enabled, and
     * start() called.
     */
    public void onAnimationEnd(Animation animation) {
        this.this$0.beginTravelLayout.setVisibility(View.INVISIBLE);
        this.this$0.beginTravelButton.setEnabled(true);
        this.this$0.start();
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
