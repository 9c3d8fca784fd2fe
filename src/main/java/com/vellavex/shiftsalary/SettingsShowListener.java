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
public final class SettingsShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * Fields are not declared in argument order. What ties a field to a constructor argument is
     * the constructor's assignment, not where it is declared.
     */
    public final EditText axelTax;
    public final EditText axelAllowance;
    public final EditText thumbRate;
    public final EditText thumbPayDay;
    public final EditText thumbAm;
    public final EditText thumbTax;
    public final EditText thumbAllowance;
    public final EditText aireRate;
    public final EditText airePayDay;
    public final EditText aireAm;
    public final EditText massageRate;
    public final EditText aireTax;
    public final EditText aireAllowance;
    public final Spinner mode;
    public final CheckBox lock;
    public final CheckBox sync;
    public final CheckBox backfill;
    public final EditText massageHourly;
    public final EditText massageAm;
    public final EditText massageTax;
    public final EditText massageAllowance;
    public final EditText axelRate;
    public final EditText axelStake;
    public final EditText axelAm;

    public SettingsShowListener(MainActivity activity, AlertDialog dialog, EditText massageRate, EditText massageHourly, EditText massageAm, EditText massageTax, EditText massageAllowance, EditText axelRate, EditText axelStake, EditText axelAm, EditText axelTax, EditText axelAllowance, EditText thumbRate, EditText thumbPayDay, EditText thumbAm, EditText thumbTax, EditText thumbAllowance, EditText aireRate, EditText airePayDay, EditText aireAm, EditText aireTax, EditText aireAllowance, Spinner mode, CheckBox lock, CheckBox sync, CheckBox backfill) {
        this.activity = activity;
        this.dialog = dialog;
        this.massageRate = massageRate;
        this.massageHourly = massageHourly;
        this.massageAm = massageAm;
        this.massageTax = massageTax;
        this.massageAllowance = massageAllowance;
        this.axelRate = axelRate;
        this.axelStake = axelStake;
        this.axelAm = axelAm;
        this.axelTax = axelTax;
        this.axelAllowance = axelAllowance;
        this.thumbRate = thumbRate;
        this.thumbPayDay = thumbPayDay;
        this.thumbAm = thumbAm;
        this.thumbTax = thumbTax;
        this.thumbAllowance = thumbAllowance;
        this.aireRate = aireRate;
        this.airePayDay = airePayDay;
        this.aireAm = aireAm;
        this.aireTax = aireTax;
        this.aireAllowance = aireAllowance;
        this.mode = mode;
        this.lock = lock;
        this.sync = sync;
        this.backfill = backfill;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards the fields in constructor order, then the shown dialog. Reordering these, or the
        // constructor mapping, would swap edit fields between parameters without any compile
        // error.
        MainActivity.onSettingsShown(this.activity, this.dialog, this.massageRate, this.massageHourly, this.massageAm, this.massageTax, this.massageAllowance, this.axelRate, this.axelStake, this.axelAm, this.axelTax, this.axelAllowance, this.thumbRate, this.thumbPayDay, this.thumbAm, this.thumbTax, this.thumbAllowance, this.aireRate, this.airePayDay, this.aireAm, this.aireTax, this.aireAllowance, this.mode, this.lock, this.sync, this.backfill, dialogInterface);
    }
}
