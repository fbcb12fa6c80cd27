/*
 * Captures microphone audio and plays it straight back out on a background thread, and can save
 * the samples and turn them into a WAV file when the session ends. The constructor stores the
 * source, stream, input device, output device, gain and record flag. run() then sets up
 * speakerphone and Bluetooth SCO routing and builds a 44100 Hz mono 16-bit AudioRecord and
 * AudioTrack, each pinned to a device found by the lookup helpers. It attaches effects and loops
 * read-then-write until close() sets the shared stopped flag. Its finally block builds the WAV
 * through PCMToWAV, writeToOutput and copy, then releases the recorder, track and effects.
 */
package com.tortavel.netbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Thread so the blocking read/write loop has its own thread; every audio object is created and
 * released within one run() call, so one instance serves one session.
 */
class AudioLive extends Thread {
    private static final String TAG = "fak";
    private static final int TRANSFER_BUFFER_SIZE = 10 * 1024;
    Context context = null;
    /**
     * Source and stream type are static, so each new instance overwrites the values a running
     * instance was built with; run() reads them from the class, not the instance.
     */
    static int mic = 0;
    static int mode = 0;
    /**
     * Shared by all instances and volatile so the loop in run() sees close() from another thread;
     * the constructor sets it back to false, so building a new instance also clears a pending
     * stop.
     */
    public static volatile boolean stopped;
    /**
     * Created in run() and set back to null at its end, so setBoost() only has an effect while a
     * session is playing.
     */
    LoudnessEnhancer enhancer;
    /**
     * Input device choice: 0 or 1 built-in mic, 2 wired headset, 3 Bluetooth SCO; any other value
     * gives no preferred device.
     */
    int type = 0;
    /**
     * Passed to LoudnessEnhancer.setTargetGain, which takes millibels, so 1000 means +10 dB.
     */
    int boost = 0;
    /**
     * Output device choice: 0 wired headset, 1 Bluetooth SCO; other values give no preference.
     */
    int speaker = 0;
    /**
     * 1 saves the session to a raw PCM file and wraps it as WAV afterwards; any other value plays
     * live only, with 256-sample reads.
     */
    int record = 0;

    //Constructor
    AudioLive(Context context, int mic, int mode, int type, int boost, int speaker, int record) {
        super();
        this.context = context;
        AudioLive.mic = mic;
        AudioLive.mode = mode;
        this.type = type;
        this.boost = boost;
        this.speaker = speaker;
        this.record = record;
        stopped = false;
    }

