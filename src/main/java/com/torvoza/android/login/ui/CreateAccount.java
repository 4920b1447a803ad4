/*
 * Sign-up screen built on a login-style layout whose button is relabelled and whose terms checkbox
 * is shown. signup checks email, its format, password and terms in that order, toasting the first
 * failure, then stores the email and creates the account in an AsyncTask. On success it sets a
 * static flag, resets the session with the typed password and opens Splash2 with it; on failure
 * the toast text depends on the exception type. Back leads to the intro page.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.exception.NotAvailableException;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class CreateAccount extends Activity {

	private EditText email;
	private EditText password;
	
	/**
	 * Public static flag set once an account is created; nothing here sets it back to false.
	 */
	public static boolean handle_account_creation = false;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_fragment);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Button loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setText(R.string.sign_up);
        
        email = (EditText) findViewById(R.id.email);
        // Not focusable until touched, so the email field does not take focus when the screen
        // opens.
        email.setFocusable(false);
        email.setFocusableInTouchMode(true);
        
        password = (EditText) findViewById(R.id.password);
        password.setOnKeyListener(loginFieldsKeyListener); 	
        
        bindSignupButton();
        initLegal(loginBtn);
    }
    
    /**
     * Opens IntroPage explicitly and finishes instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
    	startActivity(new IntroPage.Intent(this, null));
    	finish();
    }
    
    private void initLegal(Button loginBtn) {
    	TextView forgotPassword = (TextView) findViewById(R.id.forgot_password_text);
    	// Parsed as HTML with LinkMovementMethod so links in the terms text can be tapped.
    	forgotPassword.setText(Html.fromHtml(getString(R.string.terms_check_text)));
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        
        CheckBox cb = (CheckBox) findViewById(R.id.terms_checkbox);
        cb.setVisibility(View.VISIBLE);
        // Unchecked on every create, so the terms must be accepted again each time.
        cb.setChecked(false);
    }
    
    private void bindSignupButton() {
        TextView loginBtn = (TextView) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signup();
            }
        });
    }
    
    // Main logic
    
    private View.OnKeyListener loginFieldsKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter key-down signs up only when the terms are accepted, otherwise nothing happens
            // and no toast shows; it is consumed either way, while other keys and Enter key-up
            // pass through.
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
    			CheckBox cb = (CheckBox) findViewById(R.id.terms_checkbox);
    			boolean agreedToTerms = cb.isChecked();

    			if (agreedToTerms) {
    				signup();
    			}

                return true;
            }

            return false;
        }
    };
    
    private void signup() {
        String emailAddress = email.getText().toString().trim();
        if (emailAddress.equals("")) {
        	DialogUtils.showToast(this, getString(R.id.textView), 0);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
        	DialogUtils.showToast(this,getString(R.string.email_format_error), 0);
        } else if (password.getText().toString().trim().equals("")) {
        	DialogUtils.showToast(this, getString(R.id.LinearLayout1), 0);
        } else {
			CheckBox cb = (CheckBox) findViewById(R.id.terms_checkbox);
			boolean agreedToTerms = cb.isChecked();
			if (!agreedToTerms) {
				DialogUtils.showToast(this, getString(R.string.terms_not_agreed), 0);
			} else {
                // Stored first because the background task reads the email back from preferences.
                PrivatePreferences.get().setEmail(emailAddress);

                // Not cancelable; onPostExecute dismisses it whatever the outcome.
                DialogUtils.showProgressDialog(this, R.string.create_account_progress).setCancelable(false);
                new AsyncTask<Void, Void, String>() {
                    // Carries a failure from the background thread to onPostExecute, which checks
                    // it before using the token.
                    private Exception exception = null;

                    @Override
                    protected String doInBackground(final Void... params) {
                        String valtoken = null;
                        try {
                            valtoken = TorvozaAPI.createAccount(
                                    PrivatePreferences.get().getEmail(),
                                    CreateAccount.this.password.getText().toString().trim()
                            );
                        } catch(Exception e) {
                            Log.e("", e);
                            exception = e;
                        }

                        return valtoken;
                    }

                    @Override
                    protected void onPostExecute(final String valtoken) {
                        DialogUtils.dismissProgressDialog();

                        if(exception != null) {
                            int errorMsgId = R.string.create_account_error;

                            // NotAvailableException gets its own message; every other failure
                            // shows the generic creation error.
                            if(exception instanceof NotAvailableException) {
                                errorMsgId = R.string.account_not_available;
                            }

                            DialogUtils.showToast(CreateAccount.this, errorMsgId);
                        } else {
                            // Checked only when assertions are enabled.
                            assert valtoken != null;

                            DialogUtils.showToast(CreateAccount.this, R.string.create_account_success);
                            handle_account_creation = true;
                            
                    		// A non-null password makes the connector log in with the stored email
                    		// rather than a valtoken.
                    		ConnectivityService.resetAsync(CreateAccount.this.password.getText().toString().trim());
                            
                            Splash2.Intent intent = new Splash2.Intent(CreateAccount.this, CreateAccount.this.password.getText().toString().trim());
                            startActivity(intent);
                            finish();
                        }
                    }
                }.execute();
            }
        }
    }
    
	/**
	 * Rewraps the framework intent as CreateAccount.Intent once, so the cast holds on later calls.
	 */
	@Override
	public Intent getIntent() {
		if(!(super.getIntent() instanceof Intent)) {
			setIntent(new Intent(super.getIntent()));
		}
		return (Intent)super.getIntent();
	}
	
	public static class Intent extends android.content.Intent {
	    public Intent(final Context packageContext) {
	        super(packageContext, CreateAccount.class);
	    }
	    
	    private Intent(final android.content.Intent o) {
	        super(o);
	    }
	}
}
