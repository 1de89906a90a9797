/*
 * Device admin receiver that Utils.startKioskMode names when it asks for admin rights. Its enable
 * and disable events are only logged under the tag LUADM.
 */
package com.zenlatia;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LuDeviceAdminReceiver extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.d("LUADM", "access enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.d("LUADM", "access disabled");
	}
}
