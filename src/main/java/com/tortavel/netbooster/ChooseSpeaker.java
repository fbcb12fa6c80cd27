/*
 * Bottom sheet for the output device. Its two buttons set MainActivity.speaker to 0 or 1, relabel
 * the text view, call MainActivity.setMic and close. These match AudioLive's codes: 0 is the wired
 * headset output, 1 the Bluetooth SCO output, with routing left to the system when that device is
 * absent.
 */
package com.tortavel.netbooster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ChooseSpeaker extends BottomSheetDialogFragment {
    public View root;
    TextView textView;


    /**
     * The cast throws ClassCastException unless the view is a TextView.
     */
    public ChooseSpeaker(View textView) {
        this.textView = (TextView) textView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.bottomsheet2, container, false);
        // The ad banner is hidden when "ads_remove" is 1.
        if(SharedHelper.getInt(getContext(),"ads_remove")==1){
            root.findViewById(R.id.startAppBanner).setVisibility(View.GONE);
        }
        root.findViewById(R.id.head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Speaker:HT.");
                MainActivity.speaker = 0;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        root.findViewById(R.id.blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Speaker:BT.");
                MainActivity.speaker = 1;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        return root;
    }

}
