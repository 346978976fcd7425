/*
 * Answers whitelist queries and keeps a list of package names loaded from the mobileWhiteList
 * provider table, with helpers that read the same kind of list from an XML file. Work runs in a
 * WhitelistLoadTask that createTask builds for this component. loadWhiteList sets whiteList and
 * whiteListLoaded. The XML path runs from parseFile to parseStream to parseXml, and each step
 * returns a Throwable instead of throwing, with null meaning success.
 */
package com.htc.mobiledata.services;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataEnableWhitelistComponent extends ServiceRequest._ServiceComponent {

    /**
     * Extra requests this component reacts to, but only while the device mode feature is on.
     */
    private static final Class[] triggerRequests = {
            ServiceRequest._ServiceComponent.BootUpRequest.class,
            RqojUpdateDataEnableWhiteList.class,
            RqojMiitDataEnableWarningUi.class,
    };

    /**
     * Request types reported through getRequestTypes.
     */
    private static final Class[] queryRequests = {
            RqojDataEnableWhitelistQuery.class,
    };

    /**
     * Compacted package names, or null when every loaded entry was empty. After a load with rows,
     * it holds no null or empty entries.
     */
    String[] whiteList;
    /**
     * Set once a provider query completes without throwing, even when the query returned no rows
     * or a null cursor.
     */
    boolean whiteListLoaded;

    @Override
    public String getLogTag() {
        return "MdScWhitLst";
    }

    @Override
    protected boolean dispatch(final ServiceRequest._ServiceComponent.Request req) {
        // When the feature is enabled, trigger matching is tried first. If the feature is off or
        // nothing matches, the base dispatch receives the request.
        return (MobileDataFeatures.deviceModeFeature.isEnabled() && super.dispatchMatching(
                req, triggerRequests, null)) || super.dispatch(req);
    }

    @Override
    protected Class[] getRequestTypes() {
        return queryRequests;
    }

    @Override
    public WorkRequest createTask() {
        return new WhitelistLoadTask(this);
    }

    ProviderStore createStatusResult(final Enum item) {
        return new ProviderStore("status", item, getLogTag());
    }

    /**
     * A file that does not exist yields null and adds nothing, the same result as success. The
     * stream is closed in finally, and a failure to close it is only logged; it does not change
     * the returned value.
     */
    Throwable parseFile(final ServiceRequest._ServiceComponent.Request reqTag,
            final String fileFullPath, final ArrayList accumulator) {
        Throwable result = null;
        File file = null;
        try {
            file = new File(fileFullPath);
        } catch (final Throwable ex) {
            result = ex;
        }
        if (file != null) {
            InputStream inStream = null;
            try {
                if (file.exists()) {
                    inStream = new FileInputStream(file);
                    result = parseStream(reqTag, inStream, accumulator);
                }
            } catch (final Throwable ex) {
                result = ex;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (final Throwable ex) {
                        Log.w(getLogTag(), describeRequest(null, reqTag)
                                + " failed to close file", ex);
                    }
                }
            }
        }
        return result;
    }

    Throwable parseStream(final ServiceRequest._ServiceComponent.Request reqTag,
            final InputStream inStream, final ArrayList accumulator) {
        Throwable result = null;
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(inStream, null);
            result = parseXml(reqTag, parser, accumulator);
        } catch (final Throwable ex) {
            result = ex;
            Log.w(getLogTag(), describeRequest(null, reqTag) + " fail to parsing xml", ex);
        }
        return result;
    }

    /**
     * Collects the text of each Package element found inside a WhiteList element; for example,
     * <WhiteList><Package>com.a</Package></WhiteList> adds com.a. Text is added as delivered,
     * without trimming, and Package text outside WhiteList is ignored. On a parse error, the names
     * added so far stay in the accumulator.
     */
    protected Throwable parseXml(final ServiceRequest._ServiceComponent.Request reqTag,
            final XmlPullParser parser, final ArrayList accumulator) {
        Throwable error = null;
        try {
            boolean inTarget = false;
            boolean inValue = false;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if (TextUtils.equals(name, "WhiteList")) {
                        inTarget = true;
                    } else if (TextUtils.equals(name, "Package")) {
                        inValue = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    final String name = parser.getName();
                    if (TextUtils.equals(name, "WhiteList")) {
                        inTarget = false;
                    } else if (TextUtils.equals(name, "Package")) {
                        inValue = false;
                    }
                } else if (eventType == XmlPullParser.TEXT && inTarget) {
                    if (inValue) {
                        final String pkgName = parser.getText();
                        accumulator.add(pkgName);
                    }
                }
            }
        } catch (final Throwable ex) {
            error = ex;
            Log.w(getLogTag(), describeRequest(null, reqTag) + " fail to parsing xml", ex);
        }
        return error;
    }

    /**
     * Reads the value column of each row. Null or empty values leave a null slot, which the
     * compaction below removes; for example, rows com.a, null and empty give whiteList [com.a]. A
     * query failure is returned and leaves whiteListLoaded unchanged.
     */
    Throwable loadWhiteList(final ProviderSession session) {
        Throwable result = null;
        Cursor cursor = null;
        try {
            cursor = session.query2("mobileWhiteList", null, null,
                    null, null);
            if (cursor != null) {
                StringBuilder sbLog = null;
                final int count = cursor.getCount();
                int colValue;
                // Requires at least one row and a value column; otherwise whiteList is not
                // reassigned here.
                if (count > 0 && cursor.moveToFirst()
                        && (colValue = cursor.getColumnIndex("value")) >= 0) {
                    if (isVerbose()) {
                        sbLog = new StringBuilder();
                        sbLog.append("[DEV] load");
                    }
                    whiteList = new String[count];
                    for (int i = 0; i < count; ++i) {
                        String pkgName = null;
                        if (!cursor.isNull(colValue)) {
                            pkgName = cursor.getString(colValue);
                            if (sbLog != null) {
                                sbLog.append(' ').append(i);
                                if (pkgName != null) {
                                    sbLog.append(':').append(pkgName);
                                }
                            }
                            if (!TextUtils.isEmpty(pkgName)) {
                                whiteList[i] = pkgName;
                            }
                        }
                        // Advances on every row, including skipped ones, so slot i stays aligned
                        // with row i.
                        cursor.moveToNext();
                    }
                    if (sbLog != null) {
                        Log.d(getLogTag(), sbLog.toString());
                    }
                }
            }
            whiteListLoaded = true;
        } catch (final Throwable ex) {
            result = ex;
        } finally {
            // Errors from closing the cursor are ignored, so they cannot replace the query result.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (final Throwable ex) {
                    // ignore
                }
            }
        }

        // compact the list, dropping empty entries
        if (whiteList != null) {
            int actualCount = 0;
            for (final String pkg : whiteList) {
                if (!TextUtils.isEmpty(pkg)) {
                    actualCount += 1;
                }
            }
            // If every entry was empty, the list becomes null rather than a zero-length array.
            final String[] tmpArray = actualCount > 0 ? new String[actualCount] : null;
            if (tmpArray != null) {
                int posTmpArray = 0;
                for (final String pkg : whiteList) {
                    if (!TextUtils.isEmpty(pkg) && posTmpArray < tmpArray.length) {
                        tmpArray[posTmpArray] = pkg;
                        posTmpArray += 1;
                    }
                }
            }
            whiteList = tmpArray;
        }

        return result;
    }

    /**
     * Writes 1 for true, 0 for false and - for null.
     */
    void appendFlag(final StringBuilder sbLog, final Boolean value) {
        final char sign = value != null ? value.booleanValue() ? '1' : '0' : '-';
        sbLog.append(sign);
    }

}
