/*
 * Stand-in for the Bluetooth printer library's PrinterSettingActivity, which no registry here
 * serves. A printer is a device: this screen only shows the printData it was started with.
 */
package com.yefeng.night.btprinter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrinterSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra("printData"));
        setContentView(textView);
    }
}
