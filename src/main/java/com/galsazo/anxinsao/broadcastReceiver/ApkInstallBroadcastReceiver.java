/*
 * Listens for package-replaced broadcasts and, when the replaced package is this app, cancels
 * notifications 2 and 1 and deletes the three stored new_version_* preferences, so update prompts
 * saved before the install do not outlive it.
 */
package com.galsazo.anxinsao.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galsazo.anxinsao.base.NotificationHelper;
import com.galsazo.anxinsao.base.PreferencesHelper;

public class ApkInstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("braodcast rece", intent.getAction());
        if(intent != null && intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){
            String packageName = intent.getData().getSchemeSpecificPart();
            // getSchemeSpecificPart of a package: data URI is the bare package name; broadcasts
            // about any other package are ignored.
            if(packageName != null && packageName.equals(context.getPackageName())){
                NotificationHelper nh = new NotificationHelper(context);
                nh.cancelNotifications(new int[]{2, 1});
                PreferencesHelper ph = new PreferencesHelper(context);
                ph.remove("new_version_url");
                ph.remove("new_version_hint");
                ph.remove("new_version_code");
            }
        }

    }
}
