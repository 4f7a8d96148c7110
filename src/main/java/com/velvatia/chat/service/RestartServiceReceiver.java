/*
 * Restarts ChatService from a broadcast. It builds a ChatService intent, adds the stored user as
 * the "user" parcelable extra when one exists, and starts it through AppUtils.startService;
 * without a user, the intent has no extras and ChatService falls back to its own lookup.
 */
package com.velvatia.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;

public class RestartServiceReceiver extends BroadcastReceiver {
    private final static String TAG = RestartServiceReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
         Intent service=new Intent(context,ChatService.class);
        User user = AppUtils.getUser(context);
        if(user!=null){
            Bundle bundle=new Bundle();
            bundle.putParcelable("user",user);
            service.putExtras(bundle);
        }
        AppUtils.startService(context,service);
    }
}
