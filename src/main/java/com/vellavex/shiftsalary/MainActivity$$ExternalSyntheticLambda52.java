package com.vellavex.shiftsalary;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click listener bound at construction to four buttons, two text views and one edit field. None of
 * these references can be replaced afterwards.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda52 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ Button f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda52(MainActivity mainActivity, Button button, TextView textView, EditText editText, Button button2, Button button3, TextView textView2, Button button4) {
        this.f$0 = mainActivity;
        this.f$1 = button;
        this.f$2 = textView;
        this.f$3 = editText;
        this.f$4 = button2;
        this.f$5 = button3;
        this.f$6 = textView2;
        this.f$7 = button4;
    }

    @Override
    public final void onClick(View view) {
        // The arguments are positional, so f$1 to f$7 must follow the target method's parameter
        // order. Otherwise one button or text view silently stands in for another of the same
        // type.
        MainActivity.$r8$lambda$QIMbif5TMzRTfrMojntMBLGwFlw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
