package com.vellavex.shiftsalary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Show listener holding the dialog, twenty edit fields, a spinner and three check boxes. It runs
 * when the dialog is shown, not when this object is created.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda55 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    /**
     * Fields are declared in text order, so f$10 sits above f$2. What ties a field to a
     * constructor argument is its index, not where it is declared.
     */
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ EditText f$14;
    public final /* synthetic */ EditText f$15;
    public final /* synthetic */ EditText f$16;
    public final /* synthetic */ EditText f$17;
    public final /* synthetic */ EditText f$18;
    public final /* synthetic */ EditText f$19;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$20;
    public final /* synthetic */ EditText f$21;
    public final /* synthetic */ Spinner f$22;
    public final /* synthetic */ CheckBox f$23;
    public final /* synthetic */ CheckBox f$24;
    public final /* synthetic */ CheckBox f$25;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda55(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11, EditText editText12, EditText editText13, EditText editText14, EditText editText15, EditText editText16, EditText editText17, EditText editText18, EditText editText19, EditText editText20, Spinner spinner, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3) {
        // The n-th EditText argument lands in f$(n+1). For example, editText goes to f$2 and
        // editText20 to f$21.
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = editText7;
        this.f$9 = editText8;
        this.f$10 = editText9;
        this.f$11 = editText10;
        this.f$12 = editText11;
        this.f$13 = editText12;
        this.f$14 = editText13;
        this.f$15 = editText14;
        this.f$16 = editText15;
        this.f$17 = editText16;
        this.f$18 = editText17;
        this.f$19 = editText18;
        this.f$20 = editText19;
        this.f$21 = editText20;
        this.f$22 = spinner;
        this.f$23 = checkBox;
        this.f$24 = checkBox2;
        this.f$25 = checkBox3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards f$0 through f$25 in ascending index, then the shown dialog. Reordering these,
        // or the constructor mapping, would swap edit fields between parameters without any
        // compile error.
        MainActivity.$r8$lambda$g3msUiOvGSS_9ASwCez3QF5W8iY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, dialogInterface);
    }
}
