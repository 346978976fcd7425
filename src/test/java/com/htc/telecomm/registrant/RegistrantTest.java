/*
 * Exercises TelecommService's registrant path under Robolectric. phoneSends plays the phone: it
 * finds the registrant row for a register method, inserts a SERVICE_REQUEST intent to get the
 * service started, and feeds every resulting start to one TelecommService controller. It then
 * waits for the broadcast that carries a Messenger and sends it a Message whose Bundle holds the
 * registrant path and the radio data. The tests poll pco(), which reads the "pco/pdn" text from
 * the pco table, until the expected value appears. setUp turns PCO support on for each test, and
 * tearDown resets the binder's calling uid and clears the property that ConfigStore reads its file
 * name from.
 */
package com.htc.telecomm.registrant;

import static com.htc.mobiledata.TestHost.configure;
import static com.htc.telecomm.pco2.PcoServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.htc.ex.TelecommService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

/** The RIL registrants: the phone hands the radio's message to TelecommService's messenger, and it becomes the registrant's parcel. */
@RunWith(RobolectricTestRunner.class)
public class RegistrantTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // withoutPcoThePhoneIsListedNoRegistrant overrides this with support_pco=false inside the
        // test.
        configure("Android_Telephony.support_pco=true");
    }

    @After
    public void tearDown() {
        // Tests set the calling uid to 1001 or to their own uid plus one, and this stops that uid
        // from leaking into the next test.
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    /**
     * The phone's side: it reads the registrant list (uid 1001), asks TelecommService for its
     * messenger (the SERVICE_REQUEST handshake) and sends the radio's message on the registrant's path.
     */
    public static ServiceController<TelecommService> phoneSends(String registerMethod, Bundle radio) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBinder.setCallingUid(1001);
        String path = null;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/registrant"), null, null, null, null)) {
            // If several rows match, the last one wins. If none match, path stays null and is sent
            // as null. For example, object "X", method "registerForColdSimNotify" and a null
            // paramMethod give "/registrant/X/registerForColdSimNotify".
            while (c.moveToNext())
                if (registerMethod.equals(c.getString(c.getColumnIndexOrThrow("addMethod"))))
                    path = "/registrant/" + c.getString(c.getColumnIndexOrThrow("object")) + "/" + registerMethod
                            + (c.isNull(c.getColumnIndexOrThrow("paramMethod")) ? "" : "/" + c.getString(c.getColumnIndexOrThrow("paramMethod")));
        }
        ContentValues v = new ContentValues();
        v.put("package", "com.android.phone");
        v.put("action", "com.htc.telecomm.intent.MESSENGER");
        v.put("sender", 77);
        // The shadow lists keep every earlier broadcast and start, for instance from the four
        // calls in radioMessagesBecomeTheirRegistrantsParcels. Counting them first limits the
        // search below to what this call causes.
        int sent = shadowOf(app).getBroadcastIntents().size(), started = shadowOf(app).getAllStartedServices().size();
        app.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/intent/com.htc.intent.action.SERVICE_REQUEST"), v);
        // The uid goes back to the default here, so the service handles its starts as the default
        // caller and not as uid 1001.
        ShadowBinder.reset();
        List<Intent> starts = new ArrayList<>(shadowOf(app).getAllStartedServices());
        // one service instance takes every start, as the system's does
        ServiceController<TelecommService> service = null;
        int id = 0;
        // Only starts aimed at TelecommService count. The first one builds and creates the
        // controller, later ones reuse it through withIntent, and start ids run 1, 2, and so on.
        // If there are no such starts, service stays null.
        for (Intent start : starts.subList(started, starts.size()))
            if (TelecommService.class.getName().equals(start.getComponent().getClassName()))
                service = (service == null ? Robolectric.buildService(TelecommService.class, start).create() : service.withIntent(start)).startCommand(0, ++id);
        // Returns the first broadcast after this call that has a Messenger under "Messenger", or
        // null until the service has sent one.
        Supplier<Intent> reply = () -> {
            List<Intent> all = new ArrayList<>(shadowOf(app).getBroadcastIntents());
            return all.subList(sent, all.size()).stream().filter(i -> i.getParcelableExtra("Messenger") instanceof Messenger).findFirst().orElse(null);
        };
        runUntil(() -> reply.get() != null);
        Bundle b = new Bundle();
        b.putString("path", path);
        b.putParcelable("Messenger", radio);
        Message m = Message.obtain();
        m.what = 77;
        // arg1 echoes the reply's "sender" extra, which is 0 when it is absent. what carries the
        // same 77 that the request put under "sender".
        m.arg1 = reply.get().getIntExtra("sender", 0);
        m.arg2 = 1;
        m.obj = b;
        ((Messenger) reply.get().getParcelableExtra("Messenger")).send(m);
        // The controller is returned so a caller can keep driving the same service. The tests here
        // ignore it.
        return service;
    }

    /** The stored PCO state, as pco/pdn. */
    String pco() {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/pco"), null, null, null, null)) {
            // Only the first row is read, and a missing table row gives null. A null column prints
            // as "null", so a PCO3 row with no pdn reads "PCO3/null".
            return c.moveToFirst() ? c.getString(c.getColumnIndex("pco")) + "/" + c.getString(c.getColumnIndex("pdn")) : null;
        }
    }

    static Bundle ints(int... values) {
        Bundle b = new Bundle();
        // For example, ints(5, 7) puts the int array {5, 7} under "IntArray".
        b.putIntArray("IntArray", values);
        return b;
    }

    @Test
    public void pcoFakeLoopsBackThroughThePhoneToAPcoRow() throws Exception {
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        // After idling, the last broadcast sent is taken as the loopback. Its "Loopback" extra is
        // the register method that phoneSends looks up, and its "ByteArray" extra becomes the
        // radio data.
        app.sendBroadcast(new Intent("com.htc.telecomm.FAKE_INTERNET_PCO3"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent loopback = sent.get(sent.size() - 1);
        Bundle radio = new Bundle();
        radio.putByteArray("ByteArray", loopback.getByteArrayExtra("ByteArray"));
        phoneSends(loopback.getStringExtra("Loopback"), radio);
        runUntil(() -> "PCO3/null".equals(pco()));
        assertEquals("PCO3/null", pco());
    }

    @Test
    public void radioMessagesBecomeTheirRegistrantsParcels() throws Exception {
        Bundle oem = new Bundle();
        oem.putStringArray("StringArray", new String[] { "operator_reserved_pco_ims", "3" });
        phoneSends("registerForOemString", oem);
        runUntil(() -> "PCO3/ims".equals(pco()));
        assertEquals("PCO3/ims", pco());
        // the EMM cause code's width is its pdn
        phoneSends("registerForLteEmmCauseCodeReceived", ints(5, 7));
        runUntil(() -> "EMM7/5".equals(pco()));
        assertEquals("EMM7/5", pco());
        phoneSends("registerForColdSimNotify", ints(1));
        runUntil(() -> "EMM8/SIM".equals(pco()));
        assertEquals("EMM8/SIM", pco());
        // a framed PCO buffer: byte 5 gives the value's offset past index 5
        byte[] framed = new byte[12];
        // Tracing the comment above: index 5 holds 3, so the value sits at 5 + 3 = 8, where
        // framed[8] is 5, and the expected row is "PCO5/null".
        framed[5] = 3;
        framed[8] = 5;
        Bundle notify = new Bundle();
        notify.putByteArray("ByteArray", framed);
        phoneSends("registerForPCONotify", notify);
        runUntil(() -> "PCO5/null".equals(pco()));
        assertEquals("PCO5/null", pco());
    }

    @Test
    public void otherCallersAreRefused() {
        // A uid one above this process's own marks the caller as some other app.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        StringBuilder trace = new StringBuilder();
        // Given a trace builder, a refused caller gets null and a trace ending in " not allowed".
        // With a null trace, as below, it throws SecurityException.
        assertNull(new ModemResetRegistrant().parseRequest(1L, ints(1), trace));
        assertTrue(trace.toString().endsWith(" not allowed"));
        try {
            new ModemResetRegistrant().parseRequest(1L, ints(1), null);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void withoutPcoThePhoneIsListedNoRegistrant() throws Exception {
        configure("Android_Telephony.support_pco=false");
        // A fresh provider is registered under the authority, so the query goes to one created
        // after the config was changed. Both a null cursor and an empty one count as "no
        // registrant".
        Robolectric.buildContentProvider(com.htc.ex.TelecommProvider.class).create("com.htc.telecomm");
        ShadowBinder.setCallingUid(1001);
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/registrant"), null, null, null, null)) {
            assertTrue(c == null || c.getCount() == 0);
        }
    }
}
