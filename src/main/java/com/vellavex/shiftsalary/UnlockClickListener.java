package com.vellavex.shiftsalary;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click listener bound at construction to four buttons, two text views and one edit field. None of
 * these references can be replaced afterwards.
 */
public final class UnlockClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button add;
    public final TextView summary;
    public final EditText pin;
    public final Button sync;
    public final Button settings;
    public final TextView status;
    public final Button update;

    public UnlockClickListener(MainActivity activity, Button add, TextView summary, EditText pin, Button sync, Button settings, TextView status, Button update) {
        this.activity = activity;
        this.add = add;
        this.summary = summary;
        this.pin = pin;
        this.sync = sync;
        this.settings = settings;
        this.status = status;
        this.update = update;
    }

    @Override
    public final void onClick(View view) {
        // The arguments are positional, so they must follow the target method's parameter order.
        // Otherwise one button or text view silently stands in for another of the same type.
        MainActivity.onUnlockClick(this.activity, this.add, this.summary, this.pin, this.sync, this.settings, this.status, this.update, view);
    }
}
