/*
 * Bottom sheet that turns saving on or off. Each button sets MainActivity.record to 1 or 0,
 * updates the label, calls MainActivity.setMic and closes. In AudioLive, record 1 writes the
 * session to a PCM file and converts it to a time-named WAV when the session stops.
 */
package com.tortavel.netbooster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.startapp.sdk.adsbase.StartAppAd;

public class ChooseRecord extends BottomSheetDialogFragment {
    public View root;
    TextView textView;
    StartAppAd startAppAd;


    /**
     * Keeps the ad object passed in; the label view must be a TextView, or the cast throws
     * ClassCastException.
     */
    public ChooseRecord(View textView, StartAppAd startAppAd) {
        this.textView = (TextView) textView;
        this.startAppAd=startAppAd;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.bottomsheet3, container, false);
        // Hides the banner when "ads_remove" is stored as 1.
        if(SharedHelper.getInt(getContext(),"ads_remove")==1){
            root.findViewById(R.id.startAppBanner).setVisibility(View.GONE);
        }

        root.findViewById(R.id.micon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Record: On");
                MainActivity.record = 1;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        root.findViewById(R.id.micoff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("Record: Off");
                MainActivity.record = 0;
                MainActivity.setMic(getActivity());
                dismiss();
            }
        });
        return root;
    }

}
