/*
 * Exposes the event receivers of this process as a query-only provider cursor. getReceivers builds
 * the receiver list, gated by PCO, API level, multi-user and CDMA chameleon checks. isAllowed
 * permits provider queries with count 1001 and nothing else. queryAllowed answers such a query by
 * re-initialising receivers, then writing one row per receiver and data type, with
 * ServiceRequestEvent rows first. queryAllowed also answers a count equal to this process's uid
 * with the provider's class names.
 */
package com.htc.telecomm.events;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Binder;
import android.util.Log;

import com.htc.apputil2.MultiUserNotifier;
import com.htc.apputil2.Operation;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.fake.FakeInternetPcoType8;
import com.htc.telecomm.fake.FakeImsPcoType0;
import com.htc.telecomm.fake.FakeLteEmmType8;
import com.htc.telecomm.fake.FakeInternetPcoType5;
import com.htc.telecomm.fake.FakeInternetPcoType4;
import com.htc.telecomm.fake.FakeLteEmmType7;
import com.htc.telecomm.fake.FakeLteEmmType18;
import com.htc.telecomm.fake.FakeExtraSimProvisioned;
import com.htc.telecomm.fake.FakeOtaType0;
import com.htc.telecomm.fake.FakeInternetPcoType7;
import com.htc.telecomm.fake.FakeBootCompleted;
import com.htc.telecomm.fake.FakeOobeDone;
import com.htc.telecomm.fake.FakeLteEmmType9;
import com.htc.telecomm.fake.FakeExtraSimUnprovisioned;
import com.htc.telecomm.fake.FakeImsPcoType5;
import com.htc.telecomm.fake.FakeInternetPcoType3;
import com.htc.telecomm.fake.FakeImsPcoType3;
import com.htc.telecomm.fake.FakeOtaType5;
import com.htc.telecomm.fake.FakeInternetPcoType2;
import com.htc.telecomm.fake.FakeOtaType8;
import com.htc.telecomm.fake.FakeOtaType10;
import com.htc.telecomm.fake.FakeInternetPco;
import com.htc.telecomm.fake.FakePcoState;
import com.htc.telecomm.fake.FakeQuickBoot;
import com.htc.telecomm.fake.FakeRosieDone;
import com.htc.telecomm.fake.FakeSimRefresh;
import com.htc.telecomm.fake.FakeSimState;
import com.htc.telecomm.fake.FakeUserInputSsn;
import com.htc.telecomm.fake.ProviderQueryPermission;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.IntentHandler;
import com.htc.apputil2.cmd.IntentReceiver;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.apputil2.ProviderSession;

import java.util.LinkedList;

/**
 * This provider exports the intent receivers registered in this process as a cursor.
 */
public class IntentListProvider extends IntentHandler {

    /** current column fields. */
    private static final String[] COLUMNS = {"_id", "action", "scheme", "permission", "user", "type"};

    /**
     * This tag is also used for the warning log in reinitReceivers.
     */
    @Override
    public String getComponentTag() {
        return "TcRxLstIntent";
    }

