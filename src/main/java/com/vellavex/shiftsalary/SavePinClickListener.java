package com.vellavex.shiftsalary;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener holding the values it was built with. On every click it passes them, in
 * constructor order, plus the clicked view to a static MainActivity method. The fields never
 * change after construction.
 */
public final class SavePinClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText pin;
    public final int mode;
    public final EditText confirm;
    public final SharedPreferences prefs;

    public SavePinClickListener(MainActivity activity, EditText pin, int mode, EditText confirm, SharedPreferences prefs) {
        this.activity = activity;
        this.pin = pin;
        this.mode = mode;
        this.confirm = confirm;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onSavePinClick(this.activity, this.pin, this.mode, this.confirm, this.prefs, view);
    }
}
