/*
 * Reads the CDMA ERI value stored under the CDMA_ERI_ID setting and, in the second constructor,
 * also records a new one. Both constructors call loadSavedEri first, so savedEri holds the value
 * stored before any write made here. The second constructor then builds a separate StatusRecorder
 * and stores cdmaEriId with the current time. If building a recorder throws
 * IllegalArgumentException or UnsupportedOperationException, the exception is appended to
 * debugNote and that read or write is skipped.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderSession;
import com.htc.mobiledata.DataSettingKey;

import java.util.Date;

class EriState {
    private Integer eriId;
    private Integer savedEri;

    public EriState(ProviderSession st,
                    StringBuilder debugNote,
                    String tag) {

        loadSavedEri(st, debugNote, tag);
    }

    public EriState(int cdmaEriId,
                    ProviderSession st,
                    StringBuilder debugNote,
                    String tag) {

        // Reading before the write below keeps savedEri as the previous value, which
        // RoamingStateTask prints as the old side of "saved -> new".
        loadSavedEri(st, debugNote, tag);
        eriId = Integer.valueOf(cdmaEriId);
        Throwable failure = null;
        StatusRecorder recorder = null;
        try {
            recorder = new StatusRecorder(DataSettingKey.CDMA_ERI_ID,
                                          st,
                                          tag);
        } catch (IllegalArgumentException e) {
            failure = e;
            debugNote.append(" failed to read:" + failure);
        } catch (UnsupportedOperationException e2) {
            failure = e2;
            debugNote.append(" failed to read:" + failure);
        }
        // A null recorder means construction failed and was already noted; the write is skipped
        // but eriId is still set.
        if (recorder != null) {
            recorder.evaluateLongWithDate(Long.valueOf(cdmaEriId), new Date(), debugNote, ", failed to setCdmaEriId:");
        }
    }

    private void loadSavedEri(ProviderSession st,
                              StringBuilder debugNote,
                              String tag) {

        Throwable failure = null;
        StatusRecorder recorder = null;
        try {
            recorder = new StatusRecorder(DataSettingKey.CDMA_ERI_ID,
                                          st,
                                          tag);
        } catch (IllegalArgumentException e) {
            failure = e;
            debugNote.append(" failed to read eri:" + failure);
        } catch (UnsupportedOperationException e2) {
            failure = e2;
            debugNote.append(" failed to read eri:" + failure);
        }
        if (recorder != null) {
            boolean loaded = recorder.evaluate(debugNote, "prevEri");
            // savedEri stays null when evaluate reports nothing loaded or the recorder holds no
            // count.
            if (loaded) {
                if (recorder.count != null) {
                    savedEri = Integer.valueOf(recorder.count.intValue());
                }
            }
        }
    }

    public Integer getSavedEri() {
        return savedEri;
    }

    public Integer getEriId() {
        return eriId;
    }
}
