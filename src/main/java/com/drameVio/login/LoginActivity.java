/*
 * Login screen with three ways in: auto-login from saved credentials, manual login, and guest
 * login. It also links to the password-reset and registration screens. Every successful login
 * launches the game's main activity through VigameLoader, finishes this screen and then shows the
 * anti-addiction tips dialog. Auto and guest logins keep the progress dialog up for at least one
 * second. Manual login saves the age, name and password to SpUtils only after it succeeds, and
 * those saved values are what auto-login reads the next time this screen is created. The back key
 * does nothing, and the close button ends the process.
 */
package com.drameVio.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameVio.AntiAddictionExt;
import com.libVigame.VigameLoader;

public class LoginActivity extends BaseActivity implements BaseActivity.UserNameCallBack {

    private ImageView closeButton;
    private EditText userNameInput;
    private EditText passwordInput;
    private TextView loginButton;
    private TextView touristButton;
    private TextView forgotPasswordButton;
    private TextView registerButton;

    /**
     * This is a second main-thread Handler alongside the inherited one: showToast posts on
     * handler, while this screen's own delays use uiHandler.
     */
    private Handler uiHandler;
    private String tag = "LoginActivity";
    /**
     * Set to false only after a manual login succeeds, so no second login or screen change can
     * start during the 500 ms before launch. The guest and auto-login paths never clear it.
     */
    private boolean clickEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();

        setContentView(R.layout.activity_realname_login);

        closeButton = findViewById(R.id.img_realname_close);
        userNameInput = findViewById(R.id.et_realname_user_name);
        passwordInput = findViewById(R.id.et_realname_password);
        loginButton = findViewById(R.id.tv_realname_login);
        touristButton = findViewById(R.id.tv_realname_tourist);
        forgotPasswordButton = findViewById(R.id.tv_realname_forgot_password);
        registerButton = findViewById(R.id.tv_realname_register);

        // Registers this instance so FindPasswordActivity can put the reset user name into the
        // input field.
        userNameCallBack = this;

