/*
 * Shows a warning dialog with the given title and text as soon as it is constructed; touches
 * outside it do not close it. The OK button runs the caller's listener, and that listener must
 * close the dialog itself through dismiss() or alertDialog, since nothing else here does.
 */
package com.binaryfork.pushtime.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.binaryfork.pushtime.R;

public class DialogWarning {

    public AlertDialog alertDialog;

    public DialogWarning( Activity activity, String title, String content, View.OnClickListener onOkListener) {
        alertDialog = new AlertDialog.Builder( activity ).create();
        Window alertDialogWindow = alertDialog.getWindow();
        alertDialog.setCanceledOnTouchOutside( false );

        // Showing first lets AlertDialog install its own layout, so setContentView then replaces
        // it instead of being overwritten on show.
        show();
        alertDialogWindow.setContentView( R.layout.dialog_warning );
        alertDialogWindow.clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );

        TextView tvTitle = ( TextView ) alertDialogWindow.findViewById( R.id.dialog_title );
        TextView tvContent = ( TextView ) alertDialogWindow.findViewById( R.id.dialog_content );

        tvTitle.setText( title );
        tvContent.setText( content );

        alertDialogWindow.findViewById( R.id.dialog_ok ).setOnClickListener( onOkListener );
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}
