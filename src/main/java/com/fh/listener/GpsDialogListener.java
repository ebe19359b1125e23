package com.fh.listener;

/**
 * Choice made in GpsFuncDialog: the function type and its sub-type.
 */
public interface GpsDialogListener {

    void on_gps_dialog_listener(int type, int subType);
}
