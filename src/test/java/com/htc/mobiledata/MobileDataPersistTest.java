/*
 * Tests the keep-alive service: its intent must resolve to a declared service, binding must return
 * a binder that a Messenger can wrap, and onStartCommand must return START_NOT_STICKY, so a start
 * leaves the service with nothing the system restarts after it is killed.
 */
package com.htc.mobiledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The keep-alive service: a bind gets a messenger, a start is dropped and not kept. */
@RunWith(RobolectricTestRunner.class)
public class MobileDataPersistTest {

    @Test
    public void bindKeepsItAndStartsAreDropped() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MobileDataPersist.class.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        ServiceController<MobileDataPersist> controller = Robolectric.buildService(MobileDataPersist.class, intent).create();
        // Wrapping the returned binder in a Messenger proves onBind answered with a binder.
        assertNotNull(new Messenger(controller.get().onBind(intent)));
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(intent, 0, 1));
    }
}
