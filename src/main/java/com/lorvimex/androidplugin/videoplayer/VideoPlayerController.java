/*
 * Plays one raw-resource video inside a VideoView, with a MediaController and a modal loading
 * dialog, and carries the playback position across activity recreation. A caller can launch
 * VideoPlayerActivity through startVideoPlayerIntent. Alternatively, as that activity does, it
 * calls setInitVideoView (or setVideoView), then setVideoName, then playVideo. The position field
 * links resume to the prepared callback: 0 means start playing, and any other value means seek
 * there and stay paused.
 */
package com.lorvimex.androidplugin.videoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerController {

    private MediaController mediaControls;
    private ProgressDialog progressDialog;
    /**
     * Milliseconds to seek to once the video is prepared. Only resume changes it, so it stays 0
     * for a fresh controller.
     */
    private int position = 0;
    /**
     * Guard shared by init and setInitVideoView: whichever runs first does the work, and later
     * calls to either do nothing.
     */
    private boolean hasInit = false;
    /**
     * Raw resource id set by setVideoName. It is 0 if the name matched nothing or setVideoName was
     * never called.
     */
    private int currentUrlId;
    private Activity activity;
    private VideoView myVideoView;


    public VideoPlayerController(Activity activity){
        this.activity = activity;
    }

    public void startVideoPlayerIntent(String filename){
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        // The extra key must match the one VideoPlayerActivity reads in CreateLayout.
        intent.putExtra("videoName",filename);
        activity.startActivity(intent);
    }

    public void init(){
        if (!hasInit) {
            hasInit = true;
            if (mediaControls == null) {
                // create an object of media controller
                mediaControls = new MediaController(activity);
            }
        }
    }

    public void setInitVideoView(VideoView _myVideoView, Activity activity){
        // Because hasInit is shared with init, the view is stored only if neither method ran
        // before. After init, the view has to be supplied through setVideoView instead.
        if (!hasInit) {
            hasInit = true;
            if (mediaControls == null) {
                // create an object of media controller
                mediaControls = new MediaController(activity);
            }
            // assigning VideoView
            myVideoView = _myVideoView;
        }
    }

    public void setVideoView(VideoView _myVideoView){
        myVideoView = _myVideoView;
    }

    /**
     * Plays the app's raw resource of this name.
     */
    public void setVideoName(String videoName){
        // getIdentifier looks the name up among the package's raw resources and returns 0 when
        // none matches.
        currentUrlId = activity.getResources().getIdentifier(videoName, "raw", activity.getPackageName());
    }

    public void setVideoViewAndPlay(Dialog dialog){
        playVideo();
    }


    public void playVideo(){

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Loading Video");
        progressDialog.setMessage("please wait...");
        progressDialog.setCancelable(false);
        // show it
        progressDialog.show();

        try {
            myVideoView.setMediaController(mediaControls);
        } catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
            e.printStackTrace();
        }

        if(myVideoView != null) {
            myVideoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + currentUrlId));
            myVideoView.requestFocus();
            myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // close the progress dialog when buffering is done
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressDialog.dismiss();
                    // position is read only when preparation finishes, so a resume that ran before
                    // this point still takes effect.
                    myVideoView.seekTo(position);
                    if (position == 0) {
                        myVideoView.start();
                    } else {
                        myVideoView.pause();
                    }
                }
            });
        }else{
            // Nothing will be prepared, so the dialog must not stay up.
            progressDialog.dismiss();
            System.out.println("[VideoPlayerController]: myVideoView is null why play??????????????");
        }
    }

    public void pause(Bundle _savedInstanceState){
        if(myVideoView != null) {
            // Stores the position in milliseconds. With a null view nothing is written, and resume
            // later reads 0.
            _savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
            myVideoView.pause();
        } else {
            System.out.println("[VideoPlayerController]: myVideoView is null");
        }
    }

    public void resume(Bundle _savedInstanceState){
        if(myVideoView != null) {
            // getInt returns 0 when "Position" is absent, and that 0 also makes onPrepared start
            // playback rather than pause.
            position = _savedInstanceState.getInt("Position");
            myVideoView.seekTo(position);
        } else{
            System.out.println("[VideoPlayerController]: myVideoView is null");
        }
    }

}
