package com.bellalor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalor.Common;
import com.bellalor.R;
import com.bellalor.sms.SMS;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AccountServer;
import stubs.SmsStore;

// Each job of the phone-binding screen, from its start, against the stand-in servers on loopback
@RunWith(RobolectricTestRunner.class)
public class BangDingActivityTest
{
    private static final String NUMBER = "13912345678";
    /**
     * Must be listed in stubs/agents.txt, while 18800000000 must not be, for the agent checks to
     * answer as these tests expect.
     */
    private static final String AGENT = "13800000000";
    private static final Path AGENTS = Paths.get("stubs/agents.txt");

    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so this starts at 0; it also counts requests that
     * find the server stopped.
     */
    private int sent;       // requests sent by the app
    /**
     * Compared after the increment: stopAt 2 lets request 1 through and stops the server just
     * before request 2 runs.
     */
    private int stopAt;     // the server stops before this request; 0: never

    @Before
    public void setUp() throws Exception
    {
        // Common's statics are not tied to an activity and could carry a binding from one test
        // into the next; smsvalidate 1 means SMS proof unless a test changes it.
        Common.iMyPhoneNumber = "";
        Common.iNativePhoneNumber = "";
        Common.iAccount = "";
        Common.smsvalidate = 1;
        server = AccountServer.start(AGENTS);
        // the request runs at once; its answer reaches the screen when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            if (++sent == stopAt)
            {
                // The listener closes before the task runs, so this request and any sent after it
                // fail and their callbacks get null.
                server.stop(0);
            }
            task.run();
        });
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    @Test
    public void launcherOpensTheScreenWithTheNumberAndAnSmsWatcher()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.bellalor");
        assertEquals(BangDingActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

        // Both numbers are set to show that iMyPhoneNumber fills the number field first; the last
        // check shows that iNativePhoneNumber is used when it is empty.
        Common.iMyPhoneNumber = NUMBER;
        Common.iNativePhoneNumber = "15000000000";
        ActivityController<BangDingActivity> controller = Robolectric.buildActivity(BangDingActivity.class, launcher).setup();
        BangDingActivity activity = controller.get();
        assertEquals(activity.getString(R.string.register_info_18), text(activity, R.id.app_title_center));
        assertTrue(((Button) activity.findViewById(R.id.title_btn1)).isShown());
        assertEquals(activity.getString(R.string.app_back_tip), text(activity, R.id.title_btn1));
        assertTrue(((Button) activity.findViewById(R.id.title_btn4)).isShown());
        assertEquals(activity.getString(R.string.bangding_12), text(activity, R.id.title_btn4));
        assertEquals(NUMBER, text(activity, R.id.bangding_edit1));

        ContentResolver resolver = activity.getContentResolver();
        assertEquals(1, shadowOf(resolver).getContentObservers(SMS.CONTENT_URI).size());
        controller.destroy();
        assertEquals(0, shadowOf(resolver).getContentObservers(SMS.CONTENT_URI).size());

        Common.iMyPhoneNumber = "";
        assertEquals("15000000000", text(Robolectric.setupActivity(BangDingActivity.class), R.id.bangding_edit1));
    }

    @Test
    public void backClosesTheScreen()
    {
        BangDingActivity activity = Robolectric.setupActivity(BangDingActivity.class);
        activity.findViewById(R.id.title_btn1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inputChecksSendNothing()
    {
        submit("", "secret", AGENT);
        assertToast(R.string.bangding_7);
        submit(NUMBER, "", AGENT);
        assertToast(R.string.bangding_8);
        // A ten-digit agent and 14800000000 are both refused on the phone, like the empty fields,
        // each with the toast of its own check.
        submit(NUMBER, "secret", "1380000000");
        assertToast(R.string.agent_id_tip);
        submit(NUMBER, "secret", "14800000000");
        assertToast(R.string.agent_id_tip);
        assertEquals(0, sent);
    }

    @Test
    public void unknownAgentIsRefused()
    {
        BangDingActivity activity = submit(NUMBER, "secret", "18800000000");
        assertToast(R.string.register_info_22);
        assertEquals(1, sent);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newNumberIsValidatedWithoutTypedCode()
    {
        BangDingActivity activity = submit(NUMBER, "secret", AGENT);
        assertSaved(activity, AGENT);
        // Agent check, then bind, which answers 1 with validatecode 0 because smsvalidate is 1,
        // then validate without a code.
        assertEquals(3, sent);
    }

    @Test
    public void boundNumberIsSavedAtOnceAndAWrongPasswordRefused()
    {
        submit(NUMBER, "secret", AGENT);
        String account = Common.iAccount;

        // The number is now bound, so bind answers 0 with the same account and the binding is
        // saved at once: two more requests, five in all.
        BangDingActivity activity = submit(NUMBER, "secret", AGENT);
        assertSaved(activity, AGENT);
        assertEquals(account, Common.iAccount);
        assertEquals(5, sent);

        activity = submit(NUMBER, "wrong", AGENT);
        assertToast(R.string.bangding_11);
        assertFalse(activity.isFinishing());
        assertEquals("secret", Common.iPassword);
    }

    @Test
    public void unreadableAnswersAreSentAgainThenGivenUp() throws Exception
    {
        // Request 1 is the agent check and request 2 meets the stopped server; 3 and 4 are the
        // retries that follow, so the bind is tried three times before bangding_10.
        stopAt = 2;
        submit(NUMBER, "secret", AGENT);
        assertToast(R.string.bangding_10);
        assertEquals(4, sent);

        Common.iAccount = "";
        sent = 0;
        // Agent check and bind reach the new server and leave the number pending; validate and its
        // two retries fail, five requests in all.
        stopAt = 3;
        server = AccountServer.start(AGENTS);
        BangDingActivity activity = submit("15012345678", "secret", AGENT);
        assertToast(R.string.app_sms_code_fail);
        assertEquals(5, sent);
        assertFalse(activity.isFinishing());
        assertEquals("", Common.iAccount);
    }

    @Test
    public void typedCodeValidatesTheNumber() throws Exception
    {
        // With 0 the server makes a code and prints it to System.out, so stdout is captured around
        // the submit and restored even if the submit throws.
        Common.smsvalidate = 0;
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        BangDingActivity activity;
        try
        {
            activity = submit(NUMBER, "secret", AGENT);
        }
        finally
        {
            System.setOut(console);
        }
        // The server prints "SMS to <number>: <code>"; the six digits are what the user would
        // type.
        Matcher sms = Pattern.compile(NUMBER + ": (\\d{6})").matcher(printed.toString());
        assertTrue(sms.find());
        assertTrue(activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValidatecodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getBundleExtra("key").getString("validatecode"));
        ValidatecodeActivity validate = Robolectric.buildActivity(ValidatecodeActivity.class, next).setup().get();

        validate.findViewById(R.id.title_btn4).performClick();
        assertToast(R.string.validatecode_empty);
        // If the real code equals one fixed value, the other is used, so this code is always
        // wrong.
        String wrong = sms.group(1).equals("000000") ? "111111" : "000000";
        typeAndSend(validate, R.id.validatecode_edit, wrong);
        assertToast(R.string.app_sms_code_fail);
        typeAndSend(validate, R.id.validatecode_edit, sms.group(1));
        assertSaved(validate, AGENT);
        assertEquals(next.getBundleExtra("key").getString("account"), Common.iAccount);
    }

    @Test
    public void matchingSmsValidatesTheNumberAndIsDeleted()
    {
        submit(NUMBER, "secret", AGENT);
        // Binding NUMBER first lets the single request the SMS triggers be accepted; agent "1" is
        // refused with agent_id_tip, so this screen stays open with its observer registered.
        BangDingActivity activity = submit(NUMBER, "secret", "1");
        assertToast(R.string.agent_id_tip);
        Robolectric.setupContentProvider(SmsStore.class, SMS.CONTENT_URI.getAuthority());
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        // m_Code is read by reflection; an SMS with exactly this body is the one SMSObserver
        // matches.
        values.put(SMS.BODY, (String) ReflectionHelpers.getField(activity, "m_Code"));
        resolver.insert(SMS.CONTENT_URI, values);
        values.put(SMS.BODY, "something else");
        resolver.insert(SMS.CONTENT_URI, values);
        sent = 0;

        // The change reaches the observer through the main looper, so idling runs onChange, the
        // handler and its request.
        resolver.notifyChange(SMS.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent);
        // One request saves the number with an empty agent id, and only the matching SMS is
        // deleted.
        assertSaved(activity, "");
        Cursor left = resolver.query(SMS.CONTENT_URI, new String[] { SMS.BODY }, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("something else", left.getString(0));
    }

    private static BangDingActivity submit(String number, String password, String agent)
    {
        BangDingActivity activity = Robolectric.setupActivity(BangDingActivity.class);
        ((EditText) activity.findViewById(R.id.bangding_edit1)).setText(number);
        ((EditText) activity.findViewById(R.id.bangding_edit2)).setText(password);
        typeAndSend(activity, R.id.bangding_edit_agent, agent);
        return activity;
    }

    private static void typeAndSend(Activity activity, int field, String text)
    {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.title_btn4).performClick();
        // Idling runs each finished task's callback; tasks run inline, so any requests a callback
        // starts also finish within this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertToast(int id)
    {
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static void assertSaved(Activity activity, String agent)
    {
        assertToast(R.string.register_info_21);
        assertTrue(activity.isFinishing());
        assertEquals(NUMBER, Common.iMyPhoneNumber);
        assertEquals(agent, Common.iAgentId);
        SharedPreferences settings = activity.getSharedPreferences(Common.SETTING_FILE, 0);
        assertEquals(Common.iAccount, settings.getString("account", null));
        assertEquals(Common.iPassword, settings.getString("password", null));
        assertEquals(agent, settings.getString("agentid", null));
        assertEquals(NUMBER, settings.getString("number", null));
    }
}
