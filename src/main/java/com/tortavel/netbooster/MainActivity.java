package com.tortavel.netbooster;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.startapp.sdk.adsbase.StartAppAd;

/**
 * The main screen. It holds the settings that the sheets change, and the live session, which
 * plays the chosen mic through the chosen speaker with the boost.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, BillingProcessor.IBillingHandler {
    static int mic = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    /**
     * The AudioTrack stream type. It is not MODE_NORMAL (0), so ChooseMic offers the camera mic.
     */
    static int mode = AudioManager.STREAM_MUSIC;
    static int type = 0;
    static int speaker = 0;
    static int record = 0;
    /** LoudnessEnhancer target gain in millibels. */
    static int boost = 0;
    /** The running session, or null. */
    static AudioLive audioLive;
    BillingProcessor bp;
    StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bp = new BillingProcessor(this, null, this);
        startAppAd = new StartAppAd(this);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        if (SharedHelper.getInt(this, "started") == 0) {
            SharedHelper.putInt(this, "started", 1);
            startActivity(new Intent(this, GetStartedActivity.class));
        }
        for (int id : new int[]{R.id.live, R.id.mic, R.id.speaker, R.id.record, R.id.buy}) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.boost)).setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live:
                if (((ToggleButton) v).isChecked()) {
                    start(this);
                } else {
                    stop();
                }
                break;
            case R.id.mic:
                new ChooseMic(v).show(getFragmentManager(), "mic");
                break;
            case R.id.speaker:
                new ChooseSpeaker(v).show(getFragmentManager(), "speaker");
                break;
            case R.id.record:
                new ChooseRecord(v, startAppAd).show(getFragmentManager(), "record");
                break;
            case R.id.buy:
                new BuyDialog(this, bp).show(getFragmentManager(), "buy");
                break;
        }
    }

    private static void start(Context context) {
        audioLive = new AudioLive(context, mic, mode, type, boost, speaker, record);
        audioLive.start();
    }

    /**
     * Waits for the loop to end: the stop flag is shared, and the next constructor clears it.
     */
    private static void stop() {
        audioLive.close();
        try {
            audioLive.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioLive = null;
    }

    /**
     * Applies the current settings to a running session by starting it anew. Without one it
     * does nothing.
     */
    public static void setMic(Activity activity) {
        if (audioLive != null) {
            stop();
            start(activity);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boost = progress;
        if (audioLive != null) {
            audioLive.setBoost(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProductPurchased(String productId) {
        if ("one_month".equals(productId)) {
            SharedHelper.putInt(this, "ads_remove", 1);
        }
    }
}
