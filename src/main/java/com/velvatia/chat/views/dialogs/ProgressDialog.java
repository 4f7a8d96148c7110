/*
 * Untitled dialog built on the progress_dialog layout, with an optional text label.
 */
package com.velvatia.chat.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.velvatia.chat.R;

public class ProgressDialog extends Dialog {

    private TextView mTxt;
    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps won't close it, so the caller must dismiss it.
        setCancelable(false);
        setContentView(R.layout.progress_dialog);


        mTxt = (TextView)findViewById(R.id.txt);
    }

    public ProgressDialog(Context context, String titile) {
        this(context);
        // mTxt is null if the layout lacks a view with id txt; the label is then skipped.
        if(mTxt!= null){
            mTxt.setText(titile);
        }
    }
}