        // Auto-login if saved credentials exist
        if (SpUtils.getInstance(this).getUserName().length() > 0) {
            String savedUser = SpUtils.getInstance(this).getUserName();
            userNameInput.setText(savedUser);

            String savedPass = SpUtils.getInstance(this).getPassword();
            Log.i(tag, "userName=" + savedUser);

            progressDialog = ProgressDialog.show(this, "", "正在登录,请稍后", true);
            // The start time is used to keep the progress dialog visible for at least one second.
            final long startTime = System.currentTimeMillis();
            LoginUtils.getInstance().login(savedUser, savedPass, new LoginUtils.ResultCallback() {
                @Override
                public void onResult(final int code, final String msg, final int age) {
                    final long elapsed = System.currentTimeMillis() - startTime;
                    // If the reply came fast, the code waits out the rest of the second. For
                    // example, a reply at 300 ms is handled after a further 700 ms, so the dialog
                    // is shown for 1000 ms in total. A slower reply is handled at once inside the
                    // callback.
                    if (elapsed < 1000) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                progressDialog = null;
                                if (code == 0) {
                                    showToast("登录成功，即将进入游戏");
                                    // The 500 ms delay lets the success toast appear before the
                                    // game starts. The tips dialog is requested after finish.
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VigameLoader.launchMainActivity(LoginActivity.this);
                                            finish();
                                            AntiAddictionExt.getInstance().showTipsDialog();
                                        }
                                    }, 500);
                                } else if (msg.contains("超出") && msg.contains("时长")) {
                                    AntiAddictionExt.getInstance().init(LoginActivity.this);
                                    AntiAddictionExt.getInstance().showExitDialog(1);
                                } else {
                                    showToast("登录失败，请重试");
                                }
                            }
                        }, 1000 - elapsed);
                    } else {
                        progressDialog.dismiss();
                        progressDialog = null;
                        if (code == 0) {
                            showToast("登录成功，即将进入游戏");
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    VigameLoader.launchMainActivity(LoginActivity.this);
                                    finish();
                                    AntiAddictionExt.getInstance().showTipsDialog();
                                }
                            }, 500);
                        } else if (msg.contains("超出") && msg.contains("时长")) {
                            // On this slow path the dialog work is posted to uiHandler, whereas
                            // showToast posts on its own.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AntiAddictionExt.getInstance().init(LoginActivity.this);
                                    AntiAddictionExt.getInstance().showExitDialog(1);
                                }
                            });
                        } else {
                            showToast("登录失败，请重试");
                        }
                    }
                }
            });
        }

        bindListeners();
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole process with status 1, not just this screen.
                System.exit(1);
            }
        });

        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                Log.i(tag, "input=" + s.toString().trim());
                // Uses the same cancel-and-repost delay as the reset screen, so the email-format
                // hint appears three seconds after typing stops without an '@'.
                uiHandler.removeCallbacks(emailHintRunnable);
                if (!s.toString().trim().contains("@")) {
                    uiHandler.postDelayed(emailHintRunnable, 3000);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) return;
                login();
            }
        });

        touristButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) return;
                // Guest login follows the same minimum-one-second pattern as auto-login. It does
                // not check or clear clickEnabled after success.
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "正在登录,请稍后", true);
                final long startTime = System.currentTimeMillis();
                LoginUtils.getInstance().guestLogin(new LoginUtils.ResultCallback() {
                    @Override
                    public void onResult(final int code, final String msg, final int age) {
                        final long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed < 1000) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    if (code == 0) {
                                        showToast("游客登录成功，即将进入游戏");
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                VigameLoader.launchMainActivity(LoginActivity.this);
                                                finish();
                                                AntiAddictionExt.getInstance().showTipsDialog();
                                            }
                                        }, 500);
                                    } else if (msg.contains("超出游客体验时长")) {
                                        showToast("超出游客体验时长，建议注册账户或关闭游戏");
                                    } else {
                                        showToast("游客登录失败，请重试");
                                    }
                                }
                            }, 1000 - elapsed);
                        } else {
                            progressDialog.dismiss();
                            progressDialog = null;
                            if (code == 0) {
                                showToast("游客登录成功，即将进入游戏");
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        VigameLoader.launchMainActivity(LoginActivity.this);
                                        finish();
                                        AntiAddictionExt.getInstance().showTipsDialog();
                                    }
                                }, 500);
                            } else if (msg.contains("超出游客体验时长")) {
                                showToast("超出游客体验时长，建议注册账户或关闭游戏");
                            } else {
                                showToast("游客登录失败，请重试");
                            }
                        }
                    }
                });
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) return;
                Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) return;
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Manual login checks only that both fields are non-empty, with no email-format check, and it
     * has no minimum dialog time.
     */
    private void login() {
        final String account = userNameInput.getText().toString().trim();
        if (account.length() == 0) {
            showToast("用户名不能为空");
            return;
        }
        final String password = passwordInput.getText().toString().trim();
        if (password.length() == 0) {
            showToast("密码不能为空");
            return;
        }

        progressDialog = ProgressDialog.show(this, "", "正在登录...", true);
        LoginUtils.getInstance().login(account, password, new LoginUtils.ResultCallback() {
            @Override
            public void onResult(int code, final String msg, final int age) {
                progressDialog.dismiss();
                if (code == 0) {
                    // After success this stays false for the rest of this instance, since the
                    // screen finishes 500 ms later.
                    clickEnabled = false;
                    showToast("登录成功，即将进入游戏");
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The credentials are saved only on success, just before launch, so
                            // failed attempts never overwrite what auto-login will use next time.
                            SpUtils.getInstance(LoginActivity.this).putUserAge(age);
                            SpUtils.getInstance(LoginActivity.this).putUserName(account);
                            SpUtils.getInstance(LoginActivity.this).putPassword(password);
                            VigameLoader.launchMainActivity(LoginActivity.this);
                            finish();
                            AntiAddictionExt.getInstance().showTipsDialog();
                        }
                    }, 500);
                } else {
                    // The server's message is appended to the failure toast.
                    showToast("对不起，登录失败，" + msg);
                }
            }
        });
    }

    @Override
    public void returnUserName(String userName) {
        userNameInput.setText(userName);
    }

    @Override
    public void onBackPressed() {
        // Disabled
    }
}
