// Stand-in for the vendor device-id (OAID) service, which is part of the device: answers the OAID the
// device keeps (Settings.Secure key "oaid"), "" where it keeps none.
package com.deviceid;

import android.content.Context;
import android.provider.Settings;

public class OaidProvider {

    public static String getOaid(Context context) {
        String oaid = Settings.Secure.getString(context.getContentResolver(), "oaid");
        return oaid == null ? "" : oaid;
    }
}
