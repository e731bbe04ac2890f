/*
 * Builds a full-screen video player entirely in code: a black vertical LinearLayout holds a title
 * label, a close button and a VideoView sized by the current orientation. onCreate builds the
 * layout and hands the VideoView to a VideoPlayerController. The controller resolves the raw
 * resource named by the "videoName" intent extra and starts playback. The playback position
 * survives recreation: onSaveInstanceState has the controller store it in the Bundle, and
 * onRestoreInstanceState has it seek back.
 */
package com.lorvimex.androidplugin.videoplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvimex.androidplugin.utils.Utils;

public class VideoPlayerActivity extends Activity {

    private Utils utils;
    private LinearLayout linLayout;
    private VideoPlayerController videoPlayerController;
    private VideoView videoView;
    private LinearLayout.LayoutParams videoViewLp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is not read here. Restoring the position is left to
        // onRestoreInstanceState, which the framework calls after onStart.
        CreateLayout();
    }

    private void CreateLayout(){

        linLayout = new LinearLayout(this);
        linLayout.setBackgroundColor(Color.BLACK);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams linLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(linLayout, linLayoutParam);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        TextView tvTitle = new TextView(this);
        tvTitle.setText("TestProgramaticLayout");
        tvTitle.setLayoutParams(lp);
        linLayout.addView(tvTitle);

        LinearLayout.LayoutParams btnTag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,

                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnTag.gravity = Gravity.END;
        btnTag.setMargins(0, 0, 0,0);

        Button btn = new Button(this);
        // setMinHeight and setMinimumWidth take pixels, while setTextSize(15) below is in scaled
        // pixels.
        btn.setMinHeight(48);
        btn.setMinimumWidth(64);
        btn.setPadding(0,0,0,0);
        btn.setText("CloseMe");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(15);
        linLayout.addView(btn,btnTag);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println(" dissmiss now!!!!!!!!!!!!!!!! ");
                VideoPlayerActivity.this.finish();

            }
        });

        videoViewLp = null;
        // In portrait the video fills the remaining height at its natural width. The landscape
        // branch below swaps this to full width at natural height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            videoViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            videoViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final android.graphics.Rect dialogBounds = new android.graphics.Rect();
        // The visible display frame is the window area not covered by system bars. The minimum
        // sizes below take 90% of it; for example, a 1080x1920 frame gives a minimum of 972x1728
        // px.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(dialogBounds);
        videoViewLp.setMargins(0,0,0,0);
        videoViewLp.gravity = Gravity.CENTER;

        videoView = new VideoView(this);
        videoView.setPadding(0,0,0,0);
        videoView.setMinimumWidth((int)( dialogBounds.width() * .9f));
        videoView.setMinimumHeight((int)(dialogBounds.height() * .9f));
        linLayout.addView(videoView, videoViewLp);

        // A new controller is made for each activity instance, so after recreation its position
        // starts at 0 until onRestoreInstanceState supplies the saved one.
        videoPlayerController = new VideoPlayerController(this);
        // This must come before playVideo, because playVideo only prepares a video when a view has
        // been set.
        videoPlayerController.setInitVideoView(videoView, this);
        videoPlayerController.setVideoName(getIntent().getStringExtra("videoName"));
        videoPlayerController.playVideo();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The controller writes the current position under "Position" and pauses. The framework
        // hands the same Bundle back to onRestoreInstanceState after recreation.
        videoPlayerController.pause(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads "Position" back and seeks to it. If the video is still being prepared, onPrepared
        // later seeks to the same value and pauses instead of starting.
        videoPlayerController.resume(savedInstanceState);
    }

}
