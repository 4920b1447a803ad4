/*
 * Runs a paid plan upgrade through carrier billing. The screen shows the user's cached rate.
 * Select opens a phone number dialog, and Verify calls subscribe on a worker thread. If the
 * carrier needs validation, a code dialog calls subscribe again with the same number plus the
 * code, and re-prompts on each failure. Success shows a dialog whose dismissal resets connectivity
 * and restarts the app. The phoneNumber field carries the number from the first dialog to the code
 * dialog and to the support email.
 */
package com.torvoza.android.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.BillingNeedValidationException;
import com.fenvilix.torvoza.api.user.UserCached;
import com.fenvilix.torvoza.api.user.UserImpl;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.ActivityBase;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.BinderBase;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class SprintUpgradePage extends ActivityBase<Entity> 
{
	/**
	 * Starts empty and is set on the worker thread when Verify is pressed. The code dialog and the
	 * support email read it later, so they only see a number after the first subscribe attempt.
	 */
	private String phoneNumber = "";
	
	/**
	 * Supplies the layout for this screen; the base class inflates it.
	 */
	@Override
	protected Binder<Entity> createBinder()
	{
		return new BinderBase<Entity>()
		{
			@Override
			public int getContentViewLayoutId()
			{
				return R.layout.wizrad_import_enabler;
			}
		};
	}
	
	/**
	 * An anonymous singleton entity whose only override is a localized display name. It is
	 * declared serializable, hence the version id.
	 */
	@Override
	protected Entity createEntity()
	{
		return new EntitySingleton()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getName()
			{
				return SprintUpgradePage.this.getString(com.bezeq.cloud.android.R.string.upgrade_with_sprint);
			}
		};
	}
	
	@Override
	protected void onCreateSpecific(Bundle savedInstanceState)
	{
		super.onCreateSpecific(savedInstanceState);
		
		// Casts the session user to UserCached to read the rate, so the session user must be of
		// that type when the screen opens.
		final TextView rate = (TextView)findViewById(com.bezeq.cloud.android.R.id.rate);
		rate.setText(SprintUpgradePage.this.getString(com.bezeq.cloud.android.R.string.upgrade_rate, 
													  ((UserCached)SessionProvider.getSession().getUser())
													  .getRate()));
		
		// Cancel behaves like the back key. Select starts the phone number prompt.
		View view = findViewById(com.bezeq.cloud.android.R.id.cancel);
		view.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		view = findViewById(com.bezeq.cloud.android.R.id.select);
		view.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onContinue(v);
			}
		});
	}
	
	/**
	 * Builds the phone number dialog by hand and shows it. Verify starts the first subscribe call
	 * off the UI thread, with no code. The outcome decides whether the code dialog or the error
	 * dialog comes next.
	 */
	private void onContinue(final View view) 
	{
		// Get the user phone number
		AlertDialog alertDialog = new AlertDialog(this){};
		// A negative button with a null listener just closes the dialog.
		alertDialog.setButton(DialogInterface.BUTTON2, getText(R.id.list_item), (DialogInterface.OnClickListener) null);
		alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.sprint_billing_provide_phone_number));
		final EditText phoneNumberText = new EditText(SprintUpgradePage.this);
		phoneNumberText.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumberText.setHint(com.bezeq.cloud.android.R.string.phone);
		alertDialog.setView(phoneNumberText);
		alertDialog.setButton(DialogInterface.BUTTON1,
							  getString(com.bezeq.cloud.android.R.string.verify),
							  new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The progress dialog is not cancelable, so the user can't start a second
				// subscribe while one is running.
				DialogUtils.showProgressDialog(SprintUpgradePage.this, R.id.empty_root_text).setCancelable(false);
				info.fastpace.utils.Thread.runInNewThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// The text is saved in the field so later steps reuse the same number
						// without asking again.
						SprintUpgradePage.this.phoneNumber = phoneNumberText.getText().toString();
						try
						{
		                	((UserImpl)SessionProvider.getSession().getUser())
		                		.subscribe("POGOPLAN-MCLOUD", "sprint", 
		                				SprintUpgradePage.this.phoneNumber,
		                				null);
						}
						catch (BillingNeedValidationException e)
						{
							// The phone number needs a verification code
							Application.runOnUiThread(new Runnable()
							{
		                	 	public void run()
		                	 	{
		                	 		showCodeVerificationDialog(true);
		                	 	}
	             			});
							// The finally block still runs after this return, so the progress
							// dialog is dismissed right after the code dialog is queued on the UI
							// thread.
							return;
						}
						catch (Exception e) 
						{
							// Any other failure is logged and reported with the support dialog,
							// and the progress dialog is still closed in finally.
							Log.e("", e);
	                	 	showSubscribeError();
						} 
						finally
						{
							Application.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									DialogUtils.dismissProgressDialog();
								}
							});
						}
					}
				});
			}
		});
		alertDialog.show();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// getButton only returns the button once the dialog is shown, so this must come after
		// show(). Verify starts disabled, so an empty number can't be submitted.
		final Button button = alertDialog.getButton(DialogInterface.BUTTON1);
		button.setEnabled(false);
		phoneNumberText.addTextChangedListener(new TextWatcher() 
		{
		    public void afterTextChanged(Editable s) 
		    {
		    	// Re-enables Verify as soon as the field holds any text, and disables it again if
		    	// the text is cleared.
		    	button.setEnabled(!"".equals(phoneNumberText.getText().toString()));
		    }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Called from the worker thread, so it posts its dialog to the UI thread. The positive button
	 * opens an email to support, and the negative button just closes.
	 */
	private void showSubscribeError() 
	{
		Application.runOnUiThread(new Runnable()
        {
       	 	public void run()
       	 	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(SprintUpgradePage.this);
	    		builder.setMessage(com.bezeq.cloud.android.R.string.sprint_billing_error);
	    		builder.setPositiveButton(com.bezeq.cloud.android.R.string.sprint_billing_error_contect_support_button, 
	    								  new DialogInterface.OnClickListener() 
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						final Activity context = SprintUpgradePage.this;
			 			
			 			// The message/rfc822 type asks for an email app. The body is filled with
			 			// the account email and the phone number entered earlier.
			 			final android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			 			emailIntent.setType("message/rfc822");
			 			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { context.getString(com.bezeq.cloud.android.R.string.send_feedback_to) });
		        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(com.bezeq.cloud.android.R.string.sprint_billing_error_email_subject));
		        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(com.bezeq.cloud.android.R.string.sprint_billing_error_email_body, SessionProvider.getSession().getUser().getEmail(), phoneNumber));
		        		context.startActivity(emailIntent);
					}
	    		});
	    		builder.setNegativeButton(R.id.list_item, null);
	    		builder.show();
       	 	}
      	});
	}
	
	/**
	 * Prompts for the validation code. On the first call the message includes the rate, and on
	 * later calls it shows the error text instead. Accept calls subscribe with the saved number
	 * and the code. On success it shows the success dialog. On any exception it calls itself again
	 * with false, so the user is prompted until they succeed or cancel.
	 */
	private void showCodeVerificationDialog(boolean firstTime) 
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SprintUpgradePage.this);
		String message = this.getString(com.bezeq.cloud.android.R.string.sprint_billing_provide_verification_code, 
       								((UserCached)SessionProvider.getSession().getUser()).getRate());
		if (!firstTime)
		{
			message = this.getString(com.bezeq.cloud.android.R.string.sprint_billing_provide_verification_code_error);
		}
		dialogBuilder.setMessage(message);
		final EditText verificationCode = new EditText(SprintUpgradePage.this);
		verificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		verificationCode.setHint(com.bezeq.cloud.android.R.string.verification_code);
		dialogBuilder.setView(verificationCode);
		dialogBuilder.setPositiveButton(com.bezeq.cloud.android.R.string.accept, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				DialogUtils.showProgressDialog(SprintUpgradePage.this, R.id.empty_root_text).setCancelable(false);
				info.fastpace.utils.Thread.runInNewThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
		    				((UserImpl)SessionProvider.getSession().getUser())
		    					.subscribe("POGOPLAN-MCLOUD", 
		    							   "sprint", 
		    							   SprintUpgradePage.this.phoneNumber, 
		                				   verificationCode.getText().toString());
							// Dismisses the progress dialog before the success dialog, both on the
							// UI thread.
							Application.runOnUiThread(new Runnable()
							{
								public void run()
								{
			    					DialogUtils.dismissProgressDialog();
			    					SprintUpgradePage.this.NotifySubscriptionSuccessfull();
								}
							});
						}
						catch (Exception e) 
						{
							Log.e("", e);
							Application.runOnUiThread(new Runnable()
							{
								public void run()
								{
									DialogUtils.dismissProgressDialog();
									// A wrong code or any other failure reopens this dialog with
									// the error message.
									showCodeVerificationDialog(false);
								}
							});
						}
					}
				});
			}
		});
    	dialogBuilder.setNegativeButton(R.id.list_item, null);
    	AlertDialog alertDialog = dialogBuilder.show();
    	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Confirms the upgrade. However the dialog closes, the app resets connectivity and restarts,
	 * presumably so the new plan is picked up.
	 */
	private void NotifySubscriptionSuccessfull() 
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(SprintUpgradePage.this);
		builder.setMessage(com.bezeq.cloud.android.R.string.sprint_billing_success);
		builder.setNeutralButton(com.bezeq.cloud.android.R.string.close, null);
		AlertDialog dlg = builder.show();
    	// Cancelling a dialog also dismisses it, so Close and the back key both reach the dismiss
    	// listener below.
    	dlg.setOnCancelListener(null);
    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
    	{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				ConnectivityService.resetAsync(null);
        		Application.restart(SprintUpgradePage.this);
			}
		});
	}
	
	@Override
	public SprintUpgradePage.Intent getIntent() 
	{
		// The platform may deliver a plain Intent. It is wrapped once and stored with setIntent,
		// so later calls skip the wrap and the cast always succeeds.
		if(!(super.getIntent() instanceof SprintUpgradePage.Intent)) 
		{
			setIntent(new SprintUpgradePage.Intent(super.getIntent()));
		}
		return (SprintUpgradePage.Intent)super.getIntent();
	}

	/**
	 * Intent for launching this screen. The public constructor targets this activity class and
	 * passes null for the two other base arguments.
	 */
	public static class Intent extends ActivityBase.Intent<Entity> 
	{
		public Intent(Context context) 
		{
			super(context, null, null, SprintUpgradePage.class);
		}

		/**
		 * Private; it is used only by getIntent to wrap an incoming platform intent.
		 */
		private Intent(android.content.Intent intent) 
		{
			super(intent);
		}
	}	
}