    /**
     * Returns the first wired headset input device, or null when none is attached. The other
     * lookups follow the same pattern with other types.
     */
    private AudioDeviceInfo getWiredHeadPhoneMic(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo adi : adis) {
            if (adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return adi;
            }
        }
        return null;
    }

    private AudioDeviceInfo getPhonesMic(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo adi : adis) {
            if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                return adi;
            }
            Log.d("TAG", "getPhonesMic: " + adi.getType());
        }
        return null;
    }

    private AudioDeviceInfo getBluetoothMic(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo adi : adis) {
            if (adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return adi;
            }
            Log.d("TAG", "getPhonesMic: " + adi.getType());
        }
        return null;
    }

    /**
     * Searches outputs, not inputs, so a match here is an output device even though the type is
     * the same as in the wired mic lookup.
     */
    private AudioDeviceInfo getHeadSetSpeaker(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo adi : adis) {
            if (adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return adi;
            }
            Log.d("TAG", "getPhonesSpeaker: " + adi.getType());
        }
        return null;
    }

    /**
     * Used for speaker 1; a null result clears the track's device preference in run().
     */
    private AudioDeviceInfo getBluetoothSpeaker(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo adi : adis) {
            if (adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return adi;
            }
            Log.d("TAG", "getPhonesSpeaker: " + adi.getType());
        }
        return null;
    }


    @Override
    public void run() {
        // Set on the session thread before any audio work so the blocking reads and writes keep
        // pace with the 44100 Hz stream.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Samples per read in the live-only loop: 256 samples at 44100 Hz is about 5.8 ms of audio
        // per pass.
        int DEFAULT_BUFFER_SIZE = 256;

        AudioRecord recorder = null;
        AudioTrack track = null;
        NoiseSuppressor ns = null;
        AcousticEchoCanceler aec = null;
        FileOutputStream fos = null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        try {
            audioManager.setMode(AudioManager.MODE_CURRENT);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setBluetoothScoOn(true);

            // Registered before startBluetoothSco() so it can see the state change; it unregisters
            // itself once SCO reports connected and until then only logs each state.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int sco = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Log.d("1", "Audio SCO state: " + sco);
                    if (AudioManager.SCO_AUDIO_STATE_CONNECTED == sco) {
                        context.unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            audioManager.startBluetoothSco();

            int audioSource = AudioLive.mic;
            int sampleRateInHz = 44100;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            // getMinBufferSize returns bytes, and ten times it becomes the byte size of both
            // recorder and track, e.g. a 3584-byte minimum gives 35840.
            final int min = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            final int bufferSize = min * 10;
            recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);
            // AudioLive.mode is used as the stream type of the playback track.
            track = new AudioTrack(AudioLive.mode, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            // setPreferredDevice needs API 23 (M); on older devices the system chooses the input
            // and output.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Log.d("TAG", "run: " + type);
                AudioDeviceInfo d = null;
                switch (type) {
                    case 0:
                        d = getPhonesMic(context);
                        break;
                    case 1:
                        d = getPhonesMic(context);
                        break;
                    case 2: // headset
                        d = getWiredHeadPhoneMic(context);
                        break;
                    case 3:
                        d = getBluetoothMic(context);

                        break;
                    default:
                        break;
                }
                // A null device, from the default case or a lookup that found nothing, clears any
                // preference and leaves routing to the system; the output side below follows the
                // same rule.
                recorder.setPreferredDevice(d);
            }
            recorder.startRecording();


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                AudioDeviceInfo d = null;
                switch (speaker) {
                    case 0:
                        d = getHeadSetSpeaker(context);
                        break;
                    case 1:
                        d = getBluetoothSpeaker(context);
                        break;
                    default:
                        break;
                }
                track.setPreferredDevice(d);
            }


            track.play();

            // create() returns null where the effect is not available, so each effect is enabled
            // only when it exists; both attach to the track's session id.
            ns = NoiseSuppressor.create(track.getAudioSessionId());
            if (ns != null)
                ns.setEnabled(true);

            aec = AcousticEchoCanceler.create(track.getAudioSessionId());
            if (aec != null)
                aec.setEnabled(true);


            // Kept in the field so setBoost() can retune it while the loop runs; a rejected gain
            // is only printed and playback goes on.
            enhancer = new LoudnessEnhancer(track.getAudioSessionId());
            enhancer.setEnabled(true);
            try {
                Log.d(TAG, "run: " + boost);
                enhancer.setTargetGain(boost);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failure to open the PCM file is printed and leaves fos null.
            try {
                if (this.record == 1)
                    fos = new FileOutputStream("/sdcard/voice8K16bitmono.pcm");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            if (this.record == 1) { // with record
                // Each read asks for recordBuffer.length samples and returns how many arrived;
                // only that count is played and saved.
                short[] recordBuffer = new short[bufferSize];

                // The loop ends only when close() sets stopped or a read or write throws, which
                // jumps to the catch and then the finally block.
                while (!stopped) {
                    final int samplesRead = recorder.read(recordBuffer, 0, recordBuffer.length);
                    track.write(recordBuffer, 0, samplesRead);
                    // Only the samples read are written, two bytes each. Without the file the
                    // session goes on live.
                    if (fos != null)
                        fos.write(short2byte(recordBuffer), 0, samplesRead * 2);
                }
            } else { // without record
                short[] buffer = new short[DEFAULT_BUFFER_SIZE];
                while (!stopped) {
                    final int samplesRead = recorder.read(buffer, 0, buffer.length);
                    track.write(buffer, 0, samplesRead);
                }
            }
        } catch (Throwable x) {
            // Any error, including from effects or file writes, ends the session here; cleanup and
            // WAV conversion still run in finally.
            Log.w("Audio", "Error reading voice audio", x);
        } finally {
            // The PCM stream is closed first so its full length is on disk before PCMToWAV
            // measures it.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs whenever record is 1, even after an error; the WAV goes under the Music folder,
            // named by the current time in year_month_day_hour_minute_second form, with 1 channel,
            // 44100 Hz and 16 bits matching the recorder settings.
            if (this.record == 1) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                final Date currentDate = new Date();
                File pcm = new File("/sdcard/voice8K16bitmono.pcm");
                File wav = new File("/sdcard/Music/" + sdf.format(currentDate) + ".wav");
                try {
                    PCMToWAV(pcm, wav, 1, 44100, 16);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (recorder != null) {
                // stop() throws on a recorder that failed to initialise; release() does not.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    recorder.stop();
                recorder.release();
            }

            if (track != null) {
                track.stop();
                track.release();
            }


            if (ns != null)
                ns.release();
            if (aec != null)
                aec.release();

            // Cleared so later setBoost() calls skip the released effect.
            if (enhancer != null) {
                enhancer.release();
                enhancer = null;
            }
        }
    }


    /**
     * Writes a 44-byte RIFF/WAVE header for PCM data, then appends the raw file unchanged; a
     * missing input file throws FileNotFoundException from the copy step.
     */
    public static void PCMToWAV(File inFile, File outFile, int numChannels, int sampleRate, int bitDepth) throws IOException {

        // For run()'s values: byteRate = 44100 × 1 × 16 / 8 = 88200 bytes per second, and
        // blockAlign = 1 × 16 / 8 = 2 bytes per frame.
        int byteRate = sampleRate * numChannels * bitDepth / 8;
        int blockAlign = (numChannels * bitDepth) / 8;

        int inFileSize = (int) inFile.length();

        // RIFF chunk size counts everything after its first 8 bytes: 36 header bytes plus the
        // data, so a 1000-byte PCM file gives 1036.
        int totalAudioLen = inFileSize + 36;
        try (OutputStream os = new FileOutputStream(outFile);) {
            writeToOutput(os, "RIFF"); // chunk id
            writeToOutput(os, totalAudioLen);   // chunk size
            writeToOutput(os, "WAVE");   // format
            writeToOutput(os, "fmt ");   // subchunk 1 id
            writeToOutput(os, 16);   // subchunk 1 size 16 for PCM
            writeToOutput(os, (short) 1);   // audio format (1 = PCM)
            writeToOutput(os, (short) numChannels);  // number of channels
            writeToOutput(os, sampleRate);  // sample rate
            writeToOutput(os, byteRate); // byte rate
            writeToOutput(os, (short) blockAlign);    // block align
            writeToOutput(os, (short) bitDepth);  // bits per sample
            writeToOutput(os, "data"); // sub-chunk 2 id
            writeToOutput(os, inFileSize);    // subchunk 2 size
            try (InputStream is = new FileInputStream(inFile)) {
                copy(is, os);
            }

        }
    }

    /**
     * Writes one byte per char, keeping only the low 8 bits, which suits the four-letter ASCII
     * tags of the header.
     */
    public static void writeToOutput(OutputStream output, String data) throws IOException {
        for (int i = 0; i < data.length(); i++) {
            output.write(data.charAt(i));
        }
    }

    /**
     * Little-endian: OutputStream.write(int) keeps the low 8 bits, so shifts of 0, 8, 16 and 24
     * emit bytes low to high; 16 becomes 10 00 00 00 in hex.
     */
    public static void writeToOutput(OutputStream output, int data) throws IOException {
        output.write(data >> 0);
        output.write(data >> 8);
        output.write(data >> 16);
        output.write(data >> 24);
    }

    /**
     * Two bytes, low first; (short) 1 becomes 01 00.
     */
    public static void writeToOutput(OutputStream output, short data) throws IOException {
        output.write(data >> 0);
        output.write(data >> 8);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copy(input, output, TRANSFER_BUFFER_SIZE);
    }

    /**
     * Copies until read() returns -1 and returns the total bytes copied.
     */
    public static long copy(InputStream input, OutputStream output, int buffersize) throws IOException {
        byte[] buffer = new byte[buffersize];
        int n;
        long count = 0;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Converts the whole array, not just the samples read, low byte first, and zeroes each source
     * short as it goes; sample 0x1234 gives bytes 0x34, 0x12.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    private void unbindSystemEqualizer(int audioSessionId) {
        Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Only sets the shared flag; the loop stops after its current read and write, and release
     * happens on the session thread.
     */
    public void close() {
        stopped = true;
    }

    /**
     * Errors from the effect, such as an unsupported gain, are ignored; when no session is
     * running, enhancer is null and nothing happens.
     */
    public void setBoost(int boost) {
        try {
            if (enhancer != null)
                enhancer.setTargetGain(boost);
        } catch (Exception e) {
        }
    }

}
