package com.htc.telecomm.pco2;

import android.content.Intent;

import com.htc.apputil.AlarmScheduler;
import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil.IntentForwarder;
import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.SimSubscriptionUtils;

import java.util.Date;

/**
 * The telecomm service's shared component. The components it hosts reach through it the telecomm
 * store, the stored keys and the API level.
 */
public class TelecommClient extends ServiceBase {

    private ProviderSession provider;
    private final KeyStoreCrypto[] keys = new KeyStoreCrypto[2];

    @Override
    public String describe() {
        return "TcClient";
    }

    /**
     * A scheduler link of the caller's own on the service thread.
     */
    public ServiceLink getAlternateDispatcher() {
        return new ServiceLink(describe());
    }

    /**
     * The session on the telecomm store, opened on first use.
     */
    public synchronized ProviderSession getProvider() {
        if (provider == null)
            provider = new ProviderSession(getContext(), "com.htc.telecomm", Boolean.FALSE);
        return provider;
    }

    /**
     * The stored key of its kind, loaded once, or else made and stored. Null when neither works.
     */
    public synchronized KeyStoreCrypto getKey(boolean symmetric) {
        int index = symmetric ? 0 : 1;
        if (keys[index] == null) {
            String alias = symmetric ? "keySym1" : "keyAsym1";
            KeyStoreCrypto key = KeyStoreCrypto.create(alias, getContext(), symmetric);
            if (key == null) {
                key = new KeyStoreCrypto(alias, getContext(), symmetric);
                if (!key.save())
                    key = null;
            }
            keys[index] = key;
        }
        return keys[index];
    }

    /**
     * The API level the components run on.
     */
    public int newTask() {
        return SimSubscriptionUtils.getApiLevel();
    }

    /**
     * A read and write handle on one field of the telecomm status table.
     */
    public RequestState createRequest(Enum field, String tag) {
        RequestState state = new RequestState(field, tag);
        try {
            state.recorder = new DelegatingRequest(getProvider(), new DbTable(StatusDump.class, tag));
        } catch (Throwable e) {
            state.error = e;
        }
        return state;
    }

    /**
     * The stored text of the field, or null when none is stored or the read fails.
     */
    public String readValue(Enum field, String tag, RequestInfo info) {
        RequestState state = createRequest(field, tag);
        if (state.error == null)
            state.read(info == null ? null : info.logBuffer, null);
        if (state.error != null && info != null)
            info.error = state.error;
        return state.value;
    }

    /**
     * Stores the text of the field with its time; null text deletes the row.
     */
    public boolean writeValue(Enum field, String value, Date date, Long offset, String tag, RequestInfo info) {
        RequestState state = createRequest(field, tag);
        boolean written = state.error == null && state.write(value, date, offset, info == null ? null : info.logBuffer, null);
        if (state.error != null && info != null)
            info.error = state.error;
        return written;
    }

    /**
     * Cancels the alarm of the id that posts the given request class to the service.
     */
    public Throwable scheduleAlarm(int id, Class requestClass) {
        try {
            new AlarmScheduler(getContext(), describe()).cancel(alarmForwarder(id, requestClass));
            return null;
        } catch (Throwable e) {
            return e;
        }
    }

    /**
     * Arms the alarm of the id, which posts the given request class to the service after delay ms.
     */
    public Throwable scheduleAlarm(int id, Class requestClass, boolean atTimeUtc, long delay, boolean allowWhileIdle, boolean wakeUp) {
        try {
            return new AlarmScheduler(getContext(), describe()).schedule(alarmForwarder(id, requestClass), atTimeUtc, delay, allowWhileIdle, wakeUp)
                    ? null : new IllegalStateException("alarm " + id + " not set");
        } catch (Throwable e) {
            return e;
        }
    }

    /**
     * The same alarm; the request it posts arms the next period.
     */
    public Throwable scheduleRepeatingAlarm(int id, Class requestClass, boolean atTimeUtc, long period, boolean allowWhileIdle, boolean wakeUp) {
        return scheduleAlarm(id, requestClass, atTimeUtc, period, allowWhileIdle, wakeUp);
    }

    private IntentForwarder alarmForwarder(int id, Class requestClass) {
        Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
        intent.setClass(getContext(), HtcDefinition.TELECOMM_SERVICE_CLASS);
        intent.putExtra("RequestClass", new String[] { requestClass.getName() });
        return new IntentForwarder(id, intent, 3);
    }

    /**
     * The number of SIM slots of the device.
     */
    public Integer getHwSimSlots(ApiCall call) {
        return SimSubscriptionUtils.getSimCount(getContext());
    }

    /**
     * The subscription ids of the slots.
     */
    public Long[] updateSubIds(ApiCall call, Integer slots) {
        return SimSubscriptionUtils.getSubIds(getContext(), call, slots);
    }
}
