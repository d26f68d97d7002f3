/*
 * Binds a phone number and password to an account in a chain of up to three server requests.
 * Tapping the confirm button checks the inputs and an 11-character agent ID, then posts the agent
 * ID for checking (request type 1). If that passes it posts number, password and agent (type 2),
 * and depending on the reply it saves the results to Common, opens ValidatecodeActivity, or posts
 * a validation request (type 3). Every RequestTask reports back to postExecute, which picks the
 * parser by request_type, so a reply is always read as the type of the last request sent. An SMS
 * observer registered in onCreate and removed in onDestroy can also start the validation request
 * when a message with the expected body arrives.
 */
package com.bellalor.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalor.Common;
import com.bellalor.R;
import com.bellalor.http.RequestTask;
import com.bellalor.http.RequestTaskInterface;
import com.bellalor.sms.MessageItem;
import com.bellalor.sms.SMS;
import com.bellalor.sms.SMSObserver;
import com.bellalor.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Implements RequestTaskInterface so each RequestTask started here hands its response text to
 * postExecute on this instance.
 */
public class BangDingActivity extends Activity implements RequestTaskInterface
{
    EditText agentText;
    TextView mTitleView;
    EditText numberText;
    EditText passwordText;
    private Button title_btn_back;
    private Button title_btn_ok;
    ProgressDialog progressDialog = null;
    /**
     * Kept so onDestroy can unregister the same observer that onCreate registered.
     */
    private ContentObserver mObserver;

    /**
     * The exact SMS body that triggers validation: a localized prefix followed by the random code
     * stored in code.
     */
    private String m_Code = "";
    private String code="";
    /**
     * Counts bind requests since the last reset; postExecute resets it before the first bind
     * request and retries while it is below 3.
     */
    private int submitCount = 0;
    /**
     * Counts every validation request this activity instance sends, from both the SMS handler and
     * postExecute; postExecute stops retrying once it reaches 3.
     */
    private int submitValidateCount = 0;
    /**
     * Filled only from the number element of a bind reply, then saved as the account.
     */
    private String mAccount = "";
    private String mNumber = "";
    private String mPassword ="";

    /**
     * Set from the bind reply; the value "1" sends the user to ValidatecodeActivity instead of
     * validating directly.
     */
    private String validatecode = "";
    /**
     * Type of the most recent request: 1 agent check, 2 bind, 3 validation.
     */
    private int request_type = 1;	
    /**
     * Set only by checkAgentID when the agent field passes, then sent with the bind and validation
     * requests.
     */
    private String agentid = "";

    /**
     * Receives what the SMSObserver posts; each message carries a MessageItem in obj.
     */
    class SMSHandler extends Handler
    {
        public static final String TAG = "SMSHandler";

        private Context mContext;

        public SMSHandler(Context context)
        {
            mContext = context;
        }

