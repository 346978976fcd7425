package com.htc.telecomm.registrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.parcel.OptionalFlagParcel;
import com.htc.telecomm.parcel.SizeParcel;
import com.htc.telecomm.parcel.TagParcel;
import com.htc.telecomm.parcel.TitledPositionParcel;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The RIL registrants: the radio's message bundle becomes the registrant's parcel. */
@RunWith(RobolectricTestRunner.class)
public class RegistrantTest {

    @After
    public void tearDown() {
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    static ApiCall receive(RegistrantEvent registrant, Bundle message) {
        Parcelable[] parcels = (Parcelable[]) registrant.invoke(Operation.MESSENGER_RECEIVED_PARCEL, message, 42L, new StringBuilder());
        return parcels == null ? null : ApiCall.fromParcelable(parcels[0], null);
    }

    static Bundle ints(int... values) {
        Bundle b = new Bundle();
        b.putIntArray("IntArray", values);
        return b;
    }

    @Test
    public void radioMessagesBecomeParcels() {
        byte[] pco = new byte[260];
        pco[4] = (byte) 0xff;
        Bundle b = new Bundle();
        b.putByteArray("ByteArray", pco);
        TitledPositionParcel notify = (TitledPositionParcel) receive(new PcoNotifyRegistrant(), b);
        assertEquals(255, notify.position);
        assertEquals(42L, notify.timestamp);

        byte[] framed = new byte[12];
        framed[5] = 3;
        framed[8] = 5;
        b.putByteArray("ByteArray", framed);
        assertEquals(5, ((TitledPositionParcel) receive(new PcoNotifyRegistrant(), b)).position);

        Bundle oem = new Bundle();
        oem.putStringArray("StringArray", new String[] { "operator_reserved_pco_ims", "3" });
        TitledPositionParcel ims = (TitledPositionParcel) receive(new OemStringRegistrant(), oem);
        assertEquals("ims", ims.title);
        assertEquals(3, ims.position);

        assertEquals(Boolean.TRUE, ((TagParcel) receive(new ModemResetRegistrant(), ints(1))).status2);
        assertEquals(Boolean.FALSE, ((TagParcel) receive(new ModemResetRegistrant(), ints(0))).status2);
        SizeParcel emm = (SizeParcel) receive(new LteEmmCauseCodeRegistrant(), ints(7, 8));
        assertEquals(Integer.valueOf(7), emm.width);
        assertEquals(Integer.valueOf(8), emm.height);
        assertTrue(((OptionalFlagParcel) receive(new ColdSimNotifyRegistrant(), ints(1))).flag);
        assertNull(receive(new LteEmmCauseCodeRegistrant(), new Bundle()));
    }

    @Test
    public void otherCallersAreRefused() {
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        StringBuilder trace = new StringBuilder();
        assertNull(new ModemResetRegistrant().parseRequest(1L, ints(1), trace));
        assertTrue(trace.toString().endsWith(" not allowed"));
        try {
            new ModemResetRegistrant().parseRequest(1L, ints(1), null);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void registrantsLoadOnlyWithPco() throws Exception {
        RegistrantListEvent off = new RegistrantListEvent();
        off.invoke(Operation.INIT);
        assertEquals(0, off.getRegistrants().size());

        File file = File.createTempFile("htc-config", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("Android_Telephony.support_pco=true\n");
        }
        System.setProperty("htc.config.file", file.getPath());
        RegistrantListEvent on = new RegistrantListEvent();
        on.invoke(Operation.INIT);
        LinkedList registrants = on.getRegistrants();
        assertEquals(8, registrants.size());
        LinkedList paths = (LinkedList) ((PrivateRegistrant) registrants.get(1)).invoke(Operation.PROVIDER_PATHS);
        assertEquals("registrant", paths.getFirst());
        assertEquals("registerForPCONotify", paths.getLast());
    }
}
