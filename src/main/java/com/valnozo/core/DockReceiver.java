/*
 * Turns dock and UI-mode broadcasts into a control broadcast for the app. Each received intent is
 * logged first, then the profile preference is checked, and only then does the action decide
 * whether command 2 is sent.
 */
package com.valnozo.core;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

/**
 * Undocking and leaving car or desk mode both send the same control broadcast, unless "exit on
 * undock" (PREF_UNDOCK_EXIT) is off.
 */
public class DockReceiver extends BroadcastReceiver {
   private static String TAG = "DockReceiver";

   private void sendControlCommand(Context context, int command) {
      Intent controlIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
      controlIntent.putExtra("extra", command);
      context.sendBroadcast(controlIntent);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "ActionDockReceiver: " + intent.toString());
      String action = intent.getAction();
      SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
      // With no current profile preferences this check is skipped, so the receiver acts as if exit
      // on undock were on.
      if (prefs != null && !prefs.getBoolean("PREF_UNDOCK_EXIT", true)) return;
      // A dock event without the dock-state extra counts as an undock, because the default passed
      // is the undocked value; docking into any other state sends nothing.
      if (action.equals("android.intent.action.DOCK_EVENT") && intent.getIntExtra("android.intent.extra.DOCK_STATE", Intent.EXTRA_DOCK_STATE_UNDOCKED) == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
         this.sendControlCommand(context, 2);
      } else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action) || UiModeManager.ACTION_EXIT_DESK_MODE.equals(action)) {
         this.sendControlCommand(context, 2);
      }

   }
}
