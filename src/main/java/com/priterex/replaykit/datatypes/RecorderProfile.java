/*
 * Works out the frame size, bit rate and frame rate for a screen recording from a requested
 * quality. getRecorderProfile first creates the MPEG-4 encoder to log its supported size ranges.
 * It then asks getCamCorderProfile for the best camcorder profile at or below the request, fits
 * that profile's frame to the screen and orientation, and scales its bit rate through
 * getPreferredBitRate using the static bitRateMapping table. When no camcorder profile is found,
 * fixed defaults are used instead.
 */
package com.priterex.replaykit.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.internal.VideoQualityType;
import com.priterex.replaykit.utils.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {
    public static final int[] allProfiles = {
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
    };

    /**
     * Output frame width in pixels, already swapped to match the current orientation; height
     * follows the same rule.
     */
    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    /**
     * Camcorder quality constant the settings came from, or -1 when the fixed defaults were used.
     */
    public int profileQuality;

    //This will store min and max video bit rate setting corresponding to camcorder profiles quality setting
    private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();

    /**
     * Runs once at class load, so the table is filled before any getPreferredBitRate call reads
     * it.
     */
    static
    {
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<>(400000, 1000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_HIGH, new Range<>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<>(1500000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<>(1200000, 1500000));
    }

    public static RecorderProfile getRecorderProfile(Context mContext, VideoQualityType mVideoQuality, float mBitRateFactor) {
        RecorderProfile mVideoRecorderProfile = new RecorderProfile();
        try {
            // Creating the encoder can throw IOException; the catch only prints it, so a failed
            // probe does not stop the profile from being built.
            MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            mediaCodec.getCodecInfo().getSupportedTypes();

            MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodec.getCodecInfo()
                    .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG4)
                    .getVideoCapabilities();
            Range<Integer> Widths = videoCapabilities.getSupportedWidths();
            Range<Integer> Heights = videoCapabilities.getSupportedHeights();
            Log.d("Recording profile", "Width [" + Widths.getLower() + " , " + Widths.getUpper() + "]");
            Log.d("Recording profile", "Height [" + Heights.getLower() + " , " + Heights.getUpper() + "]");
            // The probe is done; the encoder goes back to the system.
            mediaCodec.release();

        } catch (IOException e) {
            e.printStackTrace();
        }
        CamcorderProfile camCorderProfile = getCamCorderProfile(mVideoQuality);

        Log.d("Recorder Profile", "Preferred Type : " + mVideoQuality);
        Log.d("Recorder Profile", "Camcorder profile : " + (camCorderProfile != null ? camCorderProfile.quality : -1));

        RecorderProfile mRecorderProfile = new RecorderProfile();
        Point screenSize = Helper.getRawScreenSize(mContext);
        boolean isLandscape = Helper.isLandscape(mContext);

        if (camCorderProfile != null) {

            int videoFrameWidth, videoFrameHeight;

            // Screen-size mode keeps the raw screen dimensions but still takes bit rate and frame
            // rate from the profile found, which the 1080P fallback chain picks.
            if (mVideoQuality == VideoQualityType.QUALITY_MATCH_SCREEN_SIZE) {
                //use the screen size instead
                mRecorderProfile.width = screenSize.x;
                mRecorderProfile.height = screenSize.y;
            } else {
                Log.d("RecorderProfile", "Bit rate : " + camCorderProfile.audioBitRate + " Sample Rate : " + camCorderProfile.audioSampleRate +
                        " Channels : " + camCorderProfile.audioChannels);

                // Camcorder frames are given in landscape, so in portrait width and height are
                // swapped; a 1920x1080 profile becomes 1080x1920.
                videoFrameWidth = isLandscape ? camCorderProfile.videoFrameWidth : camCorderProfile.videoFrameHeight;
                videoFrameHeight = isLandscape ? camCorderProfile.videoFrameHeight : camCorderProfile.videoFrameWidth;
                int screenHeight = screenSize.y;
                int screenWidth = screenSize.x;

                // The screen size is used only when the frame covers it on both axes. In portrait,
                // a 720x1280 screen fits inside 1080x1920, so 720x1280 is used; on a 1080x2340
                // screen the height 1920 falls short, so 1080x1920 is kept.
                if (videoFrameWidth >= screenSize.x && videoFrameHeight >= screenSize.y) {
                    mRecorderProfile.width = screenSize.x;
                    mRecorderProfile.height = screenSize.y;
                    Log.d("RecorderProfile", "Setting the screen size : " + screenSize.x + "   " + screenSize.y);
                } else {
                    mRecorderProfile.width = videoFrameWidth;
                    mRecorderProfile.height = videoFrameHeight;
                }
            }

            mRecorderProfile.videoBitRate = getPreferredBitRate(camCorderProfile.quality, camCorderProfile.videoBitRate, mBitRateFactor);
            mRecorderProfile.videoFrameRate = camCorderProfile.videoFrameRate;
            mRecorderProfile.profileQuality = camCorderProfile.quality;
        } else {
            // Without any profile: screen size, 4,000,000 bit/s at 30 fps, and quality marked -1.
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            //pick default values and move on
            mRecorderProfile.width = screenSize.x;
            mRecorderProfile.height = screenSize.y;
            mRecorderProfile.videoBitRate = 4000000;
            mRecorderProfile.videoFrameRate = 30;
            mRecorderProfile.profileQuality = -1;
        }

        return mRecorderProfile;
    }

    private static CamcorderProfile getCamCorderProfile(VideoQualityType videoQualityType) {
        CamcorderProfile mCamCorderProfile;

        try {
            // Cases have no break, so each request steps down 1080P, 720P, 480P until one is
            // found; a value matching none of these cases goes straight to QUALITY_LOW.
            switch (videoQualityType) {
                case QUALITY_MATCH_SCREEN_SIZE:
                case QUALITY_1080P:
                    mCamCorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    if (mCamCorderProfile != null) {
                        return mCamCorderProfile;
                    }
                case QUALITY_720P:
                    mCamCorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    if (mCamCorderProfile != null) {
                        return mCamCorderProfile;
                    }
                case QUALITY_480P:
                    mCamCorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                    if (mCamCorderProfile != null) {
                        return mCamCorderProfile;
                    }
            }
            return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        } catch (Exception mException) {
            Log.e("Recorder Profile", mException.getMessage());
            return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }

    }

    /**
     * Picks a rate inside the quality's range by the factor, never above the profile's own rate.
     */
    private static int getPreferredBitRate(int mCamcorderProfileQuality, int mPreferredBitRate, float mBitRateFactor) {
        // A negative factor turns scaling off and keeps the profile's rate.
        if (mBitRateFactor < 0)
            return mPreferredBitRate;

        Range<Integer> mBitRateRange = bitRateMapping.get(mCamcorderProfileQuality);

        // Qualities with no entry in the table also keep the profile's rate.
        if (mBitRateRange == null)
            return mPreferredBitRate;

        // For 720P (1,500,000 to 4,000,000) and a factor of 0.5: 1,500,000 + 2,500,000 x 0.5 =
        // 2,750,000, then the smaller of that and the profile's rate. A factor above 1 overshoots
        // the upper bound before this cap is applied.
        int preferedBitRate = Math.min((int) (mBitRateRange.getLower() +
                ((mBitRateRange.getUpper() - mBitRateRange.getLower()) * mBitRateFactor)),
                                        mPreferredBitRate);

        return preferedBitRate;
    }

    @Override
    public String toString() {
        return "Width : "+width +" Height : "+height +" Bitrate : "+ videoBitRate +" FrameRate : "+this.videoFrameRate;
    }
}
