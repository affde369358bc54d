/*
 * Builds a centered, lightly dimmed loading dialog from the dialog_loading layout. The two
 * createLoadingDialog factories return it unshown, and the second lets an outside touch cancel it
 * and call a listener. show() also sets or hides the message and then displays the dialog.
 * setLoadingText changes the message on an already built dialog.
 */
package com.peltanix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralalin.boom.R;

public class LoadingDialog extends Dialog {

    public static LoadingDialog createLoadingDialog(Context context){
        LoadingDialog waitingAlert=new LoadingDialog(context, R.style.WaitingAlertDialog);
        waitingAlert.setTitle("");
        waitingAlert.setContentView(R.layout.dialog_loading);
        waitingAlert.setCancelable(false);
        waitingAlert.setOnCancelListener(null);
        // This gravity is written into the window's attributes object, and it only takes effect
        // once setAttributes writes that object back below.
        waitingAlert.getWindow().getAttributes().gravity= Gravity.CENTER;
        WindowManager.LayoutParams lp=waitingAlert.getWindow().getAttributes();
        // A dimAmount of 0.2 darkens the screen behind the dialog by 20 percent.
        lp.dimAmount=0.2f;
        waitingAlert.getWindow().setAttributes(lp);
        return waitingAlert;
    }

    public static LoadingDialog createLoadingDialog(Context context,DialogInterface.OnCancelListener l){
        LoadingDialog waitingAlert=new LoadingDialog(context, R.style.WaitingAlertDialog);
        waitingAlert.setTitle("");
        waitingAlert.setContentView(R.layout.dialog_loading);
        waitingAlert.setCancelable(false);
        // On the platform Dialog, turning on outside-touch cancel also sets cancelable back to
        // true. So despite the line above, an outside touch or the back key cancels this dialog
        // and calls l.
        waitingAlert.setCanceledOnTouchOutside(true);
        waitingAlert.setOnCancelListener(l);
        waitingAlert.getWindow().getAttributes().gravity= Gravity.CENTER;
        WindowManager.LayoutParams lp=waitingAlert.getWindow().getAttributes();
        lp.dimAmount=0.2f;
        waitingAlert.getWindow().setAttributes(lp);
        return  waitingAlert;
    }


    private LoadingDialog(Context context) {
        super(context);
    }

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setLoadingText(String text){
        // A null or empty text leaves the label as it was. Otherwise the view is made visible
        // first, since show() may have hidden it with GONE.
        if(text!=null && text.length()>0){
            this.findViewById(R.id.view152).setVisibility(View.VISIBLE);
            TextView txt = (TextView)this.findViewById(R.id.view152);
            txt.setText(text);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public static LoadingDialog show(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog=new LoadingDialog(context, R.style.WaitingAlertDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.dialog_loading);
        // A null or empty message hides the text view with GONE so it takes no space. For example,
        // show(ctx, "", false, null) shows the layout without any label.
        if(message == null || message.length() == 0) {
            dialog.findViewById(R.id.view152).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView)dialog.findViewById(R.id.view152);
            txt.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity= Gravity.CENTER;
        WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
        lp.dimAmount=0.2f;
        dialog.getWindow().setAttributes(lp);
        // Unlike both factories, this method puts the dialog on screen before returning it.
        dialog.show();
        return dialog;
    }
}
