/*
 * Bottom sheet offering two purchase paths: a subscription through the BillingProcessor and
 * activity handed in by the caller, and a link to another app's store listing. Both buttons are
 * wired in onCreateView, and the billing object is used as given, with no setup of its own here.
 */
package com.tortavel.netbooster;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BuyDialog extends BottomSheetDialogFragment {
    public View root;
    MainActivity activity;
    BillingProcessor bp;
    /**
     * The activity is kept because the billing calls take an Activity to launch the purchase flow.
     */
    public BuyDialog(MainActivity activity, BillingProcessor bp) {
        this.bp=bp;
        this.activity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.buy_dialog, container, false);
        root.findViewById(R.id.buy_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchase
                if (!BillingProcessor.isIabServiceAvailable(activity)) {
                    Toast.makeText(getActivity(), "Service not available", Toast.LENGTH_SHORT).show();
                }
                bp.subscribe(activity, "one_month");
            }
        });
        root.findViewById(R.id.buy_pre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first; when no activity handles it,
                // startActivity throws ActivityNotFoundException and the same listing opens as a
                // web page instead.
                String url = "market://details?id=com.example.micmanagerpro";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack once left, and NEW_DOCUMENT
                // with MULTIPLE_TASK opens it in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.micmanagerpro")));
                }
            }
        });
        return root;
    }


    /**
     * Only forwards to the superclass; no purchase result is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
