/*
 * Collects a phone number after an evaluation ends without a match and sends it to the server with
 * the evaluation token passed in the intent. The number is checked locally for emptiness and then
 * for format. A worker thread then posts it and reports back through _applyHandler, which closes
 * the progress view and either moves to the state screen or shows the problem.
 */
package com.vallanor.youmi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;
import com.ryg.dynamicload.internal.DLIntent;

import org.json.JSONObject;

public class EvaluateFailureActivity extends DLBasePluginFragmentActivity implements OnClickListener {
    private EditText _phoneNumber;
    private Button _btnDone;
    private Button _btnBack;
    
    private ProgressView _progress = null;

    private String _evalutionToken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ym_layout_activity_evaluatefailure);

        Intent intent = this.getIntent();
        // Token from the quiz screen; it is sent unchanged together with the number.
        _evalutionToken = intent.getStringExtra("evalutionToken");
        initView();
    }

    private void initView() {
        _phoneNumber = (EditText) this.findViewById(R.id.id_et_phonenumber);
        _btnDone = (Button) findViewById(R.id.id_btn_done);
        _btnBack = (Button) findViewById(R.id.id_btn_back);

        _btnDone.setOnClickListener(this);
        _btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == _btnDone) {
            evaluateFailed();
        } else if (v == _btnBack) {
            // Back closes this screen without sending anything.
            that.finish();
        }
    }

    private void evaluateFailed() {
        final String phoneNumber = _phoneNumber.getText().toString();
        // Empty and malformed numbers each get their own toast, and no request is sent.
        if (Util.isEmpty(phoneNumber)) {
            Toast.makeText(that, that.getResources().getString(R.string.str_phonenumprompt)
                    , Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Util.isValidMobiNumber(phoneNumber)) {
            Toast.makeText(that, that.getResources().getString(R.string.str_phonenumbererror)
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress view is created before the thread starts, so the handler can dismiss it for
        // every message.
        _progress = new ProgressView(that);
        _progress.setMessage(that.getResources().getString(R.string.str_uploadloaninfo));
        _progress.show();
        Thread thread = new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    Looper.prepare();
                    HttpConnection connection = HttpContext.getConnection();
                    String resultJson = connection.evaluateFailed(phoneNumber, _evalutionToken);

                    // The reply must be JSON, so a null or unparsable reply throws and is reported
                    // as message 2. Code 0 means success; any other code, including a missing one
                    // read as 0, follows this rule and sends the server's msg as message 1.
                    JSONObject obj = new JSONObject(resultJson);
                    if(obj != null) {
                        int code = obj.optInt("code");
                        String msgStr = obj.optString("msg");
                        if(code == 0) {
                            msg.what = 0;
                        } else {
                            msg.what = 1;
                            msg.obj = msgStr;
                        }
                    }

                    _applyHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = 2;
                    msg.obj = e;
                    _applyHandler.sendMessage(msg);
                }
            }
        };
        thread.start();

    }

    /**
     * Every outcome first dismisses the progress view. Success (0) opens the no-match state, which
     * promises the call, and closes the screen; a non-zero code (1) shows its message, and an
     * exception (2) goes to the shared exception handling.
     */
    private Handler _applyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _progress.dismiss();
            switch (msg.what) {
                case 0:
                    // The state screen is opened in its failure state, and this screen finishes so
                    // back does not return to the form.
                    DLIntent intent = new DLIntent(getPackageName(), EvaluateStateActivity.class);
                    intent.putExtra("state", EvaluateStateActivity.STATE_FAILURE);
                    startPluginActivity(intent);
                	that.finish();
                    break;
                case 1:
                    Toast.makeText(that, (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Exception e = (Exception) msg.obj;
                    Util.exceptionDeal(that, e, false);
                    break;
            }
        }
    };

}
