/*
 * Shows one of three onboarding screens chosen by an integer "flag" extra: a welcome text with
 * highlighted app name and bullets, a privacy policy page with an agreement checkbox, or an
 * external GPS notice with a link to instructions. The static startForResult helpers put the flag
 * into the launching Intent, and onCreate reads it back before building any view content. The
 * policy screen stores the checkbox state in default shared preferences under "privacy_policy" and
 * reads it again on the next visit. The agree button and back key close the screen, except that
 * the policy screen warns before closing while unchecked and the back key first walks back through
 * the WebView history.
 */
package com.app.lgt.permissions;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.settings.Activity_Instructions;

public class FirstRunActivity extends AppCompatActivity {
    private TextView descripton;
    private TextView header;
    /**
     * Gap in pixels between each bullet mark and its text, passed to every BulletSpan built below.
     */
    private int gapWidthPx = 40;
    private Button agreeButton;
    private Button manualButton;
    private WebView webView;
    private ProgressBar progressBar;
    private CheckBox policyCheck;

    private SharedPreferences settings;

    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_SETTINGS_SCREEN = 2;
    public static final int FLAG_POLICY = 3;

    /**
     * Defaults to the welcome screen, but any launch with extras overwrites it from the "flag"
     * key.
     */
    private int flag = FLAG_FIRST_SCREEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.first_run_activity_layout);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        descripton = (TextView)findViewById(R.id.description);
        header = (TextView)findViewById(R.id.header);
        agreeButton = (Button)findViewById(R.id.agree_button);
        manualButton = (Button)findViewById(R.id.manual_button);
        webView = (WebView)findViewById(com.lgt.updater.R.id.webview);
        policyCheck = (CheckBox)findViewById(R.id.check_policy);
        progressBar = (ProgressBar)findViewById(com.lgt.updater.R.id.progress);


        if(getIntent() != null && getIntent().getExtras() != null){
            // Bundle.getInt returns 0 when the key is absent, and 0 matches none of the three
            // constants, so such a launch falls through to the GPS notice branch.
            flag = getIntent().getExtras().getInt("flag");
        }

        agreeButton.setOnClickListener(v -> {
            if (flag == FLAG_FIRST_SCREEN) {
                finish();
            } else if (flag == FLAG_POLICY) {

                // Saves the current choice before any dialog shows, so even an unchecked state is
                // stored when the user then cancels.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

                if (!policyCheck.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FirstRunActivity.this);
                    builder.setTitle(R.string.warning_title);
                    builder.setMessage(R.string.policy_dialog_message);
                    // Agreeing in this dialog closes the screen while the stored value stays
                    // false, so the policy box loads unchecked on the next visit.
                    builder.setPositiveButton(getString(R.string.agree_button), (dialog, which) -> finish());
                    // Cancel only dismisses the dialog and leaves the policy screen open for the
                    // user to tick the box.
                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    });
                    builder.show();

                } else {
                    finish();
                }

            } else {
                // Covers FLAG_SETTINGS_SCREEN and any other value, such as the 0 from a missing
                // key.
                finish();
            }
        });

        if (flag == FLAG_FIRST_SCREEN) {

            SpannableStringBuilder descriptionText =
                    new SpannableStringBuilder(getString(R.string.first_run_message));

            SpannableString firstBul = new SpannableString(getString(R.string.first_run_bul1));
            SpannableString secondBul = new SpannableString(getString(R.string.first_run_bul2));
            SpannableString thirdBul = new SpannableString(getString(R.string.first_run_bul3));

            String appName = getString(com.lib.logger.R.string.app_name);

            // Highlight every occurrence of the app name in the message
            String mainText = descriptionText.toString();
            int ind = 0;
            // Each search starts just past the previous match, so matches never overlap and the
            // loop ends. For example, a name of length 3 found at 0 and 10 gets spans [0,3) and
            // [10,13), after which ind is 13.
            while(mainText.indexOf(appName, ind) != -1){
                int in = mainText.indexOf(appName, ind);
                descriptionText.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                        in, in + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ind = in + appName.length();

            }

            // Position of the last blank-line break in the message; the attention icon below
            // replaces the two characters that follow it.
            int i = mainText.lastIndexOf("\n\n");

            // ImageSpan draws the drawable in place of the characters from i + 2 to i + 4, so the
            // message text is expected to hold two placeholder characters there.
            descriptionText.setSpan(
                    new ImageSpan(this, R.drawable.ic_attention),
                    i + 2, i + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The BulletSpan constructor that takes a bullet radius exists only from API 28, so
            // older devices use the two-argument form with the default radius.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                firstBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent),
                                10),
                        0,
                        firstBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                secondBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent),
                                10),
                        0,
                        secondBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                thirdBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent),
                                10),
                        0,
                        thirdBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            } else {

                firstBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent)),
                        0,
                        firstBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                secondBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent)),
                        0,
                        secondBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                thirdBul.setSpan(new BulletSpan(gapWidthPx,
                                getResources().getColor(R.color.colorAccent)),
                        0,
                        thirdBul.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            }

            // Separates the message from the bullets; the three bullet strings are then appended
            // directly with no separator added between them.
            descriptionText.append("\n\n");

            descriptionText.append(firstBul);
            descriptionText.append(secondBul);
            descriptionText.append(thirdBul);

            descripton.setText(descriptionText);
            // Needed for any clickable spans in the resource strings to react to taps.
            descripton.setMovementMethod(LinkMovementMethod.getInstance());

        } else if (flag == FLAG_POLICY) {

            header.setText(R.string.policy_title);
            // setTextSize with one argument reads the value as scaled pixels (sp).
            header.setTextSize(16);
            webView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(getResources().getColor(R.color.colorScreenSubCard));
            progressBar.setVisibility(View.VISIBLE);

            // Only a "ru" locale gets the Russian asset; every other locale gets the English one.
            if(Commons.getCurrentLocale(this).equalsIgnoreCase("ru")){
                webView.loadUrl("file:///android_asset/ru_policy.html");
            } else {
                webView.loadUrl("file:///android_asset/en_policy.html");
            }
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    // Open web links in an external browser
                    if(uri.getScheme().contains("http")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }

                // Hides the spinner shown above once the policy page (or any later page) has
                // finished loading.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                }
            });
            descripton.setVisibility(View.GONE);
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            // Once consent is stored as true the box can no longer be unticked here, so it cannot
            // be withdrawn from this screen.
            if(policyCheck.isChecked()){
                policyCheck.setClickable(false);
            }
            policyCheck.setVisibility(View.VISIBLE);
            // The agree button is relabelled here, but its click still goes through the
            // FLAG_POLICY path set up above.
            agreeButton.setText(R.string.ready_button);
        }
        else {
            manualButton.setVisibility(View.VISIBLE);
            // Opens the instruction page that matches the device: API 26 and up gets one asset
            // file, older devices get the other.
            manualButton.setOnClickListener(v -> {
                Intent intent = new Intent(FirstRunActivity.this, Activity_Instructions.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
                } else {
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
                }
                startActivity(intent);
            });
            header.setText(R.string.external_gps_alert_title);
            String title;
            // The same API 26 threshold picks the settings title inserted into the message,
            // keeping it in line with the instructions the manual button opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                title = getString(R.string.pref_a8_info_title);
            } else {
                title = getString(R.string.pref_a7_info_title);
            }
            descripton.setText(getString(R.string.first_run_dialog_message1, title));
        }
    }

    @Override
    public void onBackPressed() {

        // Back steps through pages opened inside the policy WebView first, and closes the screen
        // only when the WebView is hidden or has no history.
        if(webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts the screen after a 100 ms delay with a fade-in and fade-out, and returns the result
     * to the activity's onActivityResult with requestCode. new Handler() binds to the calling
     * thread's Looper, so the call must come from a thread that has one, such as the main thread.
     */
    public static void startForResult(Activity activity, int flag, int requestCode){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent starwindow = new Intent(activity, FirstRunActivity.class);
                starwindow.putExtra("flag", flag);
                Bundle bundle = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                activity.startActivityForResult(starwindow, requestCode, bundle);
            }
        }, 100);

    }

    /**
     * Same delayed, faded launch as the Activity overload, but it starts through the fragment so
     * the result reaches the fragment's onActivityResult. The fragment must still be attached when
     * the delayed task runs, because its context is read only at that point.
     */
    public static void startForResult(Fragment fragment, int flag, int requestCode){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent starwindow = new Intent(fragment.getContext(), FirstRunActivity.class);
                starwindow.putExtra("flag", flag);
                Bundle bundle = ActivityOptions.makeCustomAnimation(fragment.getContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                fragment.startActivityForResult(starwindow, requestCode, bundle);
            }
        }, 100);

    }
}
