/*
 * AlertDialog whose window gets FLAG_FULLSCREEN at construction; its constructor is protected, so
 * only subclasses or same-package code can create one.
 */
package com.valnozo.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

public class AlertDialogEx extends AlertDialog {

    protected AlertDialogEx(Context context) { super(context);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
