/*
 * Groups the RIL registrants and exposes them through a provider query. The group is empty unless
 * the PCO feature flag is on, in which case it holds eight registrants in a fixed order. Queries
 * are answered only for count 1001, which returns one row per registrant, or for a count equal to
 * this process's uid, which returns this class's names. Anything else is refused.
 */
package com.htc.telecomm.registrant;

import android.database.MatrixCursor;
import android.os.Process;

import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.apputil2.cmd.RegistrantGroup;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.fake.ProviderQueryPermission;

import java.util.LinkedList;

public class RegistrantListEvent extends RegistrantGroup {
    /**
     * The column order matches the row indices built below: id, target class simple name, two
     * always-null parameters, register method name, unregister method name and extra path.
     */
    private static final String[] COLUMNS = new String[] {
            "_id", "object", "objParam1", "objParam2", "addMethod", "removeMethod", "paramMethod"
    };

    @Override
    public String getLogTag() {
        return "TcRxLstRgstrt";
    }

    /**
     * Returns the group's base path unchanged; the service request handler broadcasts this value
     * as the "Registrant" path extra.
     */
    @Override
    public String getBasePath() {
        String result = super.getBasePath();
        return result;
    }

    @Override
    public LinkedList loadRegistrants() {
        // The order here fixes the _id values in the listing, from 1 for the modem reset
        // registrant to 8 for off-or-not-available.
        LinkedList registrants = new LinkedList();
        if (FeatureFlags.isPcoFeatureEnabled()) {
            registrants.add(new ModemResetRegistrant());
            registrants.add(new PcoNotifyRegistrant());
            registrants.add(new OemStringRegistrant());
            registrants.add(new IccRefreshRegistrant());
            registrants.add(new OtaProvisionRegistrant());
            registrants.add(new ColdSimNotifyRegistrant());
            registrants.add(new LteEmmCauseCodeRegistrant());
            registrants.add(new OffOrNotAvailableRegistrant());
        }
        return registrants;
    }

    @Override
    public boolean isAllowed(CallRequest req) {
        boolean allowed = false;
        if (req.operation != null) {
            switch (req.operation) {
                case PROVIDER_QUERY:
                    // Only PROVIDER_QUERY with count 1001 can pass. A null permission result
                    // counts as allowed, so only an explicit false denies.
                    if ((req.count != null) && (req.count == 1001)) {
                        Boolean result = ProviderQueryPermission.checkPermission();
                        allowed = (result != null) ? result : true;
                    }
                    break;

                default:
                    break;
            }
        }
        return allowed;
    }

    @Override
    public boolean queryAllowed(CallRequest req, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean allowed = false;
        // A null count refuses the query outright.
        if (req.count != null) {
            // 1001 lists the registrants, the own uid reports this class
            if (req.count == 1001) {
                // With no registrants, no cursor is set, yet the query is still reported as
                // allowed and req.result stays as it was.
                LinkedList registrants = getRegistrants();
                if ((registrants != null) && (registrants.size() > 0)) {
                    MatrixCursor cursor = new MatrixCursor(COLUMNS);
                    // Ids start at 1 and advance only for non-null entries, so they stay
                    // contiguous.
                    int i = 1;
                    for (PrivateRegistrant r : (LinkedList<PrivateRegistrant>) registrants) {
                        if (r != null) {
                            String[] row = new String[COLUMNS.length];
                            row[0] = Integer.toString(i);
                            try {
                                // Each cell is guarded on its own, so a null or failing target
                                // class leaves only this cell null while the rest of the row is
                                // filled.
                                row[1] = r.getTargetClass().getSimpleName();
                            } catch (Throwable error) {
                            }
                            row[2] = null;
                            row[3] = null;
                            LinkedList objects = new LinkedList();
                            try {
                                row[4] = r.buildPathSegment(true, objects);
                            } catch (Throwable e) {
                            }
                            // A fresh list is needed because buildPathSegment appends types to
                            // whatever list it receives; only the method names are kept.
                            objects = new LinkedList();
                            try {
                                row[5] = r.buildPathSegment(false, objects);
                            } catch (Throwable error) {
                            }
                            try {
                                row[6] = r.getExtraPath();
                            } catch (Throwable error) {
                            }
                            i++;
                            cursor.addRow(row);
                        }
                    }
                    // The trace records the row count, for example "8*registrants" for eight rows.
                    req.trace.append(cursor.getCount());
                    req.trace.append("*registrants");
                    req.result = cursor;
                }
                allowed = true;
            } else if (req.count == Process.myUid()) {
                MatrixCursor cursor = new MatrixCursor(new String[] {
                        "Class"
                });
                cursor.addRow(new String[] {
                        RegistrantListEvent.this.getClass().getName()
                });
                cursor.addRow(new String[] {
                        RegistrantListEvent.this.getClass().getCanonicalName()
                });
                req.result = cursor;
                allowed = true;
            }
        }
        return allowed;
    }
}