    @Override
    public LinkedList getReceivers() {
        // Stays null unless MultiUserNotifier construction succeeds, and it gates adding
        // UserSwitchedReceiver.
        Boolean result = null;
        int apiLevel = SimSubscriptionUtils.getApiLevel();
        LinkedList children = new LinkedList();

        children.add(new ServiceRequestEvent());
        children.add(new BootCompletedReceiver());
        children.add(new SetupWizardFinishedReceiver());
        children.add(new QuickBootPowerOnEvent());

        children.add(new LoadingCompleteEvent());
        children.add(new CloseSystemDialogsReceiver());

        // PCO receivers and their fake injectors are registered only when the PCO feature flag is
        // on.
        if (FeatureFlags.isPcoFeatureEnabled()) {
            children.add(new SimStateChangedEvent());
            children.add(new SubInfoRecordReceiver());
            children.add(new PcoStateChangedReceiver());
            children.add(new PcoUserActivateReceiver());
            children.add(new AirplaneModeReceiver());

            children.add(new FakeInternetPco());
            children.add(new FakeInternetPcoType2());
            children.add(new FakeInternetPcoType3());
            children.add(new FakeInternetPcoType4());
            children.add(new FakeInternetPcoType5());
            children.add(new FakeInternetPcoType7());
            children.add(new FakeInternetPcoType8());
            children.add(new FakeImsPcoType0());
            children.add(new FakeImsPcoType3());
            children.add(new FakeImsPcoType5());
            children.add(new FakeLteEmmType8());
            children.add(new FakeLteEmmType9());
            children.add(new FakeLteEmmType7());
            children.add(new FakeLteEmmType18());
            children.add(new FakeOtaType5());
            children.add(new FakeOtaType8());
            children.add(new FakeOtaType10());
            children.add(new FakeOtaType0());

            children.add(new FakeSimRefresh());
            children.add(new FakeExtraSimProvisioned());
            children.add(new FakeExtraSimUnprovisioned());
            children.add(new FakeUserInputSsn());
            children.add(new FakePcoState());

            children.add(new PreciseCallStateReceiver());
            children.add(new EmergencyCallbackModeReceiver());
            children.add(new ClearDnsCacheReceiver());
        }

        children.add(new FakeBootCompleted());
        children.add(new FakeOobeDone());
        children.add(new FakeQuickBoot());
        children.add(new FakeRosieDone());

        children.add(new CustomizationChangeReceiver());

        // FakePhoneTypeReceiver, FakeServiceStateReceiver, FakeDataSlotReceiver and
        // FakeAnyDataReceiver return a null action unless persist.mdfake.telecomm is 1, yet they
        // are added here regardless of flags.
        children.add(new FakePhoneTypeReceiver());
        children.add(new FakeServiceStateReceiver());
        children.add(new FakeSimState());
        children.add(new FakeDataSlotReceiver());
        children.add(new FakeAnyDataReceiver());

        // User-switch handling needs API level 21 or higher and a non-null context.
        if (apiLevel >= 21) {
            Context appContext = getContext();
            if (appContext != null) {
                /* the user switch receiver is only added where MultiUserNotifier can be created */
                MultiUserNotifier muas = null;
                try {
                    // If construction throws, result stays null and UserSwitchedReceiver is left
                    // out.
                    muas = new MultiUserNotifier(appContext);
                    result = Boolean.TRUE;
                } catch (Throwable tx) {}

                if (result != null && result) {
                    children.add(new UserSwitchedReceiver());
                }

                try {
                    muas.isMultipleUsers();
                }catch (Throwable tx) {}
            }
        }

        // OMADM customization receivers are added only when CDMA chameleon is enabled.
        if (FeatureFlags.isCdmaChameleonEnabled()) {
            children.add(new OmadmCustomizationReceiver());
            children.add(new FakeOmadmCustomizeReceiver());
        }

        return children;
    }

