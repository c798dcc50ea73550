/*
 * Builds the launcher screen in code, without a layout file: a centred white column with a status
 * line, a percentage progress bar, and a row holding the speed text and one action button. Once
 * the view is set, it creates the log reporter and the download manager. It then points the
 * manager's ui at itself and calls prepareDownloads and then startDownloads, so downloading begins
 * as soon as the activity is created.
 */
package com.single.mod.download.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rock.paper.scissors.download.ButtonClickListener;
import rock.paper.scissors.download.DownloadLogReporter;
import rock.paper.scissors.download.DownloadUi;
import rock.paper.scissors.download.PrivacyPolicyDialog;
import rock.paper.scissors.download.ResourceDownloadManager;

/**
 * The launcher: shows the download's status, progress and speed with a pause/start button, and
 * hands the work to the ResourceDownloadManager.
 */
public final class MainActivity extends Activity implements DownloadUi {
    public ResourceDownloadManager resourceManager;
    public DownloadLogReporter logReporter;
    public TextView statusText;
    public TextView speedText;
    public TextProgressBar progressBar;
    public LinearLayout progressLayout;
    public Button actionButton;
    public PrivacyPolicyDialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24dp in pixels, used for the padding and also as the progress bar's height.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        statusText = new TextView(this);
        statusText.setTextColor(Color.parseColor("#333333"));
        root.addView(statusText);

        progressBar = new TextProgressBar(this);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding));

        progressLayout = new LinearLayout(this);
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        speedText = new TextView(this);
        speedText.setTextColor(Color.parseColor("#666666"));
        // Zero width with weight 1 lets the speed text fill whatever room the button leaves.
        progressLayout.addView(speedText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        actionButton = new Button(this);
        // The button opens on the pause label because the download is started at the end of
        // onCreate.
        actionButton.setText("暂停");
        actionButton.setOnClickListener(new ButtonClickListener(this, 0));
        progressLayout.addView(actionButton);
        root.addView(progressLayout);
        setContentView(root);

        logReporter = new DownloadLogReporter();
        // The manager is given the application context, not this activity.
        resourceManager = new ResourceDownloadManager(getApplicationContext());
        resourceManager.ui = this;
        resourceManager.prepareDownloads();
        resourceManager.startDownloads();
    }
}
