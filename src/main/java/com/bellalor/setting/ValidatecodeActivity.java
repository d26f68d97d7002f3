/*
 * Posts the typed code to validate.php together with the account, number, password and agent id
 * received in its intent. When BangDingActivity.parserXml returns 0, it copies those four values
 * into Common, saves them and closes. Any other answer leaves the screen open with a failure
 * toast.
 */
package com.bellalor.setting;

import android.app.Activity;
import android.os.Bundle;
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

// the user types the code that the server sent by SMS, and the number is validated with it
public class ValidatecodeActivity extends Activity implements RequestTaskInterface
{
    EditText codeText;
    private String mAccount = "";
    private String mNumber = "";
    private String mPassword = "";
    private String agentid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validatecode);

        // The intent must carry the "key" bundle; without it b is null and onCreate throws before
        // any button is wired.
        Bundle b = getIntent().getBundleExtra("key");
        mAccount = b.getString("account");
        mNumber = b.getString("number");
        mPassword = b.getString("password");
        agentid = b.getString("agentid");

        TextView titleView = findViewById(R.id.app_title_center);
        titleView.setText(R.string.register_info_18);
        codeText = findViewById(R.id.validatecode_edit);

        Button backButton = findViewById(R.id.title_btn1);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(R.string.app_back_tip);
        backButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                ValidatecodeActivity.this.finish();
            }
        });

        Button okButton = findViewById(R.id.title_btn4);
        okButton.setVisibility(View.VISIBLE);
        okButton.setText(R.string.bangding_12);
        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Each tap sends a new request, without waiting for an earlier answer.
                submitValidate();
            }
        });
    }

    private void submitValidate()
    {
        String validatecode = codeText.getText().toString();
        // An empty code stops here with a toast and sends no request; the text is not trimmed, so
        // spaces count as a code.
        if (validatecode.length() == 0)
        {
            Toast.makeText(getApplicationContext(), R.string.validatecode_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String url = Common.iServerUrl+Common.iValidatePhoneNumberPath();
        // validate is always 0 here, and smsvalidate is read from Common at send time; every
        // string field goes through BangDingActivity.escapeXml.
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
                +"<account>"+BangDingActivity.escapeXml(mAccount)+"</account>"
                +"<msisdn>"+BangDingActivity.escapeXml(mNumber)+"</msisdn>"
                +"<password>"+BangDingActivity.escapeXml(mPassword)+"</password>"
                +"<agent>"+BangDingActivity.escapeXml(agentid)+"</agent>"
                +"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"
                +"<validate>0</validate>"
                +"<validatecode>"+BangDingActivity.escapeXml(validatecode)+"</validatecode></request>";
        RequestTask task = new RequestTask(this, url, content, "POST", this);
        task.execute(url);
    }

    public void postExecute(String result)
    {
        if (BangDingActivity.parserXml(result) == 0)
        {
            // Set before updateSettingFile because it saves the current Common values;
            // MODE_PRIVATE keeps the file to this app.
            Common.iMyPhoneNumber = mNumber;
            Common.iAccount = mAccount;
            Common.iPassword = mPassword;
            Common.iAgentId = agentid;
            Common.updateSettingFile(this, MODE_PRIVATE);
            Toast.makeText(getApplicationContext(), R.string.register_info_21, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            // The field keeps its text, so the user can correct the code and tap again.
            Toast.makeText(getApplicationContext(), R.string.app_sms_code_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