    /**
     * Only a PROVIDER_QUERY with count 1001 can pass. ProviderQueryPermission may refuse it, and a
     * null answer from it counts as allowed. Any other count breaks out of the switch and reaches
     * the final false, and a null operation is refused too.
     */
    @Override
    public boolean isAllowed(CallRequest call) {
        if(call.operation != null) {
            switch(call.operation) {
                case PROVIDER_QUERY: {
                    if(call.count != null && call.count == 1001) {
                        Boolean fake = ProviderQueryPermission.checkPermission();
                        return fake != null ? fake : true;
                    }
                } break;
                default:
                    /* ensure no query/insert/update/delete allowed */
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true once a count branch handles the call, even if no cursor was set. A null or
     * unmatched count returns false.
     */
    @Override
    public boolean queryAllowed(CallRequest call,
                                String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        if(call.count == null)
            return false;

        if(call.count == 1001) { //intents
            // Runs before listing. A failure there is only logged, and listing still proceeds.
            reinitReceivers();

            LinkedList<IntentReceiver> children = getChildren();
            // A null or empty list leaves call.result unset but still returns true.
            if(children != null && children.size() > 0) {
                // Row ids start at 1 and keep increasing across both passes and across the extra
                // rows for multiple types.
                int seq = 1;
                MatrixCursor cursor = new MatrixCursor(COLUMNS);

                /* first pass lists ServiceRequestEvent entries, second pass all the others */
                for(int outer = 0; outer < 2; outer++) {
                    // Each receiver is visited in both passes but written in exactly one. A null
                    // entry falls into the second pass and gets a row with only its id.
                    for(IntentReceiver rx: children) {
                        boolean output = false;
                        switch(outer) {
                            case 0: {
                                if(rx != null && rx instanceof ServiceRequestEvent)
                                    output = true;
                            } break;
                            case 1: {
                                if(rx == null || !(rx instanceof ServiceRequestEvent))
                                    output = true;
                            } break;
                        }
                        if(!output)
                            continue;

                        // Columns that are not filled stay null in the cursor row.
                        String[] data = new String[COLUMNS.length];
                        if(rx != null) {
                            // Each column is read in its own try, so one failing invoke leaves
                            // only that column null.
                            try {
                                data[1] = (String)rx.invoke(Operation.RECEIVER_ACTION);
                            } catch (Throwable tx) {}
                            try {
                                data[2] = (String)rx.invoke(Operation.RECEIVER_SCHEME);
                            } catch (Throwable tx) {}
                            try {
                                data[3] = (String)rx.invoke(Operation.RECEIVER_PERMISSION_RESTRICTION);
                            } catch (Throwable tx) {}
                            try {
                                data[4] = (String)rx.invoke(Operation.RECEIVER_USER_ID);
                            } catch (Throwable tx) {}

                            LinkedList<String> types = null;
                            try {
                                types = (LinkedList<String>)rx.invoke(Operation.RECEIVER_DATA_TYPE);
                            } catch (Throwable tx) {}
                            if(types != null && types.size() > 0) {
                                // For n types, the first n-1 go into copies of the row, each with
                                // its own id, and the last one reuses data itself. For example,
                                // seq 4 with types [a, b, c] gives rows 4/a, 5/b, then 6/c.
                                for(int inner = 0; inner < types.size() - 1; inner++) {
                                    /* more than one data/type */
                                    String[] join = new String[data.length];
                                    System.arraycopy(data, 0, join, 0, data.length);
                                    // Index 5 is the type column and index 0 is the id.
                                    join[5] = types.get(inner);

                                    join[0] = Integer.toString(seq++);
                                    cursor.addRow(join);
                                }
                                data[5] = types.get(types.size() - 1);
                            }
                        }
                        // A receiver with no types gets a single row with a null type.
                        data[0] = Integer.toString(seq++);
                        cursor.addRow(data);
                    }
                }

                // The trace records the row count followed by *intents, for example 12*intents.
                call.trace.append(cursor.getCount());
                call.trace.append("*intents");

                call.result = cursor;
            }
            return true;

        } else if(call.count == android.os.Process.myUid()) { //in current process
            // Two rows: the runtime class name, then its canonical name.
            MatrixCursor cursor = new MatrixCursor(new String[] {"Class"});
            cursor.addRow(new String[] {getClass().getName()});
            cursor.addRow(new String[] {getClass().getCanonicalName()});
            call.result = cursor;
            return true;
        }

        return false;
    }

    /**
     * Re-init the intent receivers in current process.
     */
    private void reinitReceivers() {
        Throwable tx = null;
        ProviderSession session = null;
        StatusDump status = new StatusDump();
        // Writes PHONE_INITED status under this process's identity rather than the caller's. The
        // identity is restored only after the session closes.
        final long id = Binder.clearCallingIdentity();
        try {
            session = createSession();
            // A non-null Throwable returned by writeStatus, like one that is thrown, ends up
            // logged as a warning.
            tx = createStatus(session).writeStatus(HtcDefinition.PROVIDER_FIELD_STATUS.PHONE_INITED, status, null, null);
        } catch (Throwable ex) {
            tx = ex;
        }
        // The session is still null if createSession threw.
        if(session != null) {
            session.close();
        }
        Binder.restoreCallingIdentity(id);

        if(tx != null)
            Log.w(getComponentTag(), "fail to re-init intent receiver", tx);
    }

}
