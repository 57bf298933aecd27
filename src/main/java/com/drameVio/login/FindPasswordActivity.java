/*
 * Password-reset screen that takes a user name, a new password entered twice and an ID-card
 * number. It gives delayed hints while the user types, and on submit it validates the fields and
 * then calls LoginUtils.resetPwd. Each watcher cancels its pending hint and reposts it three
 * seconds later, so a hint appears only once typing pauses while the input is still invalid. On
 * success it hands the user name back through the static userNameCallBack set by the login screen,
 * then closes after one second.
 */
package com.drameVio.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class FindPasswordActivity extends BaseActivity {

    private ImageView backButton;
    private EditText userNameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText idCardInput;
    private TextView submitButton;

    private String tag = "FindPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realname_findpassord);

        backButton = findViewById(R.id.img_realname_back);
        userNameInput = findViewById(R.id.et_realname_user_name);
        passwordInput = findViewById(R.id.et_realname_password1);
        confirmPasswordInput = findViewById(R.id.et_realname_password2);
        idCardInput = findViewById(R.id.et_realname_id_card_number);
        submitButton = findViewById(R.id.tv_realname_login);

        // Replaces the Handler that BaseActivity.onCreate made. Nothing has been posted on the old
        // one yet, so nothing is lost.
        handler = new Handler();
        bindListeners();
    }

    private void bindListeners() {
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                Log.i(tag, "input=" + s.toString().trim());
                // Cancelling first restarts the three-second timer on every edit. For example,
                // typing "a", "ab" and "abc" within one second gives a single hint three seconds
                // after the last key, instead of three hints.
                handler.removeCallbacks(emailHintRunnable);
                if (!s.toString().trim().contains("@")) {
                    handler.postDelayed(emailHintRunnable, 3000);
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(passwordMismatchRunnable);
                // Runs only when the confirm field changes, and it compares the raw, untrimmed
                // texts. Editing the first password field afterwards does not re-run it.
                if (!passwordInput.getText().toString().equals(s.toString())) {
                    handler.postDelayed(passwordMismatchRunnable, 3000);
                }
            }
        });

        idCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(idCardErrorRunnable);
                // The check runs on every edit and caches its result. "correct" marks success, and
                // any other returned text is used directly as the error message. resetPassword
                // relies on this cached value and does not check again.
                verifyResult = IdCardUtil.IdentityCardVerification(s.toString().trim());
                if (!verifyResult.equals("correct")) {
                    handler.postDelayed(idCardErrorRunnable, 3000);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * The checks run in a fixed order: the four empty-field checks, then the '@' in the user name,
     * then the password match, then the ID result. The first one that fails shows a toast and
     * stops, so only one problem is reported per tap.
     */
    private void resetPassword() {
        final String userName = userNameInput.getText().toString().trim();
        if (userName.length() == 0) {
            showToast("用户名不能为空");
            return;
        }

        String password = passwordInput.getText().toString().trim();
        if (password.length() == 0) {
            showToast("密码不能为空");
            return;
        }

        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (confirmPassword.length() == 0) {
            showToast("密码不能为空");
            return;
        }

        String idCard = idCardInput.getText().toString().trim();
        if (idCard.length() == 0) {
            showToast("身份证号不能为空");
            return;
        }

        if (!userName.contains("@")) {
            showToast("请输入邮箱格式的用户名");
            return;
        }

        if (!password.equals(confirmPassword)) {
            showToast("密码前后不一致");
            return;
        }

        // The ID field is non-empty at this point, so its watcher has already run and verifyResult
        // matches the current text.
        if (!verifyResult.equals("correct")) {
            showToast(verifyResult);
            return;
        }

        progressDialog = ProgressDialog.show(this, "", "正在重设密码，请稍等...");

        // The callback's thread is not fixed here, so the dialog and toasts are handled inside
        // handler.post on the main thread.
        LoginUtils.getInstance().resetPwd(userName, password, idCard, new LoginUtils.ResultCallback() {
            @Override
            public void onResult(final int code, final String msg, final int age) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (code == 0) {
                            showToast("密码重置成功，请登录");
                            // The one-second delay lets the success toast show before this screen
                            // finishes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This assumes LoginActivity has already registered itself; it
                                    // is the only screen shown that opens this one.
                                    userNameCallBack.returnUserName(userName);
                                    finish();
                                }
                            }, 1000);
                        } else {
                            showToast("重置密码失败，" + msg);
                        }
                    }
                });
            }
        });
    }
}
