package com.htc.telecomm.pco2;

import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.StatusDump;

import java.util.Date;

/**
 * One field of the telecomm status table: its stored text, that text as a number, the stored
 * time offset, and the last error.
 */
public class RequestState {
    public Throwable error;
    public String value;
    public Long numericValue;
    public Long longValue;
    public Date date;
    final Enum field;
    final String tag;
    DelegatingRequest recorder;

    RequestState(Enum field, String tag) {
        this.field = field;
        this.tag = tag;
    }

    /**
     * Reads the field; false with error set when the read fails.
     */
    public boolean read(StringBuilder trace, String mesg) {
        try {
            StatusDump dump = recorder.readStatus(field, trace, mesg);
            value = dump == null ? null : dump.data;
            longValue = dump == null ? null : dump.offset;
            date = dump == null ? null : dump.date;
            numericValue = null;
            try {
                if (value != null)
                    numericValue = Long.valueOf(value);
            } catch (NumberFormatException e) {
            }
            return true;
        } catch (Throwable e) {
            error = e;
            return false;
        }
    }

    /**
     * Writes the field, or deletes it for null text; false with error set when that fails.
     */
    public boolean write(String data, Date time, Long offset, StringBuilder trace, String mesg) {
        if (recorder == null)
            return false;
        StatusDump dump = null;
        if (data != null) {
            dump = new StatusDump();
            dump.data = data;
            dump.date = time;
            dump.offset = offset;
        }
        Throwable e = recorder.writeStatus(field, dump, trace, mesg);
        // Deleting a row that is not there is no failure.
        if (e != null && (data != null || !(e instanceof com.htc.apputil2.cmd.RequestException))) {
            error = e;
            return false;
        }
        value = data;
        longValue = offset;
        date = data == null ? null : time;
        numericValue = null;
        try {
            if (data != null)
                numericValue = Long.valueOf(data);
        } catch (NumberFormatException ex) {
        }
        return true;
    }
}
