/*
 * Drives the crash path under Robolectric. crash() fires the default uncaught-exception handler
 * with a provoked exception, checks that the process was marked killed and that a report activity
 * was started carrying the exception text, then builds that activity. Each test presses one button
 * on the dialog the activity shows and checks what reached the mail server that setUp creates and
 * tearDown stops. Confirming must deliver one mail holding the crash text, and declining must
 * deliver none. Either way the activity finishes and the process is killed again.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;

import com.nordatra.baiducam.legacy.CrashActivity;
import com.nordatra.baiducam.legacy.CrashHandler;
import com.nordatra.baiducam.legacy.MailSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import standin.Host;
import standin.MailServer;

/** Crash report by mail, to a real SMTP server on 127.0.0.1:25. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * A new server for each test, so received() counts only the mails of the running test.
     */
    private MailServer mMail;

    @Before
    public void setUp() throws Exception {
        mMail = new MailServer("crash-report@mail.example", "YOUR_SMTP_PASSWORD");
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test so that the next setUp can create its own server.
        mMail.stop();
    }

    /** The app crashes; the handler it installed at start opens the report screen. */
    private CrashActivity crash() {
        // Taken from the thread default, so the test depends on the application having installed a
        // CrashHandler at start; the assertion fails otherwise.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("provoked crash"));
        // The handler must kill the process before it returns. Clearing that record lets a later
        // wasKilled check prove a second kill, made by the report screen.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // The report activity's intent is read from the application shadow, and its report extra
        // must contain the exception message.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent.getStringExtra(CrashActivity.EXTRA_CRASH_REPORT).contains("provoked crash"));
        // setup() runs create, start and resume, so the dialog is already showing when the
        // activity is returned.
        return Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
    }

    @Test
    public void confirmedReportIsMailed() throws Exception {
        final CrashActivity activity = crash();
        // After the positive button, the test waits, with a limit of 20000, for the activity to
        // start finishing before it reads the server, so the mail is not expected within the click
        // itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the mail", () -> activity.isFinishing(), 20000);
        List<String[]> mails = mMail.received();
        assertEquals(1, mails.size());
        // Each received mail is an array: its first entry is compared with the report extra's key
        // and its second must contain the crash text.
        assertEquals(CrashActivity.EXTRA_CRASH_REPORT, mails.get(0)[0]);
        assertTrue(mails.get(0)[1].contains("provoked crash"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void reportIsMailedAfterAMailToAnotherServerFailed() throws Exception {
        // A mail to a port with no listener must return false. The full confirmed-report test then
        // runs, showing that the failed send leaves nothing behind that blocks the next one.
        MailSender.MailParams other = new MailSender.MailParams();
        other.mailServerHost = "localhost";
        other.mailServerPort = "2526"; // nothing listens there
        other.fromAddress = other.toAddress = "someone@mail.example";
        other.subject = "s";
        other.content = "c";
        assertFalse(MailSender.sendSimpleTextMail(other));
        confirmedReportIsMailed();
    }

    @Test
    public void declinedReportIsNotSent() throws Exception {
        CrashActivity activity = crash();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A fixed pause instead of a wait, because declining sends nothing to wait for; the
        // activity must still finish and the process be killed.
        Host.settle(500);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, mMail.received().size());
    }
}
