/*
 * Abstract base activity: subclasses must supply startTripMeterActivity, and runActivityForRes
 * lets other code launch activities for a result through it.
 */
package com.valnozo.core;

import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;

public abstract class UlysseMainActivity extends AppCompatActivity {

    public UlysseMainActivity()
    {
        super();
    }

    public abstract void startTripMeterActivity();

    public void runActivityForRes(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }


}
