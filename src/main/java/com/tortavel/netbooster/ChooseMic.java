/*
 * Bottom sheet for picking the input. Each button writes an audio source and a device type into
 * MainActivity's static fields, updates the label passed in, calls MainActivity.setMic and closes.
 * Type values 0 to 3 are the codes AudioLive's run() switches on to pick a preferred input device,
 * while the source is what it gives its AudioRecord.
 */
package com.tortavel.netbooster;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ChooseMic extends BottomSheetDialogFragment {
    public View root;
    TextView textView;


    /**
     * The view must be a TextView, or this cast throws ClassCastException.
     */
    public ChooseMic(View textView) {
        this.textView = (TextView) textView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.bottomsheet, container, false);
         // The ad banner is hidden when the stored "ads_remove" value is 1.
         if(SharedHelper.getInt(getContext(),"ads_remove")==1){
             root.findViewById(R.id.startAppBanner).setVisibility(View.GONE);
         }
         root.findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                textView.setText("Phone Mic.");
                // VOICE_RECOGNITION with type 0, which AudioLive maps to the built-in mic.
                MainActivity.mic = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                MainActivity.type = 0;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });

        // The camera choice only works when the mode is not MODE_NORMAL; otherwise its button is
        // disabled and gets no listener.
        if(MainActivity.mode!=AudioManager.MODE_NORMAL) {
            root.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textView.setText("Camera & Phone Mic. (Stereo)");
                    MainActivity.mic = MediaRecorder.AudioSource.CAMCORDER;
                    MainActivity.type = 1;
                    MainActivity.setMic(getActivity());
                    dismiss();
                }
            });
        }else {
            root.findViewById(R.id.camera).setEnabled(false);
        }
        root.findViewById(R.id.head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Headset Mic.");
                // Headset and Bluetooth both use the plain MIC source; only the type, 2 or 3,
                // makes AudioLive prefer the wired or SCO input.
                MainActivity.mic = MediaRecorder.AudioSource.MIC;
                MainActivity.type = 2;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        root.findViewById(R.id.blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Bluetooth Mic.");
                MainActivity.mic = MediaRecorder.AudioSource.MIC;
                MainActivity.type = 3;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        return root;
    }

}
