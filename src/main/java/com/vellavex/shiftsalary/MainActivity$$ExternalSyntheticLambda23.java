package com.vellavex.shiftsalary;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener holding the values it was built with. On every click it passes them, in
 * constructor order, plus the clicked view to a static MainActivity method. The fields never
 * change after construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda23 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ SharedPreferences f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda23(MainActivity mainActivity, EditText editText, int i, EditText editText2, SharedPreferences sharedPreferences) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = i;
        this.f$3 = editText2;
        this.f$4 = sharedPreferences;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$E_wTZt_Imwtbmrrmaalj_xUdeyU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
