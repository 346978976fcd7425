/*
 * Handles CPA connection-manager work inside the mobile data service. While the CPA feature flag
 * is on, dispatch routes matching request classes, plus selected alarm and running-app events, to
 * sendRequest; everything else goes to the superclass. Request records live in cpaList, which
 * notifyHost loads once from the change-mode table of the provider session. applyCpaChanges and
 * updateApnRow work out the APN field changes, back up the original values to that table, and
 * batch the updates to the carriers provider. updateStateFromCpa and checkTimeout map connection
 * reports onto the cached connectionStatus; changeState then stores it, broadcasts it, and starts
 * or cancels a 4000 ms Handler message, whose expiry path, handleTimeout, posts a
 * RqojCpaConnectionTimeOut back to this component.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.AlarmScheduler;
import com.htc.apputil.IntentForwarder;
import com.htc.apputil.KeyManager;
import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.providers.MobileDataKddiProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

// KDDI customization component.
public class SvcpKddiCustomization extends ServiceRequest._ServiceComponent {
    /**
     * Also the base of the timer log tag; issueTimer appends "Tmr" to it.
     */
    private static final String LOG_TAG =               "MdScKddi";
    /**
     * Passed together with secondaryRequestClasses to dispatchMatching, and only consulted while
     * the CPA feature is enabled.
     */
    private static final Class[] primaryRequestClasses = {
        RqojCpaManagerRequest.class,
        RqojApnConnectionStatus.class,
        RqojCpaConnectionTimeOut.class,
        RqojCpaManagerReCheck.class,
        };
    private static final Class[] secondaryRequestClasses = {
        RqojSimStateQuery.class,
        RqojServiceStateQuery.class,
        };
    /**
     * Returned by getRequestTypes.
     */
    private static final Class[] dispatchedEventClasses = {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojCpaManagerOnOff.class,
        };
    /**
     * Carrier columns that queryApnRows keeps in addition to apnColumns; it drops every other
     * column.
     */
    private static final String[] carrierColumns = {
        "_id",
        "name",
        "numeric",
        };
    /**
     * APN fields that applyCpaChanges copies from the request into the APN values, in this order.
     * queryApnRows also accepts them.
     */
    static final String[] apnColumns = {
        "apn",
        "user",
        "password",
        "authtype",
        "dns1",
        "dns2",
        "proxy",
        "port",
        };
    /**
     * Request metadata copied into the "cpaReq" group, so that notifyCpaState, updateStateFromCpa
     * and checkTimeout can later read reqTime, PID, UID and PACKAGE from cpaList.
     */
    private static final String[] cpaInfoFields = {
        "mode",
        "reqSeqNo",
        "reqTime",
        "belongTo",
        "managerTime",
        "callerPackage",
        "UID",
        "PID",
        "PACKAGE",
        };

    /**
     * Request groups decoded from the change-mode table. notifyHost fills it only while it is
     * null, so once set it is reused rather than re-read.
     */
    LinkedList cpaList;
    /**
     * Column names from the first APN query that returned a readable cursor. Once set,
     * applyCpaChanges skips any field that is not among them.
     */
    String[] columnNames;
    /**
     * elapsedRealtime value of the last status change. It is the base for the 4000 ms and 60000 ms
     * age checks and for the hex ages written to the logs.
     */
    private Long statusTime;
    /**
     * Cached connection state. It is null until refreshConnectState or resetConnectStatus sets it
     * (0 is the fallback), and changeState unboxes it, so it must be non-null before changeState
     * runs.
     */
    Integer connectionStatus;
    /**
     * Cleared at the start of every changeState call and set only when that call actually switched
     * to a new state.
     */
    boolean stateChanged;
    /**
     * Lazily resolved carrier name column; see getNameColumn.
     */
    private String nameColumn;
    /**
     * Lazily resolved carrier numeric column, filled by queryApnRows the first time it selects by
     * numeric.
     */
    private String numericColumn;
    /**
     * Set when the host attaches; while null, the timer methods do nothing.
     */
    private Handler handler;

    public SvcpKddiCustomization() {
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Extra routing applies only while the CPA feature is enabled. First the primary and secondary
     * class match is tried, then alarm timeout 38 and running-app reports whose pid2 is 38 or 46
     * go to sendRequest. Anything else, including other timeout values, falls through to
     * super.dispatch.
     */
    @Override
    protected boolean dispatch(ServiceRequest._ServiceComponent.Request event) {
        if (MobileDataFeatures.cpaFeature.isEnabled()) {
            if (super.dispatchMatching(event, primaryRequestClasses, secondaryRequestClasses)) {
                return true;
            } else if (event instanceof RqojAlarmTimeout) {
                RqojAlarmTimeout alarmTimeout = (RqojAlarmTimeout) event;
                switch (alarmTimeout.timeout) {
                    case 38:
                        return sendRequest(event);
                }
            } else if (event instanceof RqojPhoneRunningApp) {
                RqojPhoneRunningApp phoneRunningApp = (RqojPhoneRunningApp) event;
                // pid2 is boxed, so the null check keeps the switch from unboxing null.
                if (phoneRunningApp.pid2 != null) {
                    switch (phoneRunningApp.pid2) {
                        case 38:
                        case 46:
                            return sendRequest(event);
                    }
                }
            }
        }

        return super.dispatch(event);
    }

    @Override
    protected Class[] getRequestTypes() {
        return dispatchedEventClasses;
    }

    /**
     * The timer handler exists only from this point on, so the timer methods do nothing before the
     * host attaches. The handler gets a back reference to this component. A later attach replaces
     * it, and after that hasPendingTimer and cancelTimer see only the new handler.
     */
    @Override
    protected void onHostAttached(Object host) {
        super.onHostAttached(host);
        KddiLogHandler timer = new KddiLogHandler();
        timer.customization = this;
        handler = timer;
    }

    /**
     * Each call returns a new CpaRequestHandler bound to this component.
     */
    @Override
    public WorkRequest createTask() {
        return new CpaRequestHandler(this);
    }

    /**
     * A queued timer message makes the component report itself as not idle, until the timer fires
     * or is cancelled.
     */
    @Override
    public boolean isIdle(boolean considerQueue) {
        return super.isIdle(considerQueue) && !hasPendingTimer();
    }

    /**
     * Sets the enabled flag of the MobileDataKddiProvider component for userId to the value of
     * disable. The write happens only when the current flag differs or could not be read. Returns
     * the unwrapped error of the read or of the write (the write's error wins), or null. With no
     * service or prefs it does nothing and returns null.
     */
    Throwable setProviderFlag(Integer userId, boolean disable, StringBuilder log) {
        MdServiceComponent service;
        MultiUserHelper multiUserHelper;
        Boolean current;
        Throwable error0;

        current = null;
        error0 = null;
        service = getService();
        if (service != null) {
            multiUserHelper = service.getPrefs();
        } else {
            multiUserHelper = null;
        }
        if (multiUserHelper != null) {
            try {
                current = multiUserHelper.isComponentEnabled(userId, MobileDataKddiProvider.class);
            } catch (Throwable e) {
                error0 = ReflectionHelper.unwrapThrowable(e);
            }
            // Example: current TRUE with disable true skips the write, current TRUE with disable
            // false writes, and a null current always writes.
            if (current != null ? (current.booleanValue() != disable) : true) {
                try {
                    multiUserHelper.setComponentEnabled(userId, MobileDataKddiProvider.class, disable);
                } catch (Throwable e1) {
                    error0 = ReflectionHelper.unwrapThrowable(e1);
                }
                // Appended only when a write was attempted: " required" followed by the previous
                // flag as 1, 0 or -.
                if (log != null) {
                    log.append(" required" );
                    appendBoolFlag(log, current);
                }
            }
        }
        return error0;
    }

    /**
     * True when name is in basicSet or, failing that, in extendedSet. A null result from
     * MobileDataUtils.indexOf is taken as no match. applyCpaChanges passes null as extendedSet to
     * test against the cached provider columns only.
     */
    private boolean matchesColumn(String name, String[] basicSet, String[] extendedSet) {
        Integer matched;
        boolean matches;

        matched = MobileDataUtils.indexOf(name, basicSet);
        if (matched == null) {
            matched = MobileDataUtils.indexOf(name, extendedSet);
        }
        matches = matched != null;
        return matches;
    }

    /**
     * Appends one param, named after cpaReq, that stores the string form of data[key] under
     * valueId, read with the getter that matches type. Nothing happens unless every argument is
     * non-null and the bundle contains key. Example: type Long with 42 stored gives "42". A null
     * String becomes "", while other types go through toString and keep a null value when the
     * entry is null.
     */
    void putBundleValue(Bundle data, String key, Class type, CpaRequest cpaReq, String valueId) {
        CpaParam param;

        if ((data != null) && (key != null) && data.containsKey(key) &&
                (type != null) && (cpaReq != null) && (valueId != null)) {
            param = new CpaParam(cpaReq.name);
            param.setKey(valueId);
            if(type == String.class) {
                param.value = data.getString(key);
                if (param.value == null) param.value = "";
            } else if (type == Long.class) {
                param.value = Long.toString(data.getLong(key));
            } else if (type == Integer.class) {
                param.value = Integer.toString(data.getInt(key));
            } else if (type == Boolean.class) {
                param.value = Boolean.toString(data.getBoolean(key));
            } else {
                Object value;
                value = data.get(key);
                if (value != null) param.value = value.toString();
            }
            // Creates the list for a request that has none, so the add below always has a target.
            if (cpaReq.params == null) cpaReq.params = new LinkedList<CpaParam>();
            if (cpaReq.params != null) {
                cpaReq.params.add(param);
            }
        }
    }

    /**
     * Loads cpaList once. It reads every change-mode row through the provider session, turns each
     * row into a param (kGroup to name, kField to key, kValue to value, kRaw to encrypted bytes),
     * decrypts it with the service key, and groups the params into requests by name. Returns the
     * first query, read or close error, or IllegalAccessException when there is no session.
     * Because the list is created before reading, a failed read still leaves an empty non-null
     * cpaList that later calls will not reload.
     */
    final Throwable notifyHost() {
        MdServiceComponent service;
        ProviderSession session;
        Cursor cursor;
        CpaParam param;
        CpaRequest cpaReq;
        LinkedList<CpaParam> paramList;
        String name;
        boolean more;
        int nameIndex;
        int keyIndex;
        int valueIndex;
        int dataIndex;
        int count;
        Throwable error0;
        Throwable error1;
        KeyManager key;

        error0 = null;
        if (cpaList == null) {
            service = getService();
            session = service != null ? service.getProvider() : null;
            if (session != null) {
                cpaList = new LinkedList<CpaRequest>();
                paramList = new LinkedList<CpaParam>();

                // load raw data
                cursor = null;
                count = 0;
                more = true;
                nameIndex = -1;
                keyIndex = -1;
                valueIndex = -1;
                dataIndex = -1;
                SystemClock.elapsedRealtime();
                try {
                    cursor = session.query2("kddiChangeMode", null, null, null, null);
                    if (cursor != null) {
                        count = cursor.getCount();
                        // Column indexes are resolved only when there are rows and the cursor can
                        // move to the first one; otherwise they stay -1 and no rows are parsed.
                        if ((count > 0) && cursor.moveToFirst()) {
                            nameIndex = cursor.getColumnIndex("kGroup");
                            keyIndex = cursor.getColumnIndex("kField");
                            valueIndex = cursor.getColumnIndex("kValue");
                            dataIndex = cursor.getColumnIndex("kRaw");
                        }
                    }
                    error1 = null;
                } catch (Throwable e) {
                    error1 = e;
                }

                // parse raw data
                if (cursor != null) {
                    // All four columns must exist. A non-empty result with a missing column
                    // becomes a NoSuchFieldException that lists the indexes, for example "db index
                    // 0/1/-/3" when kValue is absent.
                    if ((error1 == null) && (nameIndex >= 0) && (keyIndex >= 0) &&
                            (valueIndex >= 0) && (dataIndex >= 0)) {
                        do {
                            param = new CpaParam("unknown");
                            // A failing getter leaves the param partly filled (name "unknown" if
                            // the first read failed) and records only the first error. The row is
                            // still added.
                            try {
                                param.name = cursor.getString(nameIndex);
                                param.setKey(cursor.getString(keyIndex));
                                param.value = cursor.getString(valueIndex);
                                if (!cursor.isNull(dataIndex)) {
                                    param.encryptedBytes = cursor.getBlob(dataIndex);
                                }
                            } catch (Throwable e) {
                                if (error1 == null) error1 = e;
                            }
                            paramList.add(param);

                            // A moveToNext failure ends the loop instead of escaping the method.
                            try {
                                more = cursor.moveToNext();
                            } catch (Throwable e) {
                                if (error1 == null) {
                                    error1 = e;
                                }
                                more = false;
                            }
                        } while (more);
                    } else if ((count > 0) && (error1 == null)) {
                        StringBuilder buf;

                        buf = new StringBuilder();
                        buf.append("db index ");
                        appendIntOrDash(buf, nameIndex, -1);
                        buf.append('/');
                        appendIntOrDash(buf, keyIndex, -1);
                        buf.append('/');
                        appendIntOrDash(buf, valueIndex, -1);
                        buf.append('/');
                        appendIntOrDash(buf, dataIndex, -1);
                        error1 = new NoSuchFieldException(buf.toString());
                    }

                    try {
                        cursor.close();
                    } catch (Throwable e) {
                        if (error1 == null) error1 = e;
                    }
                }
                error0 = error1;
                SystemClock.elapsedRealtime();

                // decrypt raw data
                key = null;
                // The key is fetched from the service once, at the first non-null param. Without a
                // service it stays null, and decryptValue receives null.
                for (CpaParam p : paramList) {
                    if (p == null) continue;
                    if ((key == null) && (service != null)) {
                        key = service.trackTime(true);
                    }
                    p.decryptValue(key);

                    name = p.name;
                    // Rows with an empty group name are collected under "unknown".
                    if (TextUtils.isEmpty(name)) name = "unknown";
                    // Groups are matched by name, so cpaList keeps groups in first-seen order,
                    // with each group's params in row order.
                    cpaReq = CpaRequest.findRequest(cpaList, name);
                    if (cpaReq == null) {
                        cpaReq = new CpaRequest(name);
                        cpaList.add(cpaReq);
                    }
                    cpaReq.params.add(p);
                }
            } else {
                error0 = new IllegalAccessException("no ss");
            }
        }
        return error0;
    }

    /**
     * Loads CheckActivity from another package through ReflectionHelper. It invokes the
     * parameterless executable looked up with a null name to get an object, then calls
     * allowSkip(Context) on that object and returns the Boolean result. Returns false when the
     * class or either executable is not found, and null when getting the object or making the call
     * fails, returns null, or returns a non-Boolean (the cast failure is caught).
     */
    final Boolean checkTetheringGuard() {
        ReflectionHelper tgHelper;
        Object executables;
        Boolean tasksAlive;
        Object executable;
        Object object;
        Class klazz;

        tasksAlive = false;
        tgHelper = new ReflectionHelper(getContext(), "com.tetheringguard.disable");
        tgHelper.configure(false, "com.android.phone", true);

        klazz = tgHelper.loadClass("com.tetheringguard.disable.CheckActivity");
        if (klazz != null) {
            executable = ReflectionHelper.getExecutable(klazz, null, new Class[]{});
            executables = ReflectionHelper.getExecutable(klazz, "allowSkip", new Class[]{ Context.class });
            if ((executable != null) && (executables != null)) {
                try {
                    object = ReflectionHelper.invokeExecutable(executable, null);
                } catch (Throwable e) {
                    ReflectionHelper.unwrapThrowable(e);
                    object = null;
                }
                tasksAlive = null;
                try {
                    tasksAlive = object != null ? (Boolean) ReflectionHelper.invokeExecutable(executables, object, getContext()) : null;
                } catch (Throwable e) {
                }
            }
        }

        return tasksAlive;
    }

    /**
     * Adds numeric when it is non-empty. Otherwise it adds prefixes of mvno: the first 6
     * characters when there are at least 6, then the first 5, or the whole string if it is
     * shorter. Example: "abcdefg" adds "abcdef" and "abcde", while "abcd" adds only "abcd". A null
     * list or empty mvno adds nothing.
     */
    private void addApnKey(LinkedList apnKeys, String mvno, String numeric) {
        int strLength;

        if ((apnKeys != null) && !TextUtils.isEmpty(mvno)) {
            if (TextUtils.isEmpty(numeric)) {
                strLength = mvno.length();
                if (strLength >= 6) apnKeys.add(mvno.substring(0, 6));
                apnKeys.add(mvno.substring(0, Math.min(strLength, 5)));
            } else {
                apnKeys.add(numeric);
            }
        }
    }

    /**
     * Builds APN lookup keys in order. The SIM operator numeric is read from the system property
     * whose name comes reflectively from TelephonyProperties.PROPERTY_ICC_OPERATOR_NUMERIC; any
     * failure leaves it null. Every APN entry that is not disabled and not on slot 1 then adds its
     * keys through addApnKey. Duplicate keys are kept, so one operator can appear several times.
     */
    LinkedList buildApnKeys(LinkedList apnList, LinkedList simList) {
        ReflectionHelper helper;
        SystemPropertiesReader systemProperties;
        Object keyAlias;
        String hSimOperator;
        boolean hadPrivateApns;
        LinkedList<String> apnKeys;

        hSimOperator = null;
        apnKeys = new LinkedList<String>();
        try {
            helper = new ReflectionHelper(null, null);
            keyAlias = helper.getFieldValue("com.android.internal.telephony.TelephonyProperties",
                    "PROPERTY_ICC_OPERATOR_NUMERIC", (Object) null);
            systemProperties = new SystemPropertiesReader();
            hSimOperator = systemProperties.getString((String) keyAlias);
        } catch (Throwable e) {
        }

        hadPrivateApns = false;
        // With an operator numeric, each SIM whose apnProtocol starts with it adds the numeric
        // once. The per-SIM prefixes further down are then skipped, even when no SIM matched.
        if (!TextUtils.isEmpty(hSimOperator)) {
            if ((simList != null) && (simList.size() > 0)) {
                for (SimStateInfo sim : (LinkedList<SimStateInfo>) simList) {
                    if (sim == null) continue;
                    // A null apnProtocol counts as not matching.
                    if(sim.apnProtocol != null ? !sim.apnProtocol.startsWith(hSimOperator) : true) continue;
                    apnKeys.add(hSimOperator);
                }
            }
            hadPrivateApns = true;
        }
        if ((apnList != null) && (apnList.size() > 0)) {
            for (ApnStateInfo apn : (LinkedList<ApnStateInfo>) apnList) {
                if (apn == null) continue;
                // A null enabled or slotId counts as enabled and not slot 1, so such entries are
                // kept.
                if((apn.enabled != null ? !apn.enabled : false)) continue;
                if((apn.slotId != null ? apn.slotId.intValue() == 1 : false)) continue;
                addApnKey(apnKeys, apn.apnName, apn.apnProtocol);
            }
        }
        if (!hadPrivateApns) {
            if ((simList != null) && (simList.size() > 0)) {
                for (SimStateInfo sim : (LinkedList<SimStateInfo>) simList) {
                    if (sim == null) continue;
                    addApnKey(apnKeys, sim.apnProtocol, sim.apnRoamingProtocol);
                }
            }
        }
        return apnKeys;
    }

    /**
     * Reads Telephony.Carriers.NAME reflectively on first use and caches it. An empty read falls
     * back to "name", so the cached value is never empty.
     */
    private String getNameColumn() {
        if (nameColumn == null) {
            nameColumn = MobileDataUtils.readStaticString("android.provider.Telephony$Carriers", "NAME");
            if (TextUtils.isEmpty(nameColumn)) nameColumn = "name";
        }
        return nameColumn;
    }

    /**
     * Queries the carriers provider and returns one "apnStored" request per row, holding only
     * carrierColumns and apnColumns fields, or null when nothing was read. The selection uses the
     * first non-empty of apnId (by _id), numeric (numeric column) or mvno (name column). With none
     * of them it queries the preferapn path under contentUri without a selection. Query and cursor
     * errors do not leave this method; the caller sees only null or fewer rows.
     */
    LinkedList queryApnRows(ProviderSession session, Uri contentUri, String apnId, String numeric, String mvno) {
        String selectClause;
        String[] selectArgs;
        CpaRequest apnReq;
        Cursor cursor;
        boolean hasData;
        int columnCount;
        int rowCount;
        String pathSegment;
        Throwable error0;
        Throwable error1;
        LinkedList<CpaRequest> rowList;

        rowList = null;

        if ((session != null) && (contentUri != null)) {
            pathSegment = contentUri.getPath();
            selectClause = null;
            selectArgs = null;

            if (!TextUtils.isEmpty(apnId)) {
                selectClause = "_id".concat(" = ?");
                selectArgs = new String[] { apnId };
            } else if (!TextUtils.isEmpty(numeric)) {
                // Resolved once like getNameColumn, falling back to "numeric".
                if (numericColumn == null) {
                    numericColumn = MobileDataUtils.readStaticString("android.provider.Telephony$Carriers",
                            "NUMERIC");
                    if (TextUtils.isEmpty(numericColumn)) numericColumn = "numeric";
                }

                selectClause = numericColumn.concat(" = ?");
                selectArgs = new String[] { numeric };
            } else if (!TextUtils.isEmpty(mvno)) {
                selectClause = getNameColumn().concat(" = ?");
                selectArgs = new String[] { mvno };
            } else {
                pathSegment = Uri.withAppendedPath(contentUri, "preferapn").getPath();
            }

            try {
                cursor = session.query2(pathSegment, null, selectClause, selectArgs, null);
                error0 = null;
            } catch (Throwable error) {
                error0 = error;
                cursor = null;
            }
            if (cursor != null) {
                columnCount = 0;
                rowCount = 0;
                hasData = false;
                error1 = error0;

                try {
                    rowCount = cursor.getCount();
                    columnCount = cursor.getColumnCount();
                    // Only the first readable cursor sets columnNames. Later applyCpaChanges calls
                    // filter APN fields against it.
                    if (columnNames == null) columnNames = cursor.getColumnNames();
                } catch (Throwable thr) {
                    if (error1 == null) error1 = thr;
                }
                if (rowCount > 0) {
                    try {
                        // rowList is created only when there is at least one row and one column,
                        // so an empty result gives null rather than an empty list.
                        hasData = cursor.moveToFirst() && (columnCount > 0);
                        if (hasData) rowList = new LinkedList<CpaRequest>();
                    } catch (Throwable thr) {
                        if (error1 == null) error1 = thr;
                    }
                }
                while (hasData) {
                    apnReq = new CpaRequest("apnStored");
                    for (int i = 0; i < columnCount; i++) {
                        CpaParam apnParam;

                        apnParam = new CpaParam(apnReq.name);

                        try {
                            apnParam.setKey(cursor.getColumnName(i));
                            // Unlisted columns are dropped. A listed column whose cell is null is
                            // kept with no value.
                            if (!matchesColumn(apnParam.key, carrierColumns, apnColumns)) {
                                apnParam = null;
                            } else if (!cursor.isNull(i)) {
                                // Blob cells keep their bytes in encryptedBytes and have the param
                                // name cleared. All other types are read as text.
                                if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                                    apnParam.value = cursor.getString(i);
                                } else {
                                    apnParam.name = null;
                                    apnParam.encryptedBytes = cursor.getBlob(i);
                                }
                            }
                        } catch (Throwable error) {
                            error1 = (error1 == null) ? error : error1;
                        }
                        if (apnParam != null) {
                            apnReq.params.add(apnParam);
                        }
                    }

                    // A row in which every column was dropped is not added.
                    if ((rowList != null) && (apnReq.params != null) && (apnReq.params.size() > 0)) {
                        rowList.add(apnReq);
                    }

                    hasData = false;
                    // Any moveToNext failure simply ends the row loop.
                    try {
                        hasData = cursor.moveToNext();
                    } catch (Throwable error) {
                    }
                }

                try {
                    cursor.close();
                    cursor = null;
                } catch (Throwable error) {
                }
            }
        }

        return rowList;
    }

    /**
     * Returns the first row that has an _id and matches ref1, either by _id (only when loosely is
     * true) or by the name column value. Rows without _id are never chosen. A null ref1, or null
     * or empty rows, give null. TextUtils.equals treats two nulls as equal, so a reference param
     * with no value matches a row whose value is also null.
     */
    private CpaRequest findMatchingApn(CpaRequest ref1, LinkedList rows, boolean loosely) {
        CpaParam p;
        CpaParam p1;
        CpaParam p2;
        CpaRequest chosen;
        CpaRequest apn;

        chosen = null;
        if ((rows != null) && (rows.size() > 0)) {
            p1 = null;
            p2 = null;
            if (ref1 != null) {
                p1 = (loosely) ? ref1.findParam("_id") : null;
                p2 = ref1.findParam(this.getNameColumn());
            }

            // first row that matches the reference by id or by name
            for (int i = 0; (chosen == null) && (i < rows.size()); i++) {
                apn = (CpaRequest) rows.get(i);
                if (apn == null) continue;
                p = apn.findParam("_id");
                if (p == null) continue;

                // An _id match takes this row and ends the loop, since the loop condition checks
                // chosen.
                if ((p1 != null) && TextUtils.equals(p.value, p1.value)) {
                    chosen = apn;
                    continue;
                }

                if (p2 != null) {
                    p = apn.findParam(this.getNameColumn());
                    if ((p != null) && TextUtils.equals(p.value, p2.value)) chosen = apn;
                }
            }
        }

        return chosen;
    }


    /**
     * Picks a row from list in priority order: the stored APN by _id or name, then a row named
     * "CPA", then the rollback APN by name only. Example: when stored is null, no row is named
     * "CPA", and a row shares the rollback APN's name, that row is returned. If all three fail,
     * the result is null.
     */
    CpaRequest chooseApn(CpaRequest rollback, CpaRequest stored, LinkedList list) {
        CpaParam p;
        CpaRequest avail;
        CpaRequest chosen;

        // 1. match the stored APN
        chosen = null;
        if (chosen == null) chosen = findMatchingApn(stored, list, true);

        // 2. default CPA APN
        if (chosen == null) {
            // A reference made up only of the name column set to "CPA", so this step can match by
            // name alone.
            avail = new CpaRequest("factoryDef");
            p = new CpaParam(avail.name);
            p.setKey(this.getNameColumn());
            p.value = "CPA";
            avail.params.add(p);
            chosen = findMatchingApn(avail, list, false);
        }

        // 3. match the rollback APN
        if (chosen == null) chosen = findMatchingApn(rollback, list, false);

        return chosen;
    }

    /**
     * Sends a RunningAppProcessInfo query to the phone with code 38 when connected or 46
     * otherwise. These are the pid2 values that dispatch accepts. reqTime is sent as the sequence,
     * together with pid, uid and package. Sends nothing and returns null when none of pid, uid or
     * package is known. Returns IllegalStateException when there is no service; otherwise it
     * returns the send error.
     */
    Throwable notifyCpaState(CpaRequest cpaReq, boolean connected) {
        MdServiceComponent service;
        CpaParam callerParam;
        CpaParam appParam;
        Bundle event;
        Integer pid;
        Integer uid;
        String pkgName;
        Long seq;
        Throwable error1;

        error1 = null;
        if (cpaReq != null) {
            seq = null;
            try {
                // Long.valueOf throws on missing or non-numeric text, and the empty catch turns
                // that into null; the same holds for PID and UID below.
                seq = Long.valueOf(cpaReq.getValue("reqTime"));
            } catch (Throwable e) {
            }

            pid = null;
            try {
                pid = Integer.valueOf(cpaReq.getValue("PID"));
            } catch (Throwable e) {
            }

            uid = null;
            try {
                uid = Integer.valueOf(cpaReq.getValue("UID"));
            } catch (Throwable e) {
            }

            appParam = cpaReq.findParam("PACKAGE");
            callerParam = cpaReq.findParam("callerPackage");
            pkgName = null;
            // PACKAGE wins. A PACKAGE param whose value is null falls through to callerPackage.
            if ((pkgName == null) && (appParam != null)) pkgName = appParam.value;
            if ((pkgName == null) && (callerParam != null)) pkgName = callerParam.value;

            if ((pid != null) || (uid != null) ||
                    !TextUtils.isEmpty(pkgName)) {
                service = getService();
                if (service != null) {
                    event = new Bundle();
                    if (pid != null) event.putInt("pid", pid);
                    if (uid != null) event.putInt("uid", uid);
                    if (!TextUtils.isEmpty(pkgName)) event.putString("pkg", pkgName);
                    error1 = service.sendToPhone(
                            "RunningAppProcessInfo",
                            connected ? Integer.valueOf(38) : Integer.valueOf(46),
                            seq,
                            event);
                } else {
                    error1 = new IllegalStateException();
                }
            }
        }

        return error1;
    }

    /**
     * Checks a running-app reply against a request. When either side has a time, both must have
     * one and the reply's uptime must equal reqTime, or the result is null. On a match the result
     * is TRUE when package names are listed, except FALSE when the level is at least 21 and
     * processState equals IMPORTANCE_GONE. No package names gives FALSE. appInfo must be non-null,
     * and log must be non-null wherever a marker is appended.
     */
    Boolean checkProcessState(CpaRequest cpaReq, RqojPhoneRunningApp appInfo, StringBuilder log) {
        MdServiceComponent service;
        Boolean state;
        int phoneApiLevel;
        Long seq;
        boolean matches;
        Integer value;

        state = null;
        seq = null;
        matches = true;

        try {
            seq = Long.valueOf(cpaReq.getValue("reqTime"));
        } catch (Throwable e) {
        }
        // Both times null still counts as a match. Differing times fail without a log marker, and
        // a one-sided time logs " eT".
        if ((seq != null) || (appInfo.uptime != null)) {
            if ((seq != null) && (appInfo.uptime != null)) {
                matches = seq.longValue() == appInfo.uptime.longValue();
            } else {
                log.append(" eT");
                matches = false;
            }
        }

        if (matches) {
            if ((appInfo.packageNames != null) && (appInfo.packageNames.length > 0)) {
                service = getService();
                // Compared against API levels. Without a service the local level from
                // MobileDataUtils is used.
                phoneApiLevel = service != null ? service.getHostService() : MobileDataUtils.getApiLevel();

                if (phoneApiLevel >= 21) {
                    value = MobileDataUtils.readStaticInteger(
                            "android.app.ActivityManager$RunningAppProcessInfo",
                            "IMPORTANCE_GONE");
                    // From API 21, FALSE if processState equals IMPORTANCE_GONE.
                    if (value != null ? value.equals(appInfo.processState) : false) {
                        state = Boolean.FALSE;
                        log.append(" eG");
                    }
                }

                if (state == null) state = Boolean.TRUE;
            } else {
                state = Boolean.FALSE;
                log.append(" eP");
            }
        }
        return state;
    }

    /**
     * Works out the APN values to write and the change-mode records. With kddiCpa present it
     * queues a table delete, then builds three groups: "origional" with the values to restore,
     * "replaceBy" with the applied values, and "cpaReq" with the request and cpaInfoFields. If any
     * rows result, it runs the delete and bulk-inserts the groups. Without kddiCpa it restores
     * fields from rollbackApn and leaves the delete queued in batch0s. In both cases
     * commitBuffer[0] gets the values to write, or null. Returns the delete or insert error.
     */
    final Throwable applyCpaChanges(ServiceRequest._ServiceComponent.Request event,
            ArrayList batch0s, CpaRequest originalApn, CpaRequest stubApn, CpaRequest rollbackApn,
            CpaRequest storedApn, CpaRequest kddiCpa,
            ContentValues[] commitBuffer,
            StringBuilder log) {
        MdServiceComponent service;
        ProviderSession session;
        KeyManager key;
        ContentValues apnPreferences;
        CpaParam p;
        CpaParam cp;
        CpaRequest origionalReq;
        CpaRequest replaceReq;
        CpaRequest cpaInfoReq;
        CpaRequest backupApn;
        ArrayList batch;
        Throwable error0;
        Throwable error1;
        Boolean source;
        boolean preferPrior;
        boolean preferStored;
        StringBuilder buf;
        String fieldName;

        error1 = null;
        // preferStored starts true when there is no original APN. The loop below also sets it when
        // any stored field differs from originalApn or is missing there.
        preferStored = (originalApn == null);

        // analyze data
        preferPrior = false;
        // preferPrior is set when the stored APN has an _id that differs from the stub's _id, or
        // when the stub or its _id is missing. Example: stored _id "5" with stub _id "5" gives
        // false, and with stub _id "7" gives true.
        if ((storedApn != null) && (storedApn.params != null)) {
            for (CpaParam param: (LinkedList<CpaParam>) storedApn.params) {
                if (param == null) continue;
                if (TextUtils.equals(param.key, "_id")) {
                    if (stubApn != null) {
                        p = stubApn.findParam("_id");
                        if (p != null) preferPrior = !TextUtils.equals(param.value, p.value);
                        else {
                            preferPrior = true;
                            if (isVerbose()) {
                                Log.w(getLogTag(), "[DEV] prefer APN without id");
                            }
                        }
                    } else {
                        preferPrior = true;
                    }
                } else if (!preferStored) {
                    p = originalApn.findParam(param.key);
                    if (p != null ? !TextUtils.equals(param.value, p.value) : true) {
                        preferStored = true;
                    }

                    if (p == null) {
                        if (isVerbose()) {
                            Log.w(getLogTag(), "[DEV] CPA APN without field: " + param.key);
                        }
                    }
                }
            }
        }
        // Appends " chge" and two flag digits, for example " chge10" when preferPrior is true and
        // preferStored is false.
        if (log != null) {
            log.append(" chge");
            appendBoolFlag(log, Boolean.valueOf(preferPrior));
            appendBoolFlag(log, Boolean.valueOf(preferStored));
        }

        // build data
        apnPreferences = new ContentValues();
        if (kddiCpa != null) {
            // The old table contents are queued for deletion first, so the inserts below replace
            // them rather than add to them.
            addDeleteOp(batch0s);

            origionalReq = new CpaRequest("origional");
            replaceReq = new CpaRequest("replaceBy");
            cpaInfoReq = new CpaRequest("cpaReq");

            for (int i = 0; i < apnColumns.length; i++) {
                fieldName = apnColumns[i];
                buf = null;
                if (isVerbose()) {
                    buf = new StringBuilder();
                    buf.append("[DEV] CPA request field - ");
                    buf.append(fieldName);
                }

                p = kddiCpa.findParam(fieldName);
                // A field missing from the cached provider columns is skipped entirely: it is
                // neither written nor backed up.
                if ((columnNames != null) && !matchesColumn(fieldName, columnNames, null)) {
                    if (buf != null) buf.append( " incompatible");
                } else if (p != null) {
                    if (buf != null) {
                        if (p.value != null) {
                            buf.append(" : [");
                            buf.append("password".equals(fieldName) ? "***" : p.value);
                            buf.append(']');
                        } else {
                            buf.append(" : null");
                        }
                    }

                    // ignore same value
                    cp = null;
                    // The baseline for comparison is originalApn when present, otherwise
                    // storedApn, but only while preferStored is false. An equal value is not
                    // written, yet it is still backed up and recorded below.
                    source = null;
                    if (originalApn != null) {
                        cp = originalApn.findParam(fieldName);
                        source = Boolean.TRUE;
                    } else if (!preferStored && (storedApn != null)) {
                        cp = storedApn.findParam(fieldName);
                        source = Boolean.FALSE;
                    }
                    if ((cp != null) && TextUtils.equals(cp.value, p.value)) {
                        if (buf != null) {
                            buf.append(" (ignore");
                            appendBoolFlag(buf, source);
                            buf.append(')');
                        }
                    } else {
                        apnPreferences.put(fieldName, p.value);
                    }

                    // back up the current value
                    cp = null;
                    source = null;
                    // The backup value comes from rollbackApn when preferStored is false and the
                    // field exists there, otherwise from originalApn. Example: with preferStored
                    // true, only originalApn is consulted.
                    if (!preferStored && (rollbackApn != null)) {
                        cp = rollbackApn.findParam(fieldName);
                        source = Boolean.FALSE;
                    }
                    if ((cp == null) && (originalApn != null)) {
                        cp = originalApn.findParam(fieldName);
                        source = Boolean.TRUE;
                    }
                    if (cp != null) {
                        origionalReq.params.add(cp.copyWithName(origionalReq.name));
                    } else if (buf != null) {
                        buf.append( ", no origional");
                        appendBoolFlag(buf, source);
                        buf.append(" value to backup");
                    }

                    // The request value is recorded twice, as the applied value and inside the
                    // request group, each copy named after its group.
                    replaceReq.params.add(p.copyWithName(replaceReq.name));
                    cpaInfoReq.params.add(p.copyWithName(cpaInfoReq.name));
                } else { // no CPA value, fall back to the rollback value
                    if (buf != null) buf.append( " missing");
                    // Only while preferStored is false; otherwise a field missing from the request
                    // is left unchanged.
                    if (!preferStored && (rollbackApn != null)) {
                        cp = rollbackApn.findParam(fieldName);
                        if (cp != null) {
                            apnPreferences.put(fieldName, cp.value);
                            if (buf != null) {
                                buf.append(", rollback to: ");
                                buf.append("password".equals(fieldName) ? "***" : cp.value);
                            }
                        }
                    }
                }
                if (buf != null) Log.d(getLogTag(), buf.toString());
            }

            if (isVerbose()) {
                buf = new StringBuilder();
                buf.append("[DEV] select APN");
            } else {
                buf = null;
            }

            // The _id to back up defaults to the rollback APN unless preferPrior is set. When
            // originalApn carries a non-empty _id and either preferPrior is set or there is no
            // rollback APN, the stub is used instead.
            source = null;
            backupApn = null;
            if (!preferPrior) {
                source = Boolean.FALSE;
                backupApn = rollbackApn;
            }

            if (originalApn != null) {
                p = originalApn.findParam("_id");
                if ((p != null) && !TextUtils.isEmpty(p.value)) {
                    cp = null;
                    // Baseline _id: the stub's, or the stored APN's when there is no stub and
                    // preferPrior is false.
                    if (stubApn != null) {
                        cp = stubApn.findParam("_id");
                    } else if (!preferPrior && (storedApn != null)) {
                        cp = storedApn.findParam("_id");
                    }

                    if (buf != null) {
                        if (p.value != null) {
                            buf.append(" : [");
                            buf.append(p.value);
                            buf.append(']');
                        } else {
                            buf.append(" : null");
                        }
                    }

                    if (preferPrior || (rollbackApn == null)) {
                        source = Boolean.TRUE;
                        backupApn = stubApn;
                    }

                    // ignore same value
                    if ((cp != null) && TextUtils.equals(cp.value, p.value)) {
                        if (buf != null) {
                            buf.append(" (ignore");
                            appendBoolFlag(buf, source);
                            buf.append(')');
                        }
                    } else {
                        apnPreferences.put("_id", p.value);
                    }

                    replaceReq.params.add(p.copyWithName(replaceReq.name));
                } else if (buf != null) {
                    buf.append(" invalid");
                }
            }

            // The backup _id is recorded in origional only when it is non-empty.
            if (backupApn != null) {
                p = backupApn.findParam("_id");
                if ((p != null) && !TextUtils.isEmpty(p.value)) {
                    origionalReq.params.add(p.copyWithName(origionalReq.name));
                } else if (buf != null) {
                    buf.append(", invalid origional");
                    appendBoolFlag(buf, source);
                    buf.append(" value to backup");
                }
            } else if (buf != null) {
                buf.append(", no origional");
                appendBoolFlag(buf, source);
                buf.append(" value to backup");
            }

            if (buf != null) Log.d(getLogTag(), buf.toString());

            // cpaInfoFields are copied without a column filter, because they are only stored in
            // the change-mode table and never written to the APN.
            for (int i = 0; i < cpaInfoFields.length; i++) {
                fieldName = cpaInfoFields[i];
                buf = null;
                if (isVerbose()) {
                    buf = new StringBuilder();
                    buf.append("[DEV] CPA info field - ");
                    buf.append(fieldName);
                }

                p = kddiCpa.findParam(fieldName);
                if (p != null) {
                    if (buf != null) {
                        if (p.value != null) {
                            buf.append(" : [");
                            buf.append(p.value);
                            buf.append(']');
                        } else {
                            buf.append(" : null");
                        }
                    }

                    cpaInfoReq.params.add(p.copyWithName(cpaInfoReq.name));
                } else if (buf != null) {
                    buf.append( " missing");
                }
                if (buf != null) Log.d(getLogTag(), buf.toString());
            }

            service = getService();
            if (service != null) {
                key = service.trackTime(true);
                session = service.getProvider();
                if (session != null) {
                    // The nested calls build one list in the order origional, replaceBy, cpaReq.
                    // The innermost non-empty group creates the list, so it stays null when all
                    // three groups are empty.
                    batch = buildChangeValues(key, cpaInfoReq,
                            buildChangeValues(key, replaceReq,
                                    buildChangeValues(key, origionalReq, null)));
                    if ((batch != null) && (batch.size() > 0)) {
                        // The queued delete runs only when there is something to insert, and
                        // batch0s is cleared once it has been submitted. A delete error is
                        // returned only if the insert succeeds; an insert error replaces it.
                        if (batch0s.size() > 0) {
                            try {
                                session.applyBatch2(batch0s);
                                error0 = null;
                            } catch (Throwable thr) {
                                error0 = thr;
                            }
                            batch0s.clear();
                        } else {
                            error0 = null;
                        }
                        ContentValues[] rows = new ContentValues[batch.size()];
                        try {
                            batch.toArray(rows);
                            session.bulkInsert2("kddiChangeMode", rows);
                            error1 = error0;
                        } catch (Throwable thr) {
                            error1 = thr;
                        }
                    }
                    // Appends the group sizes, for example " add3+4+9" for three backup, four
                    // applied and nine request params.
                    if (log != null) {
                        log.append(" add");
                        log.append((origionalReq != null) && (origionalReq.params != null) ?
                                origionalReq.params.size() :
                                0);
                        log.append('+');
                        log.append((replaceReq != null) && (replaceReq.params != null) ?
                                replaceReq.params.size() :
                                0);
                        log.append('+');
                        log.append((cpaInfoReq != null) && (cpaInfoReq.params != null) ?
                                cpaInfoReq.params.size() :
                                0);
                    }
                }
            }
        } else {
            // Without a request, a rollback _id is restored only when preferPrior is false. Other
            // fields are restored only when preferStored is false and the column exists among the
            // cached provider columns.
            if (rollbackApn != null && rollbackApn.params != null) {
                for (CpaParam param : (LinkedList<CpaParam>) rollbackApn.params) {
                    if (param == null)
                        continue;
                    buf = null;
                    if (isVerbose()) {
                        buf = new StringBuilder();
                        buf.append("[DEV] rollback field - ");
                        buf.append(param.key);
                        if (param.value != null) {
                            buf.append(" : [");
                            buf.append(TextUtils.equals(param.key, "password") ? "***" : param.value);
                            buf.append(']');
                        } else {
                            buf.append(" : null");
                        }
                    }

                    fieldName = null;
                    if (TextUtils.equals(param.key, "_id")) {
                        if (!preferPrior) {
                            fieldName = "_id";
                        } else if (buf != null) {
                            buf.append(" (ignore)");
                        }
                    } else if (!preferStored) {
                        if ((columnNames != null)
                                && !matchesColumn(param.key, columnNames, null)) {
                            if (buf != null) {
                                buf.append(" (incompatible)");
                            }
                        } else {
                            fieldName = param.key;
                        }
                    } else if (buf != null) {
                        buf.append(" (ignore)");
                    }
                    if (fieldName != null) {
                        apnPreferences.put(fieldName, param.value);
                    }
                    if (buf != null) {
                        Log.d(getLogTag(), buf.toString());
                    }
                }
            }

            // Not applied here; the delete stays queued in batch0s.
            addDeleteOp(batch0s);
        }
        // commitBuffer needs at least one slot. An empty value set is reported as null.
        commitBuffer[0] = (apnPreferences.size() > 0) ? apnPreferences : null;

        return error1;
    }

    /**
     * In one batch, applies the computed values to the APN row whose _id is in apnReq, and, when
     * apnId is non-empty, points the preferapn entry at apnId. Values with no target row are not
     * written. That case, and any batch error, are logged at error level with a summary such as
     * "... fail to update CPA default[5]". Returns the batch error or null. With a null session
     * nothing happens.
     */
    final Throwable updateApnRow(ServiceRequest._ServiceComponent.Request event, ProviderSession session, Uri contentUri,
            CpaRequest apnReq, ContentValues kddiCpa, String apnId, StringBuilder log) {
        Throwable error0;
        StringBuilder buf;
        ArrayList batch0s;
        String apnId1;
        ContentProviderOperation.Builder oprBuild;
        boolean hasCpaRequest;

        // Set when there were values but no row _id to apply them to.
        hasCpaRequest = false;
        error0 = null;
        if (session != null) {
            buf = new StringBuilder();
            describeRequest(buf, event);
            buf.append(" fail to update");
            batch0s = new ArrayList();

            // build update operations
            if ((kddiCpa != null) && (kddiCpa.size() > 0)) {
                apnId1 = null;
                if (apnReq != null) {
                    apnId1 = apnReq.getValue("_id");
                }

                if (!TextUtils.isEmpty(apnId1)) {
                    oprBuild = ContentProviderOperation.newUpdate(contentUri);
                    oprBuild.withSelection("_id".concat(" = ?"), new String[] { apnId1 });
                    oprBuild.withValues(kddiCpa);
                    batch0s.add(oprBuild.build());
                    buf.append(" CPA*");
                    buf.append(kddiCpa.size());
                } else {
                    // no row to update
                    buf.append(" CPA");
                    hasCpaRequest = true;
                }
                // Appends "+" and the value count even when the values could not be applied.
                if (log != null) {
                    log.append( '+' );
                    log.append(kddiCpa.size());
                }
            }
            if (!TextUtils.isEmpty(apnId)) {
                oprBuild = ContentProviderOperation.newUpdate(Uri.withAppendedPath(contentUri, "preferapn"));
                oprBuild.withValue("apn_id", apnId);
                batch0s.add(oprBuild.build());
                buf.append(" default[");
                buf.append(apnId);
                buf.append(']');
            }

            // submit operations
            if (batch0s.size() > 0) {
                try {
                    session.applyBatch2(batch0s);
                } catch ( Throwable thr) {
                    error0 = thr;
                }
            }

            if (hasCpaRequest || (error0 != null)) {
                Log.e(getLogTag(), buf.toString(), error0);
            }
        }
        return error0;
    }

    /**
     * Queues a delete of the whole change-mode table, but only when cpaList holds entries and a
     * provider session exists. An unloaded or empty cpaList adds nothing, so batch is touched only
     * in that case.
     */
    void addDeleteOp(ArrayList batch) {
        MdServiceComponent service;
        ProviderSession session;
        boolean removeExists;

        removeExists = false;
        if (cpaList != null) {
            if (cpaList.size() > 0) {
                removeExists = true;
            }
        }
        if (removeExists) {
            session = null;
            service = getService();
            if (service != null) {
                session = service.getProvider();
            }
            if (session != null) {
                batch.add(ContentProviderOperation.newDelete(session.buildUri("kddiChangeMode")).build());
            }
        }
    }

    /**
     * Turns each non-null param of cpaReq into a change-mode row (kGroup, kField, kValue, kRaw),
     * the layout notifyHost reads back. The rows are appended to batch, which is created at the
     * first row. Known keys are stored as text in kValue. Other params are encrypted with key and
     * stored only as kRaw bytes. When there are no params, batch is returned unchanged and may be
     * null.
     */
    private ArrayList buildChangeValues(KeyManager key, CpaRequest cpaReq, ArrayList batch) {
        CpaParam param;
        ContentValues cpv;

        if ((cpaReq != null) && (cpaReq.params != null) && (cpaReq.params.size() > 0)) {
            for (Iterator<CpaParam> itor = cpaReq.params.iterator(); itor.hasNext(); ) {
                param = itor.next();
                if (param == null) continue;
                if (batch == null) batch = new ArrayList();
                cpv = new ContentValues();
                // A param without its own name falls back to the group name.
                cpv.put("kGroup", (param.name != null) ? param.name :
                        cpaReq.name);
                cpv.put("kField", param.key);
                if (param.isKnownKey()) {
                    cpv.put("kValue", param.value);
                    cpv.put("kRaw", (byte[]) null);
                } else {
                    param.encryptValue(key);
                    cpv.put("kValue", (String) null);
                    cpv.put("kRaw", param.encryptedBytes);
                }
                batch.add(cpv);
            }
        }

        return batch;
    }

    /**
     * Schedules, or cancels, an alarm whose forwarder carries a REQUEST intent for
     * MobileDataService with event 38; 38 is also the alarm timeout value dispatch routes. enabled
     * true calls schedule with 15000L, and false cancels the same forwarder. If the forwarder
     * cannot be built, that failure is logged and nothing is scheduled.
     */
    void issueTimer(ServiceRequest._ServiceComponent.Request request, boolean enabled) {
        String logTag;
        IntentForwarder forwarder;
        Intent intent;
        Throwable error0;
        Throwable error1;
        AlarmScheduler alarms;
        StringBuilder buf;

        error1 = null;
        // A null tag turns off every log in this method. The same tag is also handed to
        // AlarmScheduler.
        logTag = (isLoggingEnabled() || isVerbose()) ?
                getLogTag().concat("Tmr") :
                null;

        intent = new Intent("com.htc.mobiledata.intent.REQUEST");
        intent.setPackage(getContext().getPackageName());
        intent.setClass(getContext(), MobileDataService.class);
        intent.putExtra("event", 38);

        try {
            forwarder = new IntentForwarder(
                    38,
                    intent,
                    3);
            error0 = null;
        } catch (Throwable e) {
            forwarder = null;
            error0 = e;
        }
        if (forwarder == null) {
            if (logTag != null) {
                buf = new StringBuilder();
                describeRequest(buf, request);
                buf.append(" fail to issue command");
                Log.e(logTag, buf.toString(), error0);
            }
        } else {
            try {
                alarms = new AlarmScheduler(getContext(), logTag);
                if (enabled) {
                    alarms.schedule(forwarder, false, 15000L, false, false);
                } else {
                    alarms.cancel(forwarder);
                }
            } catch (Throwable ignored) {
                error1 = ignored;
            }
            if (logTag != null) {
                buf = new StringBuilder();
                describeRequest(buf, request);
                buf.append(" timer keep on: ");
                buf.append(enabled);
                Log.d(logTag, buf.toString(), error1);
            }
        }
    }

    /**
     * Returns the CPA_CONNECT_STATE setting, or null when there is no service or the read carries
     * an error.
     */
    private StatusResult getConnectState() {
        MdServiceComponent service;
        StatusResult rawState;
        StatusResult state = null;

        service = getService();
        if (service != null) {
            rawState = service.getSetting(
                    DataSettingKey.CPA_CONNECT_STATE,
                    getLogTag());
            if (rawState.error == null) {
                state = rawState;
            }
        }
        return state;
    }

    /**
     * Loads connectionStatus and statusTime from the stored setting when it evaluates successfully
     * and has a code. Otherwise both keep their values, and connectionStatus falls back to 0 if it
     * is still null. The returned error is always null.
     */
    Throwable refreshConnectState(StringBuilder log) {
        StatusResult state;
        Throwable error;
        ProviderStore pool;

        error = null;
        state = getConnectState();
        if (state != null) {
            pool = state.createStatus();
            if ((pool != null) &&
                    state.evaluate(pool, log, "conn") &&
                    (state.code != null)) {
                connectionStatus = state.code.intValue();
                statusTime = state.elapsedTime;
            }
        }
        if (connectionStatus == null) connectionStatus = Integer.valueOf(0);

        return error;
    }

    /**
     * Writes connStatus as text, with timeReference, into the stored setting through
     * evaluateWithLong. Does nothing when there is no setting or no status object.
     */
    private Throwable notifyConnectState(int connStatus, Long timeReference, StringBuilder log) {
        StatusResult state;
        Throwable error;
        ProviderStore token;

        error = null;
        state = getConnectState();
        if (state != null) {
            token = state.createStatus();
            if (token != null) {
                state.evaluateWithLong(token,
                        Integer.toString(connStatus),
                        timeReference,
                        log, "conn");
            }
        }
        return error;
    }

    /**
     * Forces the cached status to 0 and writes 0 with no time to the setting, skipping the
     * broadcasts and timer handling that changeState performs.
     */
    final Throwable resetConnectStatus() {
        connectionStatus = Integer.valueOf(0);
        return notifyConnectState(connectionStatus.intValue(), null, null);
    }

    /**
     * Applies state only when it differs from connectionStatus, which must already be non-null. It
     * stores the state with timeReference (or now when that is null), writes it to the setting,
     * then handles the timer and broadcasts. 300 starts the 4000 ms timer, 600 broadcasts and
     * cancels the timer, and any other state cancels the timer. Leaving 600 sends another
     * broadcast with errno 4, and that result replaces any earlier error.
     */
    Throwable changeState(ServiceRequest._ServiceComponent.Request event, String packageName, int state,
            Long timeReference, StringBuilder log) {
        Throwable error;
        long baseTime;
        int predState;

        error = null;
        baseTime = SystemClock.elapsedRealtime();
        stateChanged = false;
        // Example: a current status of 300 and state 300 returns null, and the only effect is that
        // stateChanged is cleared.
        if (state != connectionStatus.intValue()) {
            predState = connectionStatus;
            connectionStatus = Integer.valueOf(state);
            statusTime = timeReference;
            if (log != null) {
                log.append(" -> ");
                log.append(connectionStatus);
            }
            if (statusTime != null) {
                if (log != null) {
                    log.append("@-");
                    // The log shows the age of timeReference in hex milliseconds, for example
                    // "@-fa0" for 4000.
                    log.append(Long.toHexString(baseTime - statusTime.longValue()));
                }
            } else {
                statusTime = Long.valueOf(baseTime);
            }

            if (log != null) {
                if (packageName != null) {
                    log.append('[');
                    log.append(packageName);
                    log.append(']');
                }
            }
            error = notifyConnectState(connectionStatus.intValue(), statusTime, log);
            switch (state) {
                case 300:
                    startTimer(event, log);
                    break;
                case 600:
                    // package name limits the broadcast receiver
                    error = sendConnectivityBroadcast(packageName, null, log);
                    cancelTimer();
                    break;
                default:
                    cancelTimer();
                    break;
            }

            if (predState == 600) {
                error = sendConnectivityBroadcast(packageName,
                        Integer.valueOf(4),
                        log);
            }
            stateChanged = true;
        }
        return error;
    }

    /**
     * Maps a report onto a new status and hands it to changeState. callerPackage carries the
     * report text: CONNECTED, CONNECTING or DISCONNECTED. Any other text keeps the current status,
     * so nothing changes. When connected is false and the cpaReq group's apn value is missing or
     * differs from apnId, the report maps to 2, 1 or 0. Otherwise the current status decides; for
     * example, DISCONNECTED at 100 for at least 60000 ms becomes 400.
     */
    final Throwable updateStateFromCpa(ServiceRequest._ServiceComponent.Request event, boolean connected, String apnId,
            String callerPackage, Long timeReference, StringBuilder log) {
        CpaRequest cpaReq;
        CpaParam apnFld;
        String packageName;
        Boolean hasApnSetting;
        long baseTime;
        int refNotify;

        // Makes sure cpaList is loaded; its error is ignored here.
        notifyHost();

        packageName = null;
        cpaReq = CpaRequest.findRequest(cpaList, "cpaReq");
        if (cpaReq != null) {
            packageName = cpaReq.getValue("PACKAGE");
            if (!connected && ((apnFld = cpaReq.findParam("apn")) != null)) {
                hasApnSetting = TextUtils.equals(apnId, apnFld.value);
            } else {
                hasApnSetting = null;
            }
        } else {
            hasApnSetting = null;
        }

        // Flags in the log: whether a cpaReq group exists, then, for non-connected calls, whether
        // its apn matched.
        appendBoolFlag(log, Boolean.valueOf(cpaReq != null));
        if (!connected) {
            appendBoolFlag(log, hasApnSetting);
        }

        // Loads the status on first use, which also gives changeState the non-null value it
        // requires.
        if (connectionStatus == null) {
            refreshConnectState(log);
            baseTime = SystemClock.elapsedRealtime();
        } else {
            baseTime = SystemClock.elapsedRealtime();
            if (log != null) {
                log.append(' ');
                log.append(connectionStatus);
                if (statusTime != null) {
                    log.append("@-");
                    log.append(Long.toHexString(baseTime - statusTime.longValue()));
                }
            }
        }

        refNotify = 0;
        if (connectionStatus != null) refNotify = connectionStatus;
        if (TextUtils.equals(callerPackage, "CONNECTED")) {
            if (!connected && ((hasApnSetting == null) || !hasApnSetting)) {
                refNotify = 2;
            } else if ((cpaReq != null) && (connectionStatus != null)) {
                switch (connectionStatus) {
                    case 100:
                    case 200:
                        refNotify = 300;
                        break;
                    case 300:
                        // Age is measured from timeReference when it is given, otherwise from now.
                        // Example: statusTime 10000 with timeReference 13500 is 3500 ms, too
                        // early, so the status stays 300.
                        if ((statusTime != null) &&
                                ((timeReference != null ? timeReference.longValue() : baseTime)
                                        - statusTime >= 4000L)) {
                            refNotify = 600;
                        }
                        break;
                    default:
                        // Reached only for connected calls or a matched APN: connected gives 300,
                        // and a matched APN that is not connected gives 600.
                        refNotify = connected ? 300 : 600;
                        break;
                }
            } else {
                // Without a cpaReq group the report maps straight to 300; the CONNECTING and
                // DISCONNECTED branches below do the same with 200 and 100.
                refNotify = 300;
            }
        } else if (TextUtils.equals(callerPackage, "CONNECTING")) {
            if (!connected && ((hasApnSetting == null) || !hasApnSetting)) {
                refNotify = 1;
            } else if ((cpaReq != null) && (connectionStatus != null)) {
                switch (connectionStatus) {
                    case 100:
                    case 200:
                        refNotify = 200;
                        break;
                    default:
                        refNotify = connected ? 200 : 500;
                        break;
                }
            } else {
                refNotify = 200;
            }
        } else if (TextUtils.equals(callerPackage, "DISCONNECTED")) {
            if (!connected && ((hasApnSetting == null) || !hasApnSetting)) {
                refNotify = 0;
            } else if ((cpaReq != null) && (connectionStatus != null)) {
                switch (connectionStatus) {
                    case 100:
                        if ((statusTime != null) &&
                                ((timeReference != null ? timeReference.longValue() : baseTime)
                                        - statusTime >= 60000L)) {
                            refNotify = 400;
                        }
                        break;
                    case 200:
                        refNotify = 100;
                        break;
                    default:
                        refNotify = connected ? 100 : 400;
                        break;
                }
            } else {
                refNotify = 100;
            }
        }

        // sync connection state
        return changeState(event, packageName, refNotify, timeReference, log);
    }

    /**
     * Promotes status 300 to 600 once at least 4000 ms have passed since statusTime. It reloads
     * cpaList first and takes the package from the cpaReq group; without that group nothing
     * changes. When the status is already loaded, it logs the status and its hex age, so log must
     * be non-null on that path.
     */
    Throwable checkTimeout(ServiceRequest._ServiceComponent.Request event, StringBuilder log) {
        String packageName;
        Throwable error;
        CpaRequest cpaReg;
        long baseTime;

        error = null;
        if (connectionStatus == null) {
            error = refreshConnectState(log);
            baseTime = SystemClock.elapsedRealtime();
        } else {
            baseTime = SystemClock.elapsedRealtime();
            log.append(' ');
            log.append(connectionStatus);
            if (statusTime != null) {
                log.append("@-");
                log.append(Long.toHexString(baseTime - statusTime.longValue()));
            }
        }
        // The age check uses a fresh elapsedRealtime, but baseTime becomes the new status time.
        if ((connectionStatus != null ? connectionStatus.intValue() == 300 : false) &&
                (statusTime != null) &&
                ((SystemClock.elapsedRealtime() - statusTime.longValue()) >= 4000L)) {
            // force update table
            error = notifyHost();
            cpaReg = CpaRequest.findRequest(cpaList, "cpaReq");
            if (cpaReg != null) {
                packageName = cpaReg.getValue("PACKAGE");
                error = changeState(event,
                        packageName, 600, Long.valueOf(baseTime), log);
            }
        }

        return error;
    }

    /**
     * Broadcasts the connectivity change with connStatus 2 when the cached status is 600 and 4
     * otherwise, plus errno (0 when error is null). The broadcast goes only to packageName when
     * that is non-empty, and only to holders of the MANAGE_CPA permission. When getHostService is
     * 23 or more it goes through sendToPhone as a sendBroadcast request with a null user;
     * otherwise through forwardIntent. Example log after leaving 600: " noti44".
     */
    Throwable sendConnectivityBroadcast(String packageName, Integer error, StringBuilder log) {
        MdServiceComponent service;
        int state;
        int errorValue;
        Intent intent;
        Bundle param;
        Throwable error0;

        intent = new Intent("com.kddi.android.cpa.CONNECTIVITY_CHANGE");
        if (!TextUtils.isEmpty(packageName)) intent.setPackage(packageName);
        state = 4;
        // Loads the status if it is still null, so the state reflects the stored setting.
        if (connectionStatus == null) refreshConnectState(null);
        if ((connectionStatus != null) && (connectionStatus.intValue() == 600)) state = 2;
        intent.putExtra("connStatus", state);
        errorValue = (error != null) ? error.intValue() : 0;
        intent.putExtra("errno", errorValue);
        if (log != null) {
            log.append(" noti");
            log.append(state);
            if (errorValue != 0) log.append(errorValue);
        }

        service = getService();
        if (service != null) {
            if (service.getHostService() >= 23) {
                param = new Bundle();
                param.putParcelable("intent", intent);
                param.putParcelable("user", null);
                param.putString("receiverPermission", "com.kddi.android.permission.MANAGE_CPA");
                error0 = service.sendToPhone("sendBroadcast",
                        null, null, param);
            } else {
                error0 = service.forwardIntent(intent, "com.kddi.android.permission.MANAGE_CPA");
            }
        } else {
            error0 = new UnsupportedOperationException("no shared existed");
        }
        return error0;
    }

    /**
     * A message with what 1 is the connection timer that startTimer posts.
     */
    private boolean hasPendingTimer() {
        boolean isPending;

        isPending = false;
        if (handler != null) {
            isPending = handler.hasMessages(1);
        }
        return isPending;
    }

    /**
     * Removes every queued timer message. Before onHostAttached it does nothing.
     */
    private void cancelTimer() {
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
    }

    /**
     * Replaces any pending timer with one due in 4000 ms, whose obj is the event's name.
     * handleTimeout treats that obj as a package name. The log gets " tmrfa0". event must be
     * non-null.
     */
    private void startTimer(ServiceRequest._ServiceComponent.Request event, StringBuilder log) {
        Message message;

        if (handler != null) {
            if (log != null) {
                log.append(" tmr");
                log.append(Long.toHexString(4000L));
            }
            cancelTimer();
            message = handler.obtainMessage(1, event.getName());
            handler.sendMessageDelayed(message, 4000L);
        }
    }

    /**
     * Logs a String obj in brackets and then "timeout". It then posts a RqojCpaConnectionTimeOut
     * carrying that string, or null when obj is not a String, to this component. log must be
     * non-null. Always returns null.
     */
    Throwable handleTimeout(Message message, StringBuilder log) {
        String packageName;

        packageName = null;
        if ((message.obj != null) ? (message.obj instanceof String) : false) {
            packageName = (String) message.obj;
            log.append('[');
            log.append(packageName);
            log.append("] ");
        }
        log.append("timeout");

        // enqueue work to self
        post(new RqojCpaConnectionTimeOut(this, packageName));

        return null;
    }

    /**
     * Prints '-' for the sentinel value. Example: -1 with default -1 gives '-', and 3 gives '3'.
     */
    private static void appendIntOrDash(StringBuilder log, int val, int defValue) {
        if (val == defValue) {
            log.append('-');
        } else {
            log.append(val);
        }
    }

    /**
     * Writes one character per flag, '1', '0', or '-' for null, with no separator. log must be
     * non-null.
     */
    void appendBoolFlag(StringBuilder log, Boolean val) {
        log.append((val != null) ? (val.booleanValue() ? '1' : '0') : '-');
    }

}
