/*
 * Holds what each SubscriptionListener needs: the owning module, the PhoneStateListener class
 * loaded by reflection, a platform level that picks how the subscription id is written, and subId,
 * which is passed to TelephonyManager.listen as its events argument.
 */
package com.htc.telecomm.phonestate;

import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.pco2.TelecommClient;

class ListenerRegistration {

    private ReflectionUtil reflector;
    ServiceBase owner;
    Class listenerClass;
    int subId;

    int sdkVersion;
    ListenerRegistration(ServiceBase outer, int subId) {
        owner = outer;
        TelecommClient daemonClient = (TelecommClient)owner.getOwner();
        if (daemonClient != null) sdkVersion = daemonClient.newTask();
        else sdkVersion = SimSubscriptionUtils.getApiLevel();
        reflector = new ReflectionUtil ( null, null );
        listenerClass = reflector.loadClass("android.telephony.PhoneStateListener");
        this.subId = subId;
    }
}
