/*
 * Reports a dialog click with its view and URL text; DemoActivity loads that URL.
 */
package com.taltetro.mshkeeper;

import android.view.View;

public interface OnDialogClickListener {
    void OnDialogClick(View v, String url);
}
