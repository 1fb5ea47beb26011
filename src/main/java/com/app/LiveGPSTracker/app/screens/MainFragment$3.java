package com.app.LiveGPSTracker.app.screens;

import android.content.DialogInterface;

/**
 * Takes no action; the dialog closes without changing anything.
 */
class MainFragment$3 implements DialogInterface.OnClickListener {
    final MainFragment this$0;

    MainFragment$3(MainFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
