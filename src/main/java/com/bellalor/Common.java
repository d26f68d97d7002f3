/*
 * Keeps the binding state in mutable static fields shared by every screen, and saves four of them
 * to the "setting" preferences. Callers assign the fields first, because updateSettingFile reads
 * them at call time rather than taking them as arguments.
 */
package com.bellalor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class Common
{
    public static final String SETTING_FILE = "setting";

    public static String iMyPhoneNumber = "";
    public static String iNativePhoneNumber = "";
    public static String iAccount = "";
    public static String iPassword = "";
    public static String iAgentId = "";
    public static String iServerUrl = "http://agent-server.example:8008";

    // 1: the phone proves its number by SMS; 0: the server sends a code to type
    public static int smsvalidate = 1;

    public static String randomCode()
    {
        // nextInt(900000) gives 0 to 899999, so the result always has six digits, from 100000 to
        // 999999.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    public static String iBangdinghaomaPath()
    {
        return "/acct/bangding.php";
    }

    public static String iValidatePhoneNumberPath()
    {
        return "/acct/validate.php";
    }

    public static void updateSettingFile(Context context, int mode)
    {
        // commit writes synchronously; iNativePhoneNumber, iServerUrl and smsvalidate are not
        // saved.
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_FILE, mode).edit();
        editor.putString("account", iAccount);
        editor.putString("password", iPassword);
        editor.putString("agentid", iAgentId);
        editor.putString("number", iMyPhoneNumber);
        editor.commit();
    }
}
