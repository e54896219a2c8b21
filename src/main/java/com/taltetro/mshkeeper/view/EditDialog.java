/*
 * Builds its views in the constructor, so the layout, the saved-URL list and the button wiring
 * exist as soon as the dialog is created. setOnDialogClickListener must be called before the
 * confirm button is tapped.
 */
package com.taltetro.mshkeeper.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.taltetro.mshkeeper.OnDialogClickListener;
import com.taltetro.mshkeeper.R;
import com.taltetro.mshkeeper.Utils;
import com.taltetro.mshkeeper.adapter.DialogAdapter;

import java.util.ArrayList;

/**
 * Asks for the server's address. Tapping one of the saved URLs puts it into the field; the
 * confirm button hands the field's text to the listener.
 */
public class EditDialog extends Dialog {

    private OnDialogClickListener onDialogClickListener;

    public EditDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_edit);
        final EditText etUrl = findViewById(R.id.et_url);

        ArrayList<String> urls = Utils.getUrls(context);
        // A null list leaves the ListView without an adapter, so it shows nothing.
        if (urls != null) {
            DialogAdapter adapter = new DialogAdapter(context, urls);
            adapter.setOnItemClickListener(value -> etUrl.setText(value));
            ((ListView) findViewById(R.id.lv_urls)).setAdapter(adapter);
        }
        // Passes the field's current text, whether typed or filled from the list; nothing is
        // trimmed or checked here.
        findViewById(R.id.btn_confirm).setOnClickListener(v ->
                onDialogClickListener.OnDialogClick(v, etUrl.getText().toString()));
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }
}
