/*
 * Drives AskDialog through Robolectric activity controllers. A started request shows its text. A
 * newer request that arrives while the activity is stopped waits and replaces the shown dialog on
 * resume. The positive button sends an answer to the service and finishes the activity.
 * closeDialog dismisses the dialog without any answer, and a class that is not a dialog activity
 * is refused.
 */
package com.htc.apputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * NoActivityDialog through the framework's own classes (the app's dialogs come with the dialog
 * issue): a request shows; a newer one waits while the activity is stopped, then takes its
 * place; the answer goes to the service and the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class NoActivityDialogTest {

    /**
     * A request of dialogType 1 whose text AskDialog both shows and answers with.
     */
    private static Bundle ask(String text) {
        Bundle params = new Bundle();
        params.putInt("dialogType", 1);
        params.putString("text", text);
        return params;
    }

    @Test
    public void requestsShowInTurnAndAnswersGoToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NoActivityDialog.startDialog(app, AskDialog.class, ask("first"), null));
        // Robolectric records started activities without launching them, so the intent from
        // startDialog is fed to a built activity by hand.
        ActivityController<AskDialog> controller =
                Robolectric.buildActivity(AskDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        // Idling the main looper runs the posted work before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("first", shadowOf(shown).getMessage().toString());

        assertTrue(NoActivityDialog.startDialog(app, AskDialog.class, ask("second"), null));
        // The second request reaches the stopped activity as a new intent, after its state is
        // saved as a real stop would do.
        controller.pause().saveInstanceState(new Bundle()).stop().newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the second waits while stopped", shown, ShadowDialog.getLatestDialog());
        // Returning to the foreground must replace the shown dialog with the waiting one.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("second", shadowOf(next).getMessage().toString());
        assertFalse(shown.isShowing());

        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.mobiledata.intent.REQUEST", answer.getAction());
        // The answer goes to MobileDataService with the REQUEST action, and the button's 99 and
        // text arrive as the event and brief extras.
        assertEquals("com.htc.mobiledata.MobileDataService", answer.getComponent().getClassName());
        assertEquals(99, answer.getIntExtra("event", 0));
        assertEquals("second", answer.getStringExtra("brief"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void onlyDialogActivitiesAreStartedAndCloseEndsTheShownOne() {
        Application app = RuntimeEnvironment.getApplication();
        // A plain Activity is not a dialog activity, so it is refused and nothing starts.
        assertFalse(NoActivityDialog.startDialog(app, android.app.Activity.class, ask("x"), null));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(NoActivityDialog.startDialog(app, AskDialog.class, ask("first"), null));
        ActivityController<AskDialog> controller =
                Robolectric.buildActivity(AskDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // closeDialog also arrives as a new intent, and that intent must dismiss the dialog and
        // finish the activity without starting the service.
        assertTrue(NoActivityDialog.closeDialog(app, AskDialog.class, null));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}

/** A dialog that asks the text of its request and answers with it. */
class AskDialog extends NoActivityDialog {
    @Override
    public Dialog createDialog(Context context, int dialogId, Bundle params) {
        final String text = params.getString("text");
        return new AlertDialog.Builder(context).setMessage(text)
                .setPositiveButton("OK", (d, which) -> {
                    // The first test reads back 99 and the shown text as the started service
                    // intent's event and brief.
                    sendServiceRequest(99, text, null, "test");
                    finish();
                }).create();
    }
}