        public void handleMessage(Message msg)
        {
            MessageItem item = (MessageItem) msg.obj;
            Uri uri = ContentUris.withAppendedId(SMS.CONTENT_URI, item.getId());
            try
            {
                String body = item.getBody();
                // Only an exact, case-sensitive match with m_Code starts validation. That request
                // uses the number and password captured at the last confirm tap, together with the
                // account stored in Common.
                if(body!=null && body.equals(m_Code))
                {
                    submitValidate(Common.iAccount, mNumber, mPassword, "", true);
                }
                // The message is deleted whether or not it matched, so every message delivered to
                // this handler is removed from the SMS provider.
                mContext.getContentResolver().delete(uri, null, null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bangding);

        // Generated once per activity instance, so the expected body stays fixed until the screen
        // is recreated.
        code = Common.randomCode();
        m_Code = getString(R.string.findpassword_8) + code;
        ContentResolver resolver = getContentResolver();
        // Created on the main thread in onCreate, so handleMessage, and the validation request it
        // may start, run on that thread.
        Handler mSMSHandler = new SMSHandler(this);
        mObserver = new SMSObserver(resolver, mSMSHandler, Common.iMyPhoneNumber, m_Code);
        // Registered with descendants enabled, so changes under any sub-URI of the SMS provider
        // reach the observer.
        resolver.registerContentObserver(SMS.CONTENT_URI, true, mObserver);

        mTitleView = findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.register_info_18);

        numberText = findViewById(R.id.bangding_edit1);
        // Prefers the number saved by an earlier binding over the number read from the device; the
        // field stays empty when neither is set.
        if(Common.iMyPhoneNumber!=null && Common.iMyPhoneNumber.length()>0)
        {
            numberText.setText(Common.iMyPhoneNumber);
        }
        else if(Common.iNativePhoneNumber!=null && Common.iNativePhoneNumber.length()>0)
        {
            numberText.setText(Common.iNativePhoneNumber);
        }

        passwordText = findViewById(R.id.bangding_edit2);

        title_btn_back = findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                BangDingActivity.this.finish();
            }
        });

        title_btn_ok = findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(View.VISIBLE);
        title_btn_ok.setText(R.string.bangding_12);
        title_btn_ok.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                bangding();
            }
        });

        agentText = findViewById(R.id.bangding_edit_agent);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Without this the resolver would keep the observer, its handler and this activity alive,
        // and keep acting on incoming messages after the screen closes.
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Checks number, password and agent ID in that order and shows a toast for the first failure.
     * Only when all pass does it start the chain with the agent check. The typed number and
     * password are kept in mNumber and mPassword for the later steps.
     */
    private void bangding()
    {
        mNumber = numberText.getText().toString();
        if (mNumber.length() == 0)
        {
            String tip = getString(R.string.bangding_7);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
        }
        else
        {
            mPassword = passwordText.getText().toString();
            if (mPassword.length() == 0)
            {
                String tip = getString(R.string.bangding_8);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            }
            else if(!checkAgentID())
            {
                Toast.makeText(this, R.string.agent_id_tip, Toast.LENGTH_LONG).show();
            }
            else
            {
                // postExecute resets this again before the first bind request, so the count only
                // matters from there on.
                submitCount = 0;
                String id = agentText.getEditableText().toString();
                submitAgent(id, true);
            }
        }
    }    

    // escapes a value before it is placed between XML tags
    static String escapeXml(String value)
    {
        if(value == null)
        {
            // Callers concatenate the result, so a null value becomes the text null in the request
            // body.
            return null;
        }
        // & must be replaced first; replacing it last would turn the &lt; made for a < into
        // &amp;lt;. For example a<b&c becomes a&lt;b&amp;c. Quotes are left unchanged.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Starts the chain by showing the progress dialog, which stays up through the later steps, and
     * posting the agent ID.
     */
    private void submitAgent(String agent, boolean showDialog)
    {
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        if(showDialog)
        {
            progressDialog = ProgressDialog.show(BangDingActivity.this, title, tip, true, false);
            // The user can back out of the dialog, but the request is not cancelled, so
            // postExecute still handles its reply.
            progressDialog.setCancelable(true);
        }

        // Set before the task starts so postExecute parses the reply as an agent check.
        request_type = 1;
        String url = "http://agent-server.example:8008/acct/isagent.php";
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><agent>"+escapeXml(agent)+"</agent></root>";	
        RequestTask task = new RequestTask(this, url, content,"POST", this);
        task.execute(url);
        submitCount = submitCount + 1;
    }
    
    /**
     * Posts number, password and the agent ID saved by checkAgentID with validate set to 1.
     * postExecute handles the reply as type 2 and may call this again to retry.
     */
    private void submitBangding(String number, String password, boolean showDialog)
    {
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        if(showDialog)
        {
            progressDialog = ProgressDialog.show(BangDingActivity.this, title, tip, true, false);
            progressDialog.setCancelable(true);
        }

        request_type = 2;
        String url = Common.iServerUrl+Common.iBangdinghaomaPath();
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msisdn>"+escapeXml(number)+"</msisdn>"
                +"<password>"+escapeXml(password)+"</password>"
                +"<agent>"+escapeXml(agentid)+"</agent>"
                +"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"
                +"<validate>1</validate></request>";	
        RequestTask task = new RequestTask(this, url, content,"POST", this);
        task.execute(url);
        // Counted after the task starts; the retry check in postExecute compares against this
        // value.
        submitCount = submitCount + 1;
    }

    /**
     * Called by RequestTask with the response body. Each branch either ends the flow by dismissing
     * the dialog or sends the next request, which reuses the dialog already shown.
     */
    public void postExecute(String result)
    {
        int ret = -1;
        if(request_type == 1)
        {
            ret = parserXmlAgent(result);
            // Only code 0 counts as a valid agent. Any other code, a parse failure (-100) or an
            // empty reply (-101) ends the chain with a toast.
            if(ret == 0)
            {
                submitCount = 0;
                // Passing false keeps the dialog opened by submitAgent instead of stacking a
                // second one.
                submitBangding(mNumber, mPassword, false);
            }
            else
            {	
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                String tip = getString(R.string.register_info_22);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            }
        }
        else if(request_type == 2)
        {
            ret = parserXmlBangding(result);
            if (ret == 0)
            {	
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                // mAccount, and mPassword when the reply carries a password element, come from the
                // bind reply, so the server's values replace what was typed.
                Common.iAccount = mAccount;
                Common.iPassword = mPassword;
                Common.iAgentId = agentid;
                // This branch rereads the number from the text field, whereas the validation
                // branch saves mNumber.
                Common.iMyPhoneNumber = numberText.getText().toString();
                Common.updateSettingFile(this, MODE_PRIVATE);
                String tip = getString(R.string.register_info_21);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                finish();
            }
            else if(ret == 1)
            {
                // validatecode keeps any earlier value, because the parser only overwrites it when
                // the element is present with real text.
                if(validatecode!=null && validatecode.equals("1"))
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("account", mAccount);
                    b.putString("number", mNumber);
                    b.putString("password", mPassword);
                    b.putString("agentid", agentid);
                    b.putString("validatecode", validatecode);
                    // The target screen gets account, number, password, agent ID and code in one
                    // bundle stored under the extra name key.
                    intent.putExtra("key", b);
                    intent.setClass(this, ValidatecodeActivity.class);
                    startActivity(intent);
                    // Finishing here means Back from the code screen does not return to this one.
                    finish();
                }
                else
                {
                    // Any other value validates at once with an empty code; the dialog stays up
                    // until the validation reply arrives.
                    submitValidate(mAccount, mNumber, mPassword, "", true);
                }
            }
            else if(ret == -1)
            {
                // -1 is the only failure code with its own message, and it is not retried.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                String tip = getString(R.string.bangding_11);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            }
            else
            {	
                // Every other code is retried, including -100 and -101 from the parser.
                // submitCount is 1 after the first request, so retries go out at 1 and 2, and the
                // third failure shows the toast: three requests in all.
                if (submitCount < 3)
                {
                    submitBangding(mNumber, mPassword, false);
                }
                else
                {
                    if (progressDialog != null) 
                    {
                        progressDialog.dismiss();
                    }
                    String tip = getString(R.string.bangding_10);
                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(request_type==3)
        {
            // parserXml reduces the reply to 0 or a negative value, so every non-zero outcome
            // takes the retry path.
            ret = parserXml(result);
            if (ret == 0) 
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                // Saves mNumber, the number typed at the last confirm tap.
                Common.iMyPhoneNumber = mNumber;
                Common.iAccount = mAccount;
                Common.iPassword = mPassword;
                Common.iAgentId = agentid;
                Common.updateSettingFile(this, MODE_PRIVATE);
                String tip = getString(R.string.register_info_21);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                // Nothing in the bind flow resets submitValidateCount, so these three attempts
                // include any validation the SMS handler already sent.
                if (submitValidateCount < 3)
                {
                    submitValidate(mAccount, mNumber, mPassword, "", false);
                }
                else
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    String tip = getString(R.string.app_sms_code_fail);
                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Reads a reply shaped Root, then ret, then code, number, password and validatecode, and
     * returns the code. It returns -101 for a null or empty reply and -100 when no code was read.
     * As side effects, number overwrites mAccount, password overwrites mPassword and validatecode
     * overwrites the field of that name.
     */
    private int parserXmlBangding(String content)
    {
        int ret = -100;
        if(content != null && content.length()>0)
        {
            ByteArrayInputStream bais = null;
            InputStreamReader reader = null;
            try
            {
                bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
                reader = new InputStreamReader(bais, "UTF-8");

                XmlReader parser = new XmlReader(reader);
                parser.next();

                // The root element must be named exactly Root; otherwise require throws, the catch
                // swallows it and the method returns -100.
                parser.require(XmlPullParser.START_TAG, "Root");
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                {
                    String tagname = parser.getName();
                    if ("ret".equals(tagname))
                    {
                        parser.require(XmlPullParser.START_TAG, tagname);
                        while (parser.next() == XmlPullParser.START_TAG)
                        {
                            String name = parser.getName();
                            if ("code".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                // Empty text and the literal text null leave the current value
                                // alone. A non-numeric code throws NumberFormatException, which
                                // the catch below absorbs.
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    ret = Integer.parseInt(text);
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                            else if("number".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    // The account name is taken from the number element.
                                    mAccount = text;
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                            else if("password".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    mPassword = text;
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                            else if("validatecode".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    validatecode = text;
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                        }
                        parser.require(XmlPullParser.END_TAG, tagname);
                    }
                }
                parser.require(XmlPullParser.END_DOCUMENT, null);
            }
            catch (Exception e)
            {
                // A failure after some fields were read leaves those assignments and any code
                // already parsed in place.
                e.printStackTrace();
            }
            finally
            {
                // Close failures are ignored; both streams only wrap an in-memory array.
                try
                {
                    if(reader != null)
                    {
                        reader.close();
                    }
                    if(bais != null)
                    {
                        bais.close();
                    }
                }
                catch(IOException e)
                {}
            }
        }
        else
        {
            ret = -101;
        }
        return ret;
    }

    /**
     * Same reply shape and return values as parserXmlBangding, but it reads only code and changes
     * no fields.
     */
    private int parserXmlAgent(String content)
    {
        int ret = -100;
        if(content != null && content.length()>0)
        {
            ByteArrayInputStream bais = null;
            InputStreamReader reader = null;
            try
            {
                bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
                reader = new InputStreamReader(bais, "UTF-8");

                XmlReader parser = new XmlReader(reader);
                parser.next();

                parser.require(XmlPullParser.START_TAG, "Root");
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                {
                    String tagname = parser.getName();
                    if ("ret".equals(tagname))
                    {
                        parser.require(XmlPullParser.START_TAG, tagname);
                        while (parser.next() == XmlPullParser.START_TAG)
                        {
                            String name = parser.getName();
                            if ("code".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    ret = Integer.parseInt(text);
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                            
                        }
                        parser.require(XmlPullParser.END_TAG, tagname);
                    }
                }
                parser.require(XmlPullParser.END_DOCUMENT, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(reader != null)
                    {
                        reader.close();
                    }
                    if(bais != null)
                    {
                        bais.close();
                    }
                }
                catch(IOException e)
                {}
            }
        }
        else
        {
            ret = -101;
        }
        return ret;
    }

    /**
     * Posts account, number, password and agent ID with validate set to 0. The validatecode
     * parameter shadows the field, so the body carries the argument, which both callers pass as
     * empty.
     */
    private void submitValidate(String account, String number, String password, String validatecode, boolean isDlg)
    {
        // Set before sending so postExecute parses the reply with parserXml.
        request_type = 3;
        String url = Common.iServerUrl+Common.iValidatePhoneNumberPath();
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
                +"<account>"+escapeXml(account)+"</account>"
                +"<msisdn>"+escapeXml(number)+"</msisdn>"
                +"<password>"+escapeXml(password)+"</password>"
                +"<agent>"+escapeXml(agentid)+"</agent>"
                +"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"
                +"<validate>0</validate>"
                +"<validatecode>"+escapeXml(validatecode)+"</validatecode></request>";
        RequestTask task = new RequestTask(this, url, content, "POST", this);
        task.execute(url);
        submitValidateCount = submitValidateCount + 1;
    }

    /**
     * Returns 0 only when the code text is exactly 0. It returns -1 for any other code, a missing
     * code or a parse failure, and -2 for a null or empty reply.
     */
    static int parserXml(String content)
    {
        int ret = -1;
        if(content != null && content.length()>0)
        {
            ByteArrayInputStream bais = null;
            InputStreamReader reader = null;
            try
            {
                bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
                reader = new InputStreamReader(bais, "UTF-8");

                XmlReader parser = new XmlReader(reader);
                parser.next();

                parser.require(XmlPullParser.START_TAG, "Root");
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                {
                    String tagname = parser.getName();
                    if ("ret".equals(tagname))
                    {
                        parser.require(XmlPullParser.START_TAG, tagname);
                        while (parser.next() == XmlPullParser.START_TAG)
                        {
                            String name = parser.getName();
                            if ("code".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                String text = parser.readText();
                                if(text.length()>0 && !text.equals("null"))
                                {
                                    if(text.equals("0"))
                                    {
                                        ret = 0;
                                    }
                                    else
                                    {
                                        ret = -1;
                                    }
                                }
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                            else if("number".equalsIgnoreCase(name))
                            {
                                parser.require(XmlPullParser.START_TAG, name);
                                parser.next();

                                // Read only to move past the element; its value is not used.
                                parser.readText();
                                parser.require(XmlPullParser.END_TAG, name);
                            }
                        }
                        parser.require(XmlPullParser.END_TAG, tagname);
                    }
                }
                parser.require(XmlPullParser.END_DOCUMENT, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(reader != null)
                    {
                        reader.close();
                    }
                    if(bais != null)
                    {
                        bais.close();
                    }
                }
                catch(IOException e)
                {}
            }
        }
        else
        {
            ret = -2;
        }
        return ret;
    }
    
    /**
     * Accepts exactly 11 characters that begin with 13, 15 or 18. On success it copies the text
     * into agentid for the later requests. For example, 13000000000 passes, while 12000000000 and
     * the 10-character 1300000000 fail. Characters after the prefix are not checked.
     */
    private boolean checkAgentID()
    {
        boolean ret = false;
        String id = agentText.getEditableText().toString();
        if(id!=null && id.length()==11) 
        {
            if(id.startsWith("13") || id.startsWith("15") || id.startsWith("18"))
            {
                ret = true;
                // agentid is left unchanged on failure, so it may still hold the value from an
                // earlier passing tap.
                agentid = id;
            }
        }
        return ret;
    }
}
