/*
 * Checks that an ApiCall subclass survives a Parcel round trip. Quota writes its own fields in
 * writeExtra and reads them back in readExtra. The test wraps the call with toParcelable, marshals
 * and unmarshals it, then rebuilds it with fromParcelable and compares its class, name and fields.
 */
package com.htc.apputil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests travel between processes (intents, Messenger) as ParcelableRequest. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallParcelTest {

    public static class Quota extends ApiCall {
        Integer slot;
        Long expire;
        long time;
        public Quota(String name) { super(name); }
        @Override public void writeExtra(Parcel out, int flags) {
            out.writeLong(time);
            // Each nullable field is sent as a presence flag ahead of its value. readExtra must
            // therefore read time, then the flags, then only the flagged values, in exactly this
            // order.
            boolean[] present = { slot != null, expire != null };
            writeFlags(out, present);
            if (present[0]) out.writeInt(slot);
            if (present[1]) out.writeLong(expire);
        }
        @Override public void readExtra(Parcel in) {
            time = in.readLong();
            boolean[] present = new boolean[2];
            readFlags(in, present);
            if (present[0]) slot = in.readInt();
            if (present[1]) expire = in.readLong();
        }
    }

    @Test
    public void requestSurvivesParcelWithItsClassAndFields() {
        Quota q = new Quota("3a7.1.");
        q.slot = 1;
        q.time = 99;
        Parcel p = Parcel.obtain();
        p.writeParcelable(q.toParcelable(), 0);
        p.setDataPosition(0);
        // The class loader is passed so that readParcelable can resolve the wrapper's class.
        Parcelable read = p.readParcelable(ApiCall.class.getClassLoader());
        p.recycle();

        // The null second argument keeps the name the call was sent with; the last assertion shows
        // that a non-null name replaces it.
        Quota back = (Quota)ApiCall.fromParcelable(read, null);
        assertNotSame(q, back);
        assertEquals("3a7.1.", back.getName());
        assertEquals(Integer.valueOf(1), back.slot);
        // expire was never set, so its flag was false and it comes back null rather than as a
        // default number.
        assertEquals(null, back.expire);
        assertEquals(99, back.time);
        // a receiver renames it under its own log prefix
        assertEquals("rcv.2.", ApiCall.fromParcelable(read, "rcv.2.").getName());
    }
}
