/*
 * Shows a translucent dialog with no title, holding a message and three buttons, each tied to a
 * listener the caller supplies. The constructor only stores the message and listeners. onCreate
 * inflates the layout and attaches them, so nothing is bound until the dialog is first created.
 * The dialog closes itself from none of its buttons; any listener that should close it must do so.
 */
package com.zalvonia.radio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

class ExitDialog extends Dialog {

    private final String msg;

    private final View.OnClickListener okClickListener;

    private final View.OnClickListener exitClickListener;

    private final View.OnClickListener cancelClickListener;

    public ExitDialog(
            Context context,
            String msg,
            View.OnClickListener okClickListener,
            View.OnClickListener exitClickListener,
            View.OnClickListener cancelClickListener) {

        // The theme gives a see-through window with no title bar around the layout.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.msg = msg;
        this.okClickListener = okClickListener;
        this.exitClickListener = exitClickListener;
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_exit);

        // The dialog_exit layout must hold all four ids, or the calls below fail.
        TextView txt = findViewById(R.id.msg);
        Button ok = findViewById(R.id.btn_ok);
        Button exit = findViewById(R.id.btn_exit);
        Button cancel = findViewById(R.id.btn_cancel);

        txt.setText(this.msg);
        ok.setOnClickListener(this.okClickListener);
        exit.setOnClickListener(this.exitClickListener);
        cancel.setOnClickListener(this.cancelClickListener);
    }
}
