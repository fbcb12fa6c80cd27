// Stand-in for Material's BottomSheetDialogFragment, which Maven Central serves only as an AAR:
// an android.app.DialogFragment whose dialog spans the width at the bottom of the screen.
package com.google.android.material.bottomsheet;

import android.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetDialogFragment extends DialogFragment {
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
