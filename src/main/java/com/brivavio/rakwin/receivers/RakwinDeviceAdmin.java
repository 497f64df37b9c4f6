/*
 * Device-admin receiver that, when the user asks to disable admin rights, returns a string
 * resource for the system to show as a warning.
 */
package com.brivavio.rakwin.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavio.rakwin.R;

public class RakwinDeviceAdmin extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getText(R.string.admin_enabled_dialog_message).toString();
    }
}
