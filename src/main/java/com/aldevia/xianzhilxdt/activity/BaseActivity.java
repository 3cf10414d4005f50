/*
 * Gives subclasses one helper that shows a two-button confirm dialog.
 */
package com.aldevia.xianzhilxdt.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the dialog at once and returns nothing, so callers react only through the two
     * listeners; a null listener leaves its button just closing the dialog.
     */
    protected void showAlertDialog(String title, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", positive)
                .setNegativeButton("取消", negative)
                .show();
    }
}
