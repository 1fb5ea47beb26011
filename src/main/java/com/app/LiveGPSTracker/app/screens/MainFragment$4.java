package com.app.LiveGPSTracker.app.screens;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

class MainFragment$4 implements DialogInterface.OnClickListener {
    final MainFragment this$0;

    MainFragment$4(MainFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Item 0 copies the coordinates text to the clipboard and returns; any other item opens a
     * share chooser with the coordinates, app version and links.
     */
    public void onClick(DialogInterface dialog, int item) {
        Intent sharingIntent;
        if (item == 0) {
            ((ClipboardManager) this.this$0.getActivity().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(this.this$0.getString(R.string.my_location), this.this$0.coordsText.getText().toString()));
            CustomTools.ShowToast(this.this$0.getContext(), this.this$0.getString(R.string.copy_clipboard_complete));
            return;
        }
        sharingIntent = new Intent("android.intent.action.SEND");
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra("android.intent.extra.SUBJECT", this.this$0.getString(R.string.my_location));
        // Stays empty if the package lookup fails, so the share text can still be built.
        String version = "";
        try {
            version = this.this$0.getContext().getPackageManager().getPackageInfo(this.this$0.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.this$0.settings.getString("m_platform", "");
        sharingIntent.putExtra("android.intent.extra.TEXT", this.this$0.getString(R.string.my_location) + ": " + this.this$0.coordsText.getText().toString() + "\n\n" + this.this$0.getString(R.string.share_body_p2, new Object[]{version}) + "\nhttps://play.google.com/store/apps/details?id=com.app.LiveGPSTracker&hl=ru&gl=US\n\n" + this.this$0.getString(R.string.service_site_http));
        sharingIntent.putExtra("android.intent.extra.EMAIL", new String[]{""});
        // Request code 1111 identifies this chooser's result when it comes back.
        this.this$0.startActivityForResult(Intent.createChooser(sharingIntent, this.this$0.getString(R.string.share_content_description)), 1111);
    }
}
