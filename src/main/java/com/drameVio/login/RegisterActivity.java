/*
 * Shows the real-name sign-up form: an email-style user name, two password fields, a name and an
 * ID card number, plus an agreement checkbox with tappable agreement links. Text watchers schedule
 * delayed hint runnables while the user types. submitRegistration checks every field again, calls
 * LoginUtils.register with the name and card number, and on success hands the user name back
 * through userNameCallBack and closes. handler must exist before bindListeners runs, since the
 * watchers and the register callback post to it.
 */
package com.drameVio.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.extra.GameHelper;
import com.libVigame.CoreManagerNative;

public class RegisterActivity extends BaseActivity {

    private ImageView backButton;
    private EditText userNameInput;
    private EditText password1Input;
    private EditText password2Input;
    private EditText idNameInput;
    private EditText idCardInput;
    private TextView registerButton;
    private TextView agreementText;
    private CheckBox agreeCheckBox;

    private String logTag = "RegisterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameHelper.getInstance().init(this);

        setContentView(R.layout.activity_realname_register);

        backButton = findViewById(R.id.img_realname_back);
        userNameInput = findViewById(R.id.et_realname_user_name);
        password1Input = findViewById(R.id.et_realname_password1);
        password2Input = findViewById(R.id.et_realname_password2);
        idNameInput = findViewById(R.id.et_realname_id_name);
        idCardInput = findViewById(R.id.et_realname_id_card_number);
        registerButton = findViewById(R.id.tv_realname_register);
        agreementText = findViewById(R.id.tv_agreement);
        agreeCheckBox = findViewById(R.id.cb_agree);
        // Created before bindListeners because every watcher and the register callback post
        // runnables to it.
        handler = new Handler();

        bindListeners();
    }

    /**
     * Wires the three input watchers, the back and register buttons and the agreement links;
     * called once from onCreate.
     */
    private void bindListeners() {
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(logTag, "input=" + s.toString().trim());
                // Each edit cancels the pending hint and reschedules it only while there is still
                // no '@', so the hint appears 3 s after the last keystroke and typing '@' cancels
                // it.
                handler.removeCallbacks(emailHintRunnable);
                if (!s.toString().trim().contains("@")) {
                    handler.postDelayed(emailHintRunnable, 3000);
                }

            }
        });
        password2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares with password1's current text only when password2 changes; editing
                // password1 afterwards does not reschedule or cancel the hint.
                handler.removeCallbacks(passwordMismatchRunnable);
                if (!password1Input.getText().toString().equals(s.toString())) {
                    handler.postDelayed(passwordMismatchRunnable, 3000);
                }
            }
        });
        idCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(idCardErrorRunnable);
                // Stores the check result on each edit; submitRegistration reads this stored value
                // and does not verify again, so it reflects the last edit of the field.
                verifyResult = IdCardUtil.IdentityCardVerification(s.toString().trim());
                if (!verifyResult.equals("correct")) {
                    // 身份证格式错误
                    handler.postDelayed(idCardErrorRunnable, 3000);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving without agreement asks first: "同意" ticks the box and closes, "取消" keeps
                // the form open.
                if (!agreeCheckBox.isChecked()) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("需要同意用户协议才能使用本系统").setCancelable(false).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setPositiveButton("同意", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            agreeCheckBox.setChecked(true);
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).create().show();
                } else {
                    finish();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreeing from this dialog ticks the box and submits at once, so the user does
                // not tap register a second time.
                if (!agreeCheckBox.isChecked()) {
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("需要同意用户协议进行注册").setCancelable(false).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("同意", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            agreeCheckBox.setChecked(true);
                            dialog.dismiss();
                            submitRegistration();
                        }
                    }).create().show();
                } else {
                    submitRegistration();
                }
            }
        });

        linkAgreementText();
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast. For example "abc" with
     * all other fields filled passes the empty checks but fails the '@' check, so the password
     * match and ID result are never reached.
     */
    private void submitRegistration() {
        final String userName = userNameInput.getText().toString().trim();
        if (userName.length() == 0) {
            showToast("用户名不能为空");
            return;
        }
        // Passwords are trimmed, so leading or trailing spaces are dropped both in the comparison
        // and in what is sent.
        final String password1 = password1Input.getText().toString().trim();
        if (password1.length() == 0) {
            showToast("密码不能为空");
            return;
        }
        final String password2 = password2Input.getText().toString().trim();
        if (password2.length() == 0) {
            showToast("密码不能为空");
            return;
        }
        final String idName = idNameInput.getText().toString().trim();
        if (idName.length() == 0) {
            showToast("姓名不能为空");
            return;
        }
        final String idCardNumber = idCardInput.getText().toString().trim();
        if (idCardNumber.length() == 0) {
            showToast("身份证号不能为空");
            return;
        }
        if (!userName.contains("@")) {
            showToast("请输入邮箱格式的用户名");
            return;
        }
        if (!password1.equals(password2)) {
            showToast("密码前后不一致");
            return;
        }
        // verifyResult holds the message to show when it is not "correct", so it is shown as is.
        if (!verifyResult.equals("correct")) {
            showToast(verifyResult);
            return;
        }

        // The progress dialog stays up until the register callback runs, which is always once per
        // request.
        progressDialog = ProgressDialog.show(RegisterActivity.this, "", "正在注册...");
        // idName is sent as "uname" and the card number as "uid".
        LoginUtils.getInstance().register(userName, password1, idName, idCardNumber, new LoginUtils.ResultCallback() {
            @Override
            public void onResult(final int result, final String msg, int age) {
                progressDialog.dismiss();
                // Waits 1 s before the toast; on success it waits another 1 s before returning the
                // user name and closing, about 2 s in all.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (result == LoginUtils.RSP_SUCCESS) {
                            showToast("注册成功,请登录");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    userNameCallBack.returnUserName(userName);
                                    finish();
                                }
                            }, 1000);
                        } else {
                            // The server's errmsg, or the network failure default, follows the
                            // failure text.
                            showToast("注册失败，" + msg);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Makes two parts of the agreement text tappable: one opens the user agreement, the other the
     * privacy protocol.
     */
    private void linkAgreementText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(agreementText.getText().toString());
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                CoreManagerNative.openUserAgreementByWeb();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                CoreManagerNative.openProtocolByWeb();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
            }
        };
        // Spans cover characters 6..9 and 11..14 (end exclusive), so they must match where the two
        // titles sit in the layout text; text shorter than 15 characters makes setSpan throw
        // IndexOutOfBoundsException.
        ssb.setSpan(userAgreementSpan, 6, 10, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(privacySpan, 11, 15, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView ignores taps on ClickableSpan.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(ssb);
    }

}
