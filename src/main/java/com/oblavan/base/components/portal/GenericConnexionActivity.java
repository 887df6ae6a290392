/*
 * Login screen started through launchFrom. onCreate fills the labels from Settings strings, hides
 * the layout's web view and wires three buttons. Connect hides the keyboard, shows a modal wait
 * dialog and passes the typed email and password to WebSerivceManager.login. Its callback
 * dismisses the dialog, then either shows the error text or records the login in LocalLoginManager
 * and closes the screen. Sign up acts only in the Furet2 variant, and Close just finishes the
 * activity.
 */
package com.oblavan.base.components.portal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.Settings;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.factory.Furet2Manager;

public class GenericConnexionActivity extends Activity {
    protected TextView error;
    protected EditText inputEmail;
    protected EditText inputPassword;

    /**
     * Builds an explicit intent so the activity is started from whatever activity is passed in;
     * GamesView passes the portal activity.
     */
    public static void launchFrom(Activity activity) {
            Intent intent = new Intent();
            intent.setClass(activity,GenericConnexionActivity.class);
            activity.startActivity(intent);
    }

    /**
     * TargetApi only silences lint warnings about newer API calls; it adds no runtime version
     * check.
     */
    @TargetApi(11)
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(Settings.getLayoutId("jdp_connexion"));

            TextView title=((TextView)findViewById(Settings.getResourceId("jdp_toptext")));
            title.setText(Settings.getString("jdp_ConnexionLong"));

            TextView login=((TextView)findViewById(Settings.getResourceId("jdp_labelemail")));
            login.setText(Settings.getString("jdp_Login"));

            TextView password=((TextView)findViewById(Settings.getResourceId("jdp_labelpassword")));
            password.setText(Settings.getString("jdp_Password"));

            WebView webView=(WebView)findViewById(Settings.getResourceId("jdp_cwebview"));
            // The shared layout includes a web view that this screen does not use.
            webView.setVisibility(View.GONE);

            inputEmail = (EditText)findViewById(Settings.getResourceId("jdp_editemail"));
            inputPassword = (EditText)findViewById(Settings.getResourceId("jdp_editpassword"));

            error=(TextView)findViewById(Settings.getResourceId("jdp_error"));
            // Starts empty; it is filled only when a login attempt fails.
            error.setText("");

            Button close=(Button)findViewById(Settings.getResourceId("jdp_btnclose"));
            close.setText(Settings.getString("jdp_Close"));
            close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            GenericConnexionActivity.this.finish();
                    }
            });
            
            Button signup=(Button)findViewById(Settings.getResourceId("jdp_btnsignup"));
            signup.setText(Settings.getString("jdp_RegisterShort"));
            signup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // Does nothing unless isFuret2() holds.
                            if (AppManager.getInstance().isFuret2()) Furet2Manager.getInstance().goSignUp();
                    }
            });            

            Button connect=(Button)findViewById(Settings.getResourceId("jdp_btnconnect"));
            connect.setText(Settings.getString("jdp_ConnexionShort"));
            connect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager)GenericConnexionActivity.this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        // Any view's window token works for hiding the keyboard; the email field
                        // is used here.
                        imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
                        // Indeterminate and shown until the login callback dismisses it.
                        final ProgressDialog progDialog = ProgressDialog.show(GenericConnexionActivity.this, "", Settings.getString("jdp_Wait"), true);
                        WebSerivceManager.getInstance().login(inputEmail.getText().toString(), inputPassword.getText().toString(), new WebServiceHandler() {
                            @Override
                            public void result(Object res, String error) {
                                progDialog.dismiss();
                                if (error != null) {
                                    GenericConnexionActivity.this.error.setText(error);
                                } else {
                                    // On success the credentials are stored locally before the
                                    // screen finishes, returning to the activity that launched it.
                                    LocalLoginManager.getInstance().loggedIn(inputEmail.getText().toString(), inputPassword.getText().toString());
                                    GenericConnexionActivity.this.finish();
                                }
                            }
                        });
                    }
            });
    }
}
