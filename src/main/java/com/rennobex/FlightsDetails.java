/*
 * Shows one flight's details and lets the user register for updates about that flight by push
 * notification, email or SMS through a remote server, or remove that registration later. onCreate
 * reads the flight from the intent extras and shows or hides the options according to remote
 * parameters read through GlobalProp. It also obtains a push registration id and binds the Google
 * Play billing service. showControllersByLimitAndSubmitState then sets the buttons from two
 * checks: isSubmit, which reads the saved submit list, and isOverTheLimit, which counts today's
 * submits in a history list. A submit runs from submitFlightValidation through a confirm dialog to
 * submitFlight, which either registers for free or starts an in-app purchase that onActivityResult
 * and submitPostPurchaseAsy complete. State shared across these steps includes regCall,
 * submitDeleteId, payFlag, regid and the two persisted lists, whose entries have the form
 * day/month/year,flightId,deleteId and are joined by semicolons.
 */
package com.rennobex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.text.format.Time;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.util.Security;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The lint warnings are suppressed because the toLowerCase calls and the dd/MM/yyyy
 * SimpleDateFormat below both use the device's default locale.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class FlightsDetails extends SherlockActivity {
	
	// Holds an ad only after createAdMobInterstitials builds one, and stays null otherwise;
	// displayInterstitial is reached only from the listener attached to that ad.
	private InterstitialAd interstitial = null;
	
	Context context;
	// Push registration id, where an empty string means none. onCreate sets it from storage and
	// registerBackground sets it on a worker thread. It is read by
	// showControllersByLimitAndSubmitState and submitFlight, which also treat "na" as unusable.
	String regid;
	// Created lazily in registerBackground on its first registration attempt.
	GoogleCloudMessaging gcm;
	
	// HTML text from the intent extra, rendered as-is into the flightDetails view.
	private String flightDetails = "";
	// Key of this flight in the saved submit lists. It is also sent URL-encoded as the sms
	// parameter of the registration calls.
	private String flightInnerIdExtend = "";
	
	// Set true once a purchase screen has been launched, so that submitFlight's onPostExecute
	// leaves the controls for onActivityResult to refresh; nothing in this class sets it back to
	// false.
	boolean callGooglePlay = false;

	// submitted flight id for deletion after submit.
	private String submitDeleteId = "";

	// Null until onServiceConnected runs and again after a disconnect. A getBuyIntent or
	// consumePurchase call made while it is null throws, and the surrounding catch blocks handle
	// that.
	IInAppBillingService mService;
	
	// Set true only in the over-limit branch of showControllersByLimitAndSubmitState when payment
	// info is configured; submitFlight then takes the purchase path instead of the free
	// registration.
	private boolean payFlag = false;
	// Full registration URL built by submitFlight. submitPostPurchaseAsy reuses it after the
	// purchase returns, so a submit must run before a purchase result can be processed; before
	// that it is empty in the analytics events.
	private String regCall = "";
	
	// "na" means not entered. submitFlightValidation replaces it with the digits typed when the
	// SMS box is checked.
	String sms = "na";
	// "na" until submitFlightValidation stores the typed address. Because isRegCustomer skips list
	// fields equal to "na", it cannot match on this value before a submit is validated.
	String email = "na";
	// Sent as the client parameter of every registration URL; this class never assigns it another
	// value.
	private String android_id = "na";
	

	// Keeps mService in step with the billing service binding that onCreate requests and onDestroy
	// releases.
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// Wraps the raw binder in the billing AIDL interface so getBuyIntent and
			// consumePurchase can be called on it.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	
	// Reports the screen start to the analytics tracker; it is paired with activityStop in onStop.
	@Override 
	public void onStart() { 
	  super.onStart(); 
	  EasyTracker.getInstance().activityStart(this);
	} 

	@Override
	public void onStop() { 
	  super.onStop(); 
	  EasyTracker.getInstance().activityStop(this);
	}
	
	// The whole setup runs inside one try; any exception is reported and the activity finishes
	// instead of showing a half-built page.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try{
		
			super.onCreate(savedInstanceState);
			// The theme and the no-title feature must both be applied before setContentView
			// inflates the layout, and Android rejects requestWindowFeature once content has been
			// set.
			setTheme(SampleList.THEME);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.flight_details);
			
			context = getApplicationContext();
			
			// <editor-fold defaultstate="collapsed" desc="Create AdMob Interstitials"
			String displayBeforeSubmit = new GlobalProp().getParam(getApplicationContext(),"P_ADMOB_INTERSTITIALS_BEFORE_SUBMIT");
			// "1" loads an AdMob interstitial, "2" opens the LoadFlightAd activity and "3" opens
			// an ad URL in the browser; any other value shows no ad before the submit.
			if(displayBeforeSubmit.equals("1"))
				createAdMobInterstitials();
			else if(displayBeforeSubmit.equals("2"))
				createMyActivityAd();
			else if(displayBeforeSubmit.equals("3"))
				createMyAd();
			// </editor-fold>
			
			Bundle extras = getIntent().getExtras();
			// Without extras both fields stay empty strings, so the page shows no details and the
			// event reports an empty flight id.
			if (extras != null) {
				flightDetails = extras.getString("flightDetails");
				flightInnerIdExtend = extras.getString("flightInnerIdExtend");
			}
			else {
				new MyEasyTracker().sendEvent("ui_error","start flight details but no flight info found!",""+flightInnerIdExtend);
			}
			
			// <editor-fold defaultstate="collapsed" desc="View Details and show page">
			TextView textView = (TextView) findViewById(R.id.flightDetails);
			// The extra is treated as HTML markup, so tags in the server text become styled spans.
			textView.setText(Html.fromHtml(flightDetails));
			// The notification header and its divider line appear only when flight submitting is
			// enabled.
			if(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_FLIGHT").equals("1")) {
				textView = (TextView) findViewById(R.id.notificationHeader);
				textView.setVisibility(Button.VISIBLE);
				findViewById(R.id.notificationHeaderLine).setVisibility(View.VISIBLE);
			}
			
			// The push option needs both the notification flag and the submit flag. It is enabled
			// right away only when a stored registration id is still valid; otherwise a background
			// registration is started.
			if(new GlobalProp().getParam(getApplicationContext(),"P_NOTIFICATION_ENABLED").equals("1") && 
					new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_FLIGHT").equals("1")) {
				CheckBox cBox = (CheckBox) findViewById(R.id.checkBoxNotification);
				cBox.setVisibility(Button.VISIBLE);
				
				// Setting regid to empty forces registerBackground to run. That method still
				// reuses PROPERTY_REG_ID when one is stored, so a registration is only requested
				// from the server when storage is empty.
				if(new GlobalProp().getParam(getApplicationContext(),"P_DELETE_OLD_REGID").equals("1")) {
					regid = "";
				}
				else {
					regid = getRegistrationId(context);
				}
				
				// While the background registration runs, the checkbox keeps its layout text and
				// enabled state until registerBackground's onPostExecute marks it enabled or
				// unsupported.
				if(regid.equals("")) {
					registerBackground();
				}
				else {
					cBox.setText(context.getString(R.string.app_notification));
					cBox.setEnabled(true);
				}
			}
			
			// The email option follows the same double condition as push: the email flag and the
			// submit flag must both be "1".
			if(new GlobalProp().getParam(getApplicationContext(),"P_EMAIL_ENABLED").equals("1") && 
					new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_FLIGHT").equals("1")) {
				CheckBox cBox = (CheckBox) findViewById(R.id.checkBoxEmail);
				cBox.setVisibility(Button.VISIBLE);
			}
			
			if(new GlobalProp().getParam(getApplicationContext(),"P_SMS_ENABLED").equals("1") &&
					new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_FLIGHT").equals("1")) {
				CheckBox cBox = (CheckBox) findViewById(R.id.checkBoxSms);
				cBox.setVisibility(Button.VISIBLE);
			}
			
			// Show controllers by limit
			showControllersByLimitAndSubmitState(isOverTheLimit(), isSubmit());
			// </editor-fold>
			
			
			// <editor-fold defaultstate="collapsed" desc="Notification to GTalk heartbeat">
			// force mcs connection right away by pinging the GTalk app, if one is registered for 
			// this device.
			if(!new GlobalProp().getParam(context,"PROPERTY_REG_ID").equals("")) {
				try {
					context.sendBroadcast(new Intent (
							"com.google.android.intent.action.GTALK_HEARTBEAT"));
					context.sendBroadcast(new Intent (
							"com.google.android.intent.action.MCS_HEARTBEAT"));
				} catch (Exception e) {
					new MyEasyTracker().sendEvent("ui_error_notification_heartbeat","error in notification heartbeat(0)","e="+e.getMessage());
				}
			}
			// </editor-fold>
			
			// <editor-fold defaultstate="collapsed" desc="Create Service Connection To Google Play InApp">
			bindService(new 
					Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
						mServiceConn, Context.BIND_AUTO_CREATE);
			// </editor-fold>
		}
		catch(Exception e) {
			// finish closes this screen after any setup failure, after the error has been
			// reported.
			new MyEasyTracker().sendEvent("ui_error","error in onCreate flight details","e="+e.getMessage());
			finish();
		}
				
	}
	
	@SuppressLint("DefaultLocale")
	private boolean isOverTheLimit(){
		// Defaults to true, so any exception while counting treats the user as over the limit.
		boolean toReturn = true;
		
		try {
			
			// Customers matched by isRegCustomer are never limited.
			if(isRegCustomer()) {
				return false;
			}

			// Check if user is over the MAX SUBMIT by daily
			
			String submitList = new GlobalProp().getParam(getApplicationContext(),"SHARE_FLIGHTS_ID_LIST");
			String submitListHst = new GlobalProp().getParam(getApplicationContext(),"SHARE_FLIGHTS_ID_LIST_HST");
			
			// Seeds the history list from the submit list the first time the history is empty. The
			// count below still uses submitListHst as it was read before this seeding.
			if(submitList.length()>0 && submitListHst.length() == 0) {
				new GlobalProp().setParam(getApplicationContext(), "SHARE_FLIGHTS_ID_LIST_HST", submitList);
			}
			
			// Starts at 1 so that the submit being considered is counted together with today's
			// earlier ones.
			int todaySubmitCounter = 1;
			
			Time now = new Time();
	    	now.setToNow();
	    	// Time.format uses strftime codes, giving a two-digit day and month and a four-digit
	    	// year. submitFlight and submitPostPurchaseAsy write entries in the same format, so
	    	// startsWith(today + ",") matches only entries written today.
	    	String today = now.format("%d/%m/%Y");
	    	
	    	if(!submitListHst.equals("")) {
	    		String[] submitArray = submitListHst.split(";");
				for(int i=0;i<submitArray.length;i++){
					if(submitArray[i].startsWith(today+","))
						todaySubmitCounter++;
				}
	    	}

			// An empty P_MAX_SUBMITS becomes 0, so with the counter at least 1 every non-customer
			// is over the limit. A non-numeric value throws NumberFormatException, which leaves
			// the result at true.
			if(todaySubmitCounter > 
				Integer.parseInt(new GlobalProp().getParam(getApplicationContext(),"P_MAX_SUBMITS").equals("")? "0" : 
					new GlobalProp().getParam(getApplicationContext(),"P_MAX_SUBMITS")
				)
			) {
				// Over the limit!
				// All buttons not enabled and message is seen!
				toReturn = true;
			}
			else {
				// Under the limit!
				toReturn = false;
			}
			
		}
		catch(Exception e) {
			new MyEasyTracker().sendEvent("ui_error","error in calculate number of submits","e="+e.getMessage());
		}
		
		return toReturn;
	}
	
	// Checks P_CUSTOMERS_LIST, whose entries are separated by ";" and whose fields are separated
	// by ",": field 1 is an SMS number, field 2 an email and field 3 an expiry date in dd/MM/yyyy
	// or "na", while field 0 is ignored. An entry like "x,0123456789,na,na" matches once the
	// validated sms equals 0123456789.
	private boolean isRegCustomer() {
		boolean toReturn = false;
		
		try
        {
            String[] P_CUSTOMERS_ARRAY = new GlobalProp().getParam(getApplicationContext(), "P_CUSTOMERS_LIST").split(";");
            for(int i = 0; i< P_CUSTOMERS_ARRAY.length; i++)
            {
                try
                {
                    // An entry with fewer than four fields throws ArrayIndexOutOfBoundsException,
                    // which the inner catch reports before the loop moves to the next entry.
                    String listSmsItem = P_CUSTOMERS_ARRAY[i].split(",")[1].toLowerCase().trim();
                    String listEmailItem = P_CUSTOMERS_ARRAY[i].split(",")[2].toLowerCase().trim();
                    String listDateItem = P_CUSTOMERS_ARRAY[i].split(",")[3].toLowerCase().trim();
                    
                    boolean dateOk = false;
                    
                    // The parsed date is midnight at the start of that day in the device time
                    // zone, so an entry stops counting as soon as its expiry day begins; "na"
                    // means it never expires.
                    if(listDateItem.equals("na") ||
                            System.currentTimeMillis() < (new SimpleDateFormat("dd/MM/yyyy")).parse(listDateItem).getTime())
                    {
                        dateOk = true;
                    }
                    
                    // Excluding "na" on the list side stops a placeholder entry from matching the
                    // "na" that sms holds before validation.
                    if(!listSmsItem.equals("na") &&
                            listSmsItem.equals(sms.toLowerCase().trim())
                            && dateOk)
                    {
                        return true;
                    }
                    
                    // Check email only if sms is not found.
                    if(!listEmailItem.equals("na") &&
                            listEmailItem.equals(email.toLowerCase().trim()) && dateOk) {
                        return true;
                    }
                }
                catch(Exception e) {
                	new MyEasyTracker().sendEvent("ui_error","error in isRegCustomer","e="+e.getMessage());
                }
            }
        }
        catch(Exception e1) { 
        	new MyEasyTracker().sendEvent("ui_error","error in isRegCustomer(1)","e1="+e1.getMessage());
        }
		
		return toReturn;
	}
	
	// Returns true when this flight already appears in SHARE_FLIGHTS_ID_LIST. For example, with
	// the list "<today>,AB12,77" and flightInnerIdExtend "AB12", the second test finds ",AB12,"
	// and the result is true.
	private boolean isSubmit() {
		boolean toReturn = false;
		
		try {
			
			// Submitted flights: date,flightId,deleteId;date,flightId,deleteId;...
			String submitList = new GlobalProp().getParam(getApplicationContext(),"SHARE_FLIGHTS_ID_LIST");
			
			// Appending ";" lets the first test match the id as the last field of any entry,
			// including the final entry; the second test matches it as a middle field.
			if((submitList+";").contains(","+flightInnerIdExtend+";") ||
					submitList.contains(","+flightInnerIdExtend+",")) {
				toReturn = true;
			}
			else {
				toReturn = false;
			}
		}
		catch(Exception e) {
			new MyEasyTracker().sendEvent("ui_error","error in isSubmit","e="+e.getMessage());
		}
		
		return toReturn;
	}
	
	// Sets the buttons, inputs and messages in one of three states: already submitted (only delete
	// is offered), over the limit with submitting enabled (payment or a disabled submit), or under
	// the limit with submitting enabled. When submitting is disabled and the flight is not
	// submitted, only the button labels change and the message is hidden.
	private void showControllersByLimitAndSubmitState(boolean isOverTheLimit, boolean isSubmit) {
    	
    	try {
    		
    		// Show submit limit message and submit info
			TextView tSubmitMessage = (TextView) findViewById(R.id.submitMessage);
			// Hidden first so that only the disabled over-the-limit branch shows the limit message
			// again.
			tSubmitMessage.setVisibility(View.INVISIBLE);
			
			TextView tSubmitInfo = (TextView) findViewById(R.id.submitInfo);
			
			Button bSubmit = (Button) findViewById(R.id.buttonSubmit);
			bSubmit.setText(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_TEXT"));
			
			Button bSubmitDelete = (Button) findViewById(R.id.buttonSubmitDelete);
			bSubmitDelete.setText(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_TEXT_DELETE"));
			
			// Submit button allowed?
			boolean isSubmitEnabled = new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_FLIGHT").equals("1");
    		
	    	// All inputs are locked so a submitted registration cannot be edited; the only action
	    	// left is the delete button.
	    	if(isSubmit) {
	    		// Show Delete button
	    		findViewById(R.id.checkBoxNotification).setEnabled(false);
	    		findViewById(R.id.checkBoxEmail).setEnabled(false);
	    		findViewById(R.id.editTextEmail).setEnabled(false);
	    		findViewById(R.id.checkBoxSms).setEnabled(false);
	    		findViewById(R.id.editTextSms).setEnabled(false);
	    		
	    		if(!new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO_DELETE").equals("")) {
					tSubmitInfo.setText(Html.fromHtml(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO_DELETE")));
					tSubmitInfo.setVisibility(View.VISIBLE);
				}
				
				bSubmitDelete.setVisibility(Button.VISIBLE);
				bSubmitDelete.setEnabled(true);
				bSubmit.setVisibility(Button.GONE);
	    	}
	    	else if(isOverTheLimit && isSubmitEnabled) {
	    		// Show Submit button
	    		
	    		if(new GlobalProp().getParam(getApplicationContext(),"P_PAYMENT_ENABLED").equals("1")) {
	    			// The push checkbox is enabled only when regid is usable; otherwise it keeps
	    			// its current enabled state.
	    			if(!(regid == null || regid.trim().equals("") || regid.equals("na")))
	    				findViewById(R.id.checkBoxNotification).setEnabled(true);
		    		findViewById(R.id.checkBoxEmail).setEnabled(true);
		    		findViewById(R.id.editTextEmail).setEnabled(true);
		    		findViewById(R.id.checkBoxSms).setEnabled(true);
		    		findViewById(R.id.editTextSms).setEnabled(true);
		    		
		    		bSubmitDelete.setVisibility(Button.GONE);
					bSubmit.setVisibility(Button.VISIBLE);
					bSubmit.setEnabled(true);
		    		
					// payFlag is set true only here, when payment info text is configured or when
					// the email field equals the fixed test address in the code; submitFlight then
					// starts the purchase flow.
					if(!new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO_PAYMENT").equals("") || 
							email.equals("tester.one@example.com")) {
						tSubmitInfo.setText(Html.fromHtml(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO_PAYMENT")));
						tSubmitInfo.setVisibility(View.VISIBLE);
						payFlag = true;
					}					
	    		}
	    		else {
	    			// payment not enabled
	    			findViewById(R.id.checkBoxNotification).setEnabled(false);
	    			findViewById(R.id.checkBoxEmail).setEnabled(false);
		    		findViewById(R.id.editTextEmail).setEnabled(false);
		    		findViewById(R.id.checkBoxSms).setEnabled(false);
		    		findViewById(R.id.editTextSms).setEnabled(false);
		    		
		    		if(!new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO").equals("")) {
						tSubmitInfo.setText(Html.fromHtml(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO")));
						tSubmitInfo.setVisibility(View.VISIBLE);
					}
		    		
	    			// The string resource is a format pattern that receives the configured
	    			// maximum, or "0" when P_MAX_SUBMITS is empty.
	    			String t = context.getString(R.string.max_flight_message);
	    			tSubmitMessage.setText(String.format(t, (new GlobalProp().getParam(getApplicationContext(),"P_MAX_SUBMITS").equals("")? "0" : 
					new GlobalProp().getParam(getApplicationContext(),"P_MAX_SUBMITS"))));
					tSubmitMessage.setVisibility(View.VISIBLE);
					
	    			bSubmitDelete.setVisibility(Button.GONE);
	    			
	    			bSubmit.setVisibility(Button.VISIBLE);
	    			// The button stays visible but disabled, so the limit message explains why it
	    			// cannot be pressed.
	    			bSubmit.setEnabled(false);
				}
	    		
	    		
	    	}
	    	else if(isSubmitEnabled) {
	    		// Show Submit button
	    		if(!(regid == null || regid.trim().equals("") || regid.equals("na")))
    				findViewById(R.id.checkBoxNotification).setEnabled(true);
	    		findViewById(R.id.checkBoxEmail).setEnabled(true);
	    		findViewById(R.id.editTextEmail).setEnabled(true);
	    		findViewById(R.id.checkBoxSms).setEnabled(true);
	    		findViewById(R.id.editTextSms).setEnabled(true);
		    		
	    		bSubmitDelete.setVisibility(Button.GONE);
				bSubmit.setVisibility(Button.VISIBLE);
				bSubmit.setEnabled(true);
				
				if(!new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO").equals("")) {
					tSubmitInfo.setText(Html.fromHtml(new GlobalProp().getParam(getApplicationContext(),"P_SUBMIT_INFO")));
					tSubmitInfo.setVisibility(View.VISIBLE);
				}
	    	}
    		
    	}
    	catch(Exception e) {
    		new MyEasyTracker().sendEvent("ui_error","error in showControllersByLimitAndSubmitState","e="+e.getMessage());
    	}
    	
	}

	// Opens the tab screen and finishes this one, so this page is not left on the back stack.
	public void backToFlightList(View v)
    {
        Intent intent = new Intent(this, FragmentTabs.class);
        startActivity(intent);
        finish();
    }
    // back button returns to the flight list
    public void onBackPressed()
    {
        // The back key is routed through the same method; the view argument is not used there, so
        // null is passed.
        backToFlightList(null);
    }
    
    public void deleteFlightValidation(View view){
    	
    	// If no delete id is held yet, look it up from the saved submit list
		// (e.g. when the screen was reopened after the flight was submitted).
		if(submitDeleteId != null && submitDeleteId.trim().equals("")) {
			submitDeleteId = getDeleteIdByFlightId();
		}
		
		// The check is repeated after the lookup because getDeleteIdByFlightId returns "" when the
		// flight is not in the list or an entry cannot be parsed.
		if(submitDeleteId == null || submitDeleteId.trim().equals("")){
			Toast.makeText(getApplicationContext(), 
					context.getString(R.string.delete_registration_failed), 
					Toast.LENGTH_LONG).show();
			return;
		}
    	
    	// Show confirm AlertDialog
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setMessage(context.getString(R.string.delete_confirm));
        alertDialogBuilder.setCancelable(false)
       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            // The delete button is disabled before the background call, so repeated taps cannot
            // send several deletes while it is running.
            public void onClick(DialogInterface dialog, int id) {
            	
            	
            	// Show please wait massage
        		TextView t = (TextView) findViewById(R.id.submitMessage);
        		t.setVisibility(View.VISIBLE);
    			t.setText(context.getString(R.string.please_wait_registration));
    			Button button = (Button) findViewById(R.id.buttonSubmitDelete);
    			button.setEnabled(false);
    			
            	deleteFlight();
            }
        })
        .setNegativeButton(context.getString(R.string.no), null).show();
    }
    
    // Sends the delete request on a worker thread and handles the result on the UI thread. The
    // server is expected to answer with exactly "1" after trimming; any other answer or an
    // exception only sets the failure message.
    private void deleteFlight() {
    	new AsyncTask<Void, Void, Boolean>() {
    		String msg = "";
    		protected Boolean doInBackground(Void... params) {
    			boolean isDeleteCompleted = false;
    			try {
    				GeneralBizImp gb = new GeneralBizImp();
    				
    				// The delete id goes into the URL exactly as it was stored from the submit
    				// response.
    				String regDeleteCallTemplateHolder = new GlobalProp().getParam(getApplicationContext(),"P_SERVER_URL")+"smsdeletegate?flights=goldenq&id="+submitDeleteId;
    				StringBuilder sbDeleteResult = new StringBuilder();
    				gb.getHttp(new String[]{regDeleteCallTemplateHolder}, GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, sbDeleteResult, "", null, false);
    				
    				if(sbDeleteResult != null && sbDeleteResult.toString().trim().equals("1")) {
    					isDeleteCompleted = true;
    				}
    				else {
    					new MyEasyTracker().sendEvent("ui_error","error in deleteFlight(0)","");
    					msg = context.getString(R.string.delete_registration_failed);
    				}
    				
    			}
    			catch(Exception e) {
    				new MyEasyTracker().sendEvent("ui_error","error in deleteFlight(1) exception e="+e,"");
    				msg = context.getString(R.string.delete_registration_failed);
    			}
            	
                return isDeleteCompleted;
            }

            // On success the id is cleared, the entry is removed from the saved list and the
            // controls are shown as not submitted. On failure only the toast appears, and the
            // views keep the wait message and disabled button set by the dialog.
            protected void onPostExecute(Boolean isDeleteCompleted) {
            	if(!msg.equals("")) {
        			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        		}
            	
            	// Delete completed
            	if(isDeleteCompleted) {
            		submitDeleteId = "";
            		
            		// Remove from share preference
	    			removeFlightByFlightId();
            		
            		// Show controllers by limit and submit state
	    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
            	}
            	
            	// <editor-fold defaultstate="collapsed" desc="Create AdMob Interstitials">
    			try {
	    			// The after-submit ad setting is applied after a delete as well, using the
	    			// same three values as in onCreate.
	    			String displayAfterSubmit = new GlobalProp().getParam(getApplicationContext(),"P_ADMOB_INTERSTITIALS_AFTER_SUBMIT");
	    			if(displayAfterSubmit.equals("1"))
	    				createAdMobInterstitials();
	    			else if(displayAfterSubmit.equals("2"))
	    				createMyActivityAd();
	    			else if(displayAfterSubmit.equals("3"))
	    				createMyAd();
    			} catch(Exception e) {
    				new MyEasyTracker().sendEvent("ui_error","Exception! in admob details - after submit (admob)","e="+e);
    	 		}
    			// </editor-fold>
            	
            }
         }.execute(null, null, null);
    }
    
    // Returns the delete id of the first entry whose flight field equals this flight; submits are
    // prepended, so that is the newest one. If any entry checked before a match has fewer than
    // three fields, the catch returns "".
    private String getDeleteIdByFlightId(){
    	String toReturn = "";
    	
    	try {
	    	String submitList = new GlobalProp().getParam(getApplicationContext(),"SHARE_FLIGHTS_ID_LIST");
			if(!submitList.equals("")) {
				String[] submitArray = submitList.split(";");
				for(int i=0;i<submitArray.length;i++){
					// date,smsFlightId,deleteId
					if(submitArray[i].split(",")[1].equals(flightInnerIdExtend)) {
						toReturn = submitArray[i].split(",")[2];
						break;
					}
				}
				
			}
    	}
    	catch(Exception e) {
    		toReturn = "";
    		new MyEasyTracker().sendEvent("ui_error","error in getDeleteIdByFlightId","e="+e.getMessage());
    	}
    	
		return toReturn;
    }
    
    // Rebuilds SHARE_FLIGHTS_ID_LIST without this flight's entries, ending each kept entry with
    // ";". For example, "A;B" with A matching becomes "B;". A trailing ";" is harmless because
    // split drops trailing empty strings; a malformed entry aborts the rewrite and leaves the list
    // unchanged.
    private void removeFlightByFlightId() {
    	try
    	{
			String submitList = new GlobalProp().getParam(getApplicationContext(),"SHARE_FLIGHTS_ID_LIST");
			StringBuilder sbTempSubmitList = new StringBuilder();
	    	if(!submitList.equals("")) {
				String[] submitArray = submitList.split(";");
				for(int i=0;i<submitArray.length;i++){
					if(!(submitArray[i].split(",")[1].equals(flightInnerIdExtend))) {
						sbTempSubmitList.append(submitArray[i]+";");
					}
				}
				new GlobalProp().setParam(getApplicationContext(), "SHARE_FLIGHTS_ID_LIST", sbTempSubmitList.toString());
			}
    	}
    	catch(Exception e) {
    		new MyEasyTracker().sendEvent("ui_error","error in removeFlightByFlightId","e="+e.getMessage());
    	}
    }
    
    // Requires at least one notification type and validates the email and SMS fields before asking
    // for confirmation. The values are stored in the email and sms fields, which submitFlight
    // later reads.
    public void submitFlightValidation(View view) {
    	
    	boolean cNotification = ((CheckBox) findViewById(R.id.checkBoxNotification)).isChecked();
		boolean cEmail = ((CheckBox) findViewById(R.id.checkBoxEmail)).isChecked();
		boolean cSms = ((CheckBox) findViewById(R.id.checkBoxSms)).isChecked();
    	
    	if(!(cNotification || cEmail || cSms)) {
			// Must pick one kind of notification
			Toast.makeText(getApplicationContext(), context.getString(R.string.choose_notification_type), Toast.LENGTH_LONG).show();
			return;
		}
    	else {
    		
    		// Validate Email
			if(cEmail) {
				// validating email id
				email = ((TextView) findViewById(R.id.editTextEmail)).getText().toString();
				// Patterns.EMAIL_ADDRESS must match the whole text exactly as typed, including any
				// surrounding spaces.
				if(email==null || email.length() == 0 ||
						(!validEmail(email) && email.length()>0)) {
					Toast.makeText(getApplicationContext(), context.getString(R.string.invalid_mail), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			// Validate Sms
			if(cSms) {
				// validating phone number
				sms = ((TextView) findViewById(R.id.editTextSms)).getText().toString();
				// Non-digits are stripped first and exactly ten digits are then required. For
				// example, "(012) 345-6789" becomes "0123456789", has length 10 and is then
				// checked against Patterns.PHONE.
				sms = sms.replaceAll("[^0-9]", "");
				if(sms==null || sms.length() != 10 ||
						(!validPhone(sms) && sms.length()>0)) {
					Toast.makeText(getApplicationContext(), context.getString(R.string.invalid_sms), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			
			// Check for (only) notification warnning
    		if(cEmail || cSms) {
    			String template = context.getString(R.string.check_input);
    			
    			String confMsg ;
    			if(!cSms) {
    				template += "\n"+context.getString(R.string.email)+":\n%s";
    				confMsg = String.format(template, email);
    			}
    			else if(!cEmail) {
    				template += "\n"+context.getString(R.string.phone)+":\n%s";
    				confMsg = String.format(template, sms);
    			}
    			else {
    				template += "\n"+context.getString(R.string.email)+":\n%s\n"+
    							context.getString(R.string.phone)+":\n%s";
    				// The "na" placeholders are shown as blanks, so an unset value never appears
    				// in the dialog.
    				confMsg = String.format(template, 
    						(email.equals("na")? "" : email), 
    						(sms.equals("na")? "" : sms)
    								);
    			}
    			
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        	alertDialogBuilder.setMessage(confMsg);
	            alertDialogBuilder.setCancelable(false)
	           .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Show please wait massage
	            		TextView t = (TextView) findViewById(R.id.submitMessage);
	            		t.setVisibility(View.VISIBLE);
	        			t.setText(context.getString(R.string.please_wait_registration));
	        			Button button = (Button) findViewById(R.id.buttonSubmit);
	        			button.setEnabled(false);
	                	submitFlight();
	                }
	            })
	            .setNegativeButton(context.getString(R.string.no), null).show();
	        }
    		else if(!new GlobalProp().getParam(getApplicationContext(),"P_NOTIFICATION_WARNNING_MSG").equals("")) {
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage(new GlobalProp().getParam(getApplicationContext(),"P_NOTIFICATION_WARNNING_MSG"));
            alertDialogBuilder.setCancelable(false)
           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Show please wait massage
            		TextView t = (TextView) findViewById(R.id.submitMessage);
            		t.setVisibility(View.VISIBLE);
        			t.setText(context.getString(R.string.please_wait_registration));
        			Button button = (Button) findViewById(R.id.buttonSubmit);
        			button.setEnabled(false);
                	submitFlight();
                }
            })
            .setNegativeButton(context.getString(R.string.no), null).show();
	        }
    		else {
    			submitFlight();
    		}
    	}
    }
    
    // Runs the flight check and then either the free registration or the purchase launch on a
    // worker thread. onPostExecute shows any message and refreshes the controls unless a purchase
    // screen was opened.
    public void submitFlight() {
    	new AsyncTask<Void, Void, Boolean>() {
    		String msg = "";
            protected Boolean doInBackground(Void... params) {
            	
            	boolean isSubmitCompleted = false;
            	GeneralBizImp gb = new GeneralBizImp();
            	try {
            		boolean cNotification = ((CheckBox) findViewById(R.id.checkBoxNotification)).isChecked();
            		boolean cEmail = ((CheckBox) findViewById(R.id.checkBoxEmail)).isChecked();
            		boolean cSms = ((CheckBox) findViewById(R.id.checkBoxSms)).isChecked();
            		
            		// Falls back to "na" when the package info cannot be read.
            		String version = "na";
            		try {
            			version = getPackageManager()
            					.getPackageInfo(getPackageName(), 0).versionName;
            		} catch (Exception e) {
            		// pass
            		}
            		
            		String airPortCode = new GlobalProp().getParam(getApplicationContext(),"P_AIRPORT_CODE");
            		String lang = new GlobalProp().getParam(getApplicationContext(),"P_LANG");	
            		
            		// Stored in regCall for reuse after a purchase. The push id and the email are
            		// URL-encoded only when their checkbox is set; the SMS value is not encoded
            		// because validation has reduced it to digits.
            		regCall = new GlobalProp().getParam(getApplicationContext(),"P_SERVER_URL") +
            				"smsgate?get=1"+
            				"&sms=" + URLEncoder.encode(flightInnerIdExtend, "UTF-8")+
            				"&code="+airPortCode+
            				"&phone=" + (cNotification? URLEncoder.encode(regid, "UTF-8") : "na")+
            				"&msgid=0"+
            				"&email=" + (cEmail? URLEncoder.encode(email, "UTF-8") : "na")+
            				"&mobile=" + (cSms? sms : "na")+
            				"&msgid=0"+
            				"&smstype=2"+
            				"&version=" + version+
            				"&lang=" + lang +
            				"&client=" + android_id;
            		
            		// This check URL differs from regCall only in the phone parameter, which
            		// carries true or false for whether a usable registration id exists instead of
            		// the id itself.
            		String regCallsmsCheck = new GlobalProp().getParam(getApplicationContext(),"P_SERVER_URL") +
            				"smsgate?get=1"+
            				"&sms=" + URLEncoder.encode(flightInnerIdExtend, "UTF-8")+
            				"&code="+airPortCode+
            				"&phone=" + (regid != null && !regid.trim().equals("") && !regid.equals("na"))+
            				"&msgid=0"+
            				"&email=" + (cEmail? URLEncoder.encode(email, "UTF-8") : "na")+
            				"&mobile=" + (cSms? sms : "na")+
            				"&msgid=0"+
            				"&smstype=2"+
            				"&version=" + version+
            				"&lang=" + lang +
            				"&client=" + android_id;
            		
            		StringBuilder sbCheckResult = new StringBuilder();
            		// The same millisecond timestamp is saved as REG_ECHO_TIME, when a usable id
            		// exists, and sent as echoTime with the check request; without an id the
            		// stored value is set to empty.
            		long echoTime = (new Date()).getTime();
            		// send broadcast task to client (notification heartbeat) before the check!
                    // Notification to GTalk heartbeat
            		try
                    {
	            		if(regid != null && !regid.trim().equals("") && !regid.equals("na"))
	                    {
	                    	try {
	            				context.sendBroadcast(new Intent (
	            						"com.google.android.intent.action.GTALK_HEARTBEAT"));
	            				context.sendBroadcast(new Intent (
	            						"com.google.android.intent.action.MCS_HEARTBEAT"));
	            			} catch (Exception e) {
	            				new MyEasyTracker().sendEvent("ui_error_notification_heartbeat","error in notification heartbeat(1)","e="+e.getMessage());
	            			}
	                    	
	                    	new GlobalProp().setParam(getApplicationContext(), "REG_ECHO_TIME", String.valueOf(echoTime));
	                    }
	                    else
	                    {
	                    	new GlobalProp().setParam(getApplicationContext(), "REG_ECHO_TIME", "");
	                    }
            		}catch(Exception e) {
        			}
            		
            		// The check request must answer exactly "1" after trimming; otherwise a
            		// not-found message, worded by whether payment is enabled, is set and false is
            		// returned before any registration is made.
            		gb.getHttp(new String[]{regCallsmsCheck +
            				"&smscheck=1"+
            				"&echoTime="+echoTime}, GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, sbCheckResult, "", null, false);
            		// Check the flight on the server first.
            		if (sbCheckResult==null || !sbCheckResult.toString().trim().equals("1")) {
            			new MyEasyTracker().sendEvent("ui_warnning","problem in flight check","url="+regCall);
        				if(new GlobalProp().getParam(getApplicationContext(),"P_PAYMENT_ENABLED").equals("1")) {
        					msg = context.getString(R.string.registration_error_flight_not_found_no_payment);
        				}
        				else {
        					msg = context.getString(R.string.registration_error_flight_not_found);
        				}
        				return isSubmitCompleted;
        			}
            		
            		// The free path runs unless payFlag is set; the fixed test address in the code
            		// also forces the purchase path.
            		if(!payFlag && !email.equals("tester.one@example.com"))
            		{
	            		// Success result: 1-(delete id)
	            		StringBuilder sbResult = new StringBuilder();
	            		gb.getHttp(new String[]{regCall}, GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, sbResult, "", null, false);
	            		
	            		// A successful answer has the form "1-<deleteId>". For example, "1-482"
	            		// becomes submitDeleteId "482" after replaceFirst removes the prefix.
	            		if (sbResult!=null && sbResult.toString().trim().startsWith("1-")) {
	            			
	            			isSubmitCompleted = true;
		            		
		            		// Save submit flight id and delete flight id
		            		submitDeleteId = sbResult.toString().trim().replaceFirst("1-", "");
		            		
		            		Time now = new Time();
		                	now.setToNow();
		            		// The new entry is prepended, so the newest submit comes first and
		            		// getDeleteIdByFlightId finds it before any older entry for the same
		            		// flight.
		            		String currentFlightList = new GlobalProp().getParam(context,"SHARE_FLIGHTS_ID_LIST");
		            		new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST", 
		            			now.format("%d/%m/%Y")+","+flightInnerIdExtend+","+submitDeleteId+
		            				   (currentFlightList.equals("") ? 
		            					"" : 
		            					(";"+currentFlightList))
		            		);
		            				
		            		// Every submit is also saved in the history list used to count daily submits;
		            		// registered customers are not counted.
		            		if (!isRegCustomer()) {
		            			String currentFlightHstList = new GlobalProp().getParam(context,"SHARE_FLIGHTS_ID_LIST_HST");
			            		new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST_HST", 
			            			now.format("%d/%m/%Y")+","+flightInnerIdExtend+","+submitDeleteId+
			            				   (currentFlightHstList.equals("") ? 
			            					"" : 
			            					(";"+currentFlightHstList))
			            		);
		            		}
		                	
		      				if(sms != null && !sms.equals(""))
		      					new MyEasyTracker().sendEvent("ui_info_reg_sms","free flight Submit Succeeded with sms","sms="+sms);
		      				else
		      					new MyEasyTracker().sendEvent("ui_info_reg_no_sms","free flight Submit Succeeded","");
	            		}
		      			else {
		      				msg = context.getString(R.string.registration_error_flight_not_found_no_payment);
		      			}
		                
            		}
            		else {
            			// Purchase path: the chosen options are packed into the developer payload,
            			// and the Play purchase screen is opened instead of registering now.
            			try {
	            			if(cNotification &&
	            				regid != null && regid.length()>0) {
            					new GlobalProp().setParam(context, "THIS_REGID", regid);
	            			}
            				
            				// The payload has four ";"-separated fields: flight id, "1" or "na"
            				// for push, then the email and SMS values in lower case or "na".
            				String flightPayLoad = 
	            					flightInnerIdExtend+";"+ 
	            					(cNotification ? "1" : "na")+";"+
	            					(cEmail ? email.toLowerCase().trim() : "na")+";"+
	            					(cSms ? sms.toLowerCase().trim() : "na");
	            					
            				new MyEasyTracker().sendEvent("ui_info_payment",
            						"before payment popup",
            						"sms="+sms.toLowerCase().trim()+
	            					", email="+email.toLowerCase().trim()+
	            					", url="+regCall+
	            					", flightPayLoad="+flightPayLoad);

                            // The value 3 matches the one passed to consumePurchase later. The
                            // returned bundle's BUY_INTENT is launched with request code 1001,
                            // which onActivityResult checks before handling the result.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
                                        new GlobalProp().getParam(getApplicationContext(),"P_PURCHASE_PRODUCT_ID"), "inapp",
                                        flightPayLoad);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                               1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                               Integer.valueOf(0));
                               
                            new MyEasyTracker().sendEvent("ui_info_payment",
                            		"after payment popup",
                            		"sms="+sms.toLowerCase().trim()+
                            		", email="+email.toLowerCase().trim()+
                            		", url="+regCall+
                            		", flightPayLoad="+flightPayLoad
                            		);
                            
                            // Set only after the purchase screen has been launched without an
                            // exception, so a failed launch still lets onPostExecute refresh the
                            // controls.
                            callGooglePlay = true;
                        
                        }
                        catch(Exception e) {
                        	new MyEasyTracker().sendEvent("ui_error","error in payment (submitFlight exception)",
                        			"sms="+sms.toLowerCase().trim()+", email="+email.toLowerCase().trim()+
                        			", url="+regCall+
                        			", e="+e.getMessage());
 			                msg = context.getString(R.string.registration_error);
 			            }
            		}
            	}
            	catch(Exception e) {
            		new MyEasyTracker().sendEvent("ui_error","submitFlight Failed!",
            				"sms="+sms.toLowerCase().trim()+", email="+email.toLowerCase().trim()+
                			", url="+regCall+", e="+e.getMessage());
            		msg = context.getString(R.string.registration_error);
            	}
            	
                return isSubmitCompleted;
            }

            // Runs on the UI thread; when a purchase screen was opened the refresh is left to
            // onActivityResult, which runs after the user returns.
            protected void onPostExecute(Boolean isSubmitCompleted) {
            	if(!msg.equals("")) {
        			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        		}
            	
            	// Payment clicked?
            	if(!callGooglePlay) {
	            	// Submit completed (no payment)?
	            	if(isSubmitCompleted) {
	            		// Show controllers by limit and submit state
		    			showControllersByLimitAndSubmitState(isOverTheLimit(), true);
	            	}
	            	else {
	            		// Show controllers by limit and submit state
		    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
	            	}
            	}
            	
            	// <editor-fold defaultstate="collapsed" desc="Create AdMob Interstitials">
    			try {
	    			String displayAfterSubmit = new GlobalProp().getParam(getApplicationContext(),"P_ADMOB_INTERSTITIALS_AFTER_SUBMIT");
	    			if(displayAfterSubmit.equals("1"))
	    				createAdMobInterstitials();
	    			else if(displayAfterSubmit.equals("2"))
	    				createMyActivityAd();
	    			else if(displayAfterSubmit.equals("3"))
	    				createMyAd();
    			} catch(Exception e) {
    				new MyEasyTracker().sendEvent("ui_error","Exception! in admob details - after submit (admob)","e="+e);
    	 		}
    			// </editor-fold>
            	
            }
         }.execute(null, null, null);
    }
    
    
    //Email Validation pattern 
    private boolean validEmail(String email) {
        // Uses the platform's email pattern, which must match the whole string.
        Pattern pattern = Patterns.EMAIL_ADDRESS ;
        return pattern.matcher(email).matches();
    }
    
    private boolean validPhone(String sms) {
        Pattern pattern = Patterns.PHONE ;
        return pattern.matcher(sms).matches();
    }
    
 // On Click Checkbox Email callback method
    public void onCheckboxEmailClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
        if (checked) {
        	EditText text = (EditText) findViewById(R.id.editTextEmail);
        	text.setVisibility(View.VISIBLE);
        	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
        	((EditText) findViewById(R.id.editTextEmail)).setVisibility(View.GONE);
        }
    }
    
    // On Click Checkbox Sms callback method
    public void onCheckboxSmsClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
        // Shows the phone input only while its checkbox is checked and uses the phone keypad;
        // hiding it keeps the typed number.
        if (checked) {
        	EditText text = (EditText) findViewById(R.id.editTextSms);
        	text.setVisibility(View.VISIBLE);
        	text.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
        	((EditText) findViewById(R.id.editTextSms)).setVisibility(View.GONE);
        }
    }
    
    // Opens the about screen on top of this one without finishing it.
    public void aboutClick(View v)
    {
        Intent intent = new Intent(this, LoaderAboutFlightsActivity.class);
        startActivity(intent);
    }
    
    @SuppressWarnings("unused")
	private String getRegistrationId(Context context) {
        String registrationId = new GlobalProp().getParam(context,"PROPERTY_REG_ID");
        if (registrationId.equals("")) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = Integer.parseInt(new GlobalProp().getParam(context,"PROPERTY_APP_VERSION", String.valueOf(Integer.MIN_VALUE)));
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            new GlobalProp().setParam(context,"PROPERTY_REG_ID","");
            return "";
        }
        return registrationId;
    }
    
    // Reads versionCode from the package manager; a missing package is turned into an unchecked
    // exception.
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private boolean isRegistrationExpired() {
        // checks if the information is not stale
        long expirationTime =   Long.parseLong( new GlobalProp().getParam(context,"PROPERTY_ON_SERVER_EXPIRATION_TIME","-1"));
        return System.currentTimeMillis() > expirationTime;
    }
    
    // Obtains a push id in the background, trying up to REGID_CONNECTION_TRIES times until one is
    // found. Each try first reuses a stored id, then calls gcm.register with the configured sender
    // id and persists the result. A pause of REGID_SLEEP_TIME follows only a thrown exception; an
    // empty result moves straight to the next try.
    private void registerBackground() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                // Try 3 times
                String msg = "";
                for(int i = 0; i<GlobalParameters.REGID_CONNECTION_TRIES && msg.equals(""); i++){
                	try {
                        if (!new GlobalProp().getParam(context,"PROPERTY_REG_ID").equals("")) {
                            regid = new GlobalProp().getParam(context,"PROPERTY_REG_ID");
                        } else {
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(context);
                            }
                            regid = gcm.register(new GlobalProp().getParam(getApplicationContext(),"P_NOTIFICATION_SENDER_ID"));
                            
                            // Persist the regID - no need to register again.
                            setRegistrationId(context, regid);
                        }
                        
                        if(regid != null && regid.length()>0)
                        	msg = "1";
                        
                    } catch (Exception ex) {
                    	msg = "";
                        try
                        {
                        	Thread.sleep(GlobalParameters.REGID_SLEEP_TIME);
                        }catch(InterruptedException e){
                        	// pass
                        }
                    }
                }
                
                if(msg.equals(""))
                	new MyEasyTracker().sendEvent("ui_error_reg_id","reg exception failed in all 3 tries","");
                
                return msg;
                
            }
            
            // Runs on the UI thread and enables the push checkbox only when a non-empty id was
            // obtained; otherwise it disables the checkbox and shows the unsupported label.
            protected void onPostExecute(String msg) {
                if(msg != null && msg.equals("1")) {
                	CheckBox cBox = (CheckBox) findViewById(R.id.checkBoxNotification);
					cBox.setEnabled(true);
					cBox.setText(context.getString(R.string.app_notification));
                }
                else {
                	new MyEasyTracker().sendEvent("ui_warnning","reg is not found","");
                	CheckBox cBox = (CheckBox) findViewById(R.id.checkBoxNotification);
					cBox.setEnabled(false);
					cBox.setText(context.getString(R.string.app_notification_not_supported));
                }
            }
        }.execute(null, null, null);
    }
    
    // Saves the id with the current version code and an expiry of now plus
    // P_REGISTRATION_EXPIRY_TIME_MS. For example, "3600000" expires an hour later, while an empty
    // value gives 0, so getRegistrationId treats the id as expired on its next call. The value is
    // parsed as an int, so it must fit in 32 bits.
    private void setRegistrationId(Context context, String regId) {
        new GlobalProp().setParam(context,"PROPERTY_REG_ID", regId);
        int appVersion = getAppVersion(context);
        new GlobalProp().setParam(context,"PROPERTY_APP_VERSION", String.valueOf(appVersion));
        long expirationTime = System.currentTimeMillis() + Integer.parseInt(new GlobalProp().getParam(getApplicationContext(),"P_REGISTRATION_EXPIRY_TIME_MS").equals("") ? "0" : new GlobalProp().getParam(getApplicationContext(),"P_REGISTRATION_EXPIRY_TIME_MS"));

        new GlobalProp().setParam(context,"PROPERTY_ON_SERVER_EXPIRATION_TIME", String.valueOf(expirationTime));
    }
    
    // Builds and loads an interstitial for P_ADMOB_INTERSTITIALS and shows it from the listener
    // once loaded; an empty ad unit id means no ad.
    private void createAdMobInterstitials(){
    	
		try
		{
			String adUnitId = new GlobalProp().getParam(getApplicationContext(),"P_ADMOB_INTERSTITIALS");
			if(!adUnitId.equals(""))
			{
				// Create the interstitial.
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(adUnitId);
				
				// Create ad request.
			    AdRequest adRequest = new AdRequest.Builder().build();
			    
			    // Begin loading your interstitial.
			    interstitial.loadAd(adRequest);
			    
			    // Set Ad Listener to use the callbacks below.
			    interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						displayInterstitial();
					}
				});
			}
		}
		catch(Exception e){
			new MyEasyTracker().sendEvent("ui_error_admob","Exception! createAdMobInterstitials - details screen","e="+e);
		}

	}
    
	// Shows the ad only when it has finished loading; any exception is ignored.
	public void displayInterstitial() {
		try {
			if (interstitial.isLoaded())
				interstitial.show();
		} catch (Exception e) {

		}

	}
	
	// Opens the LoadFlightAd activity on top of this screen.
	void createMyActivityAd(){
    	
    	Intent intent = new Intent(this, LoadFlightAd.class);
    	startActivity(intent);
    	
    }
	
	// Builds the ad URL from P_FLIGHT_AD_URL plus the app code, version, language, screen size and
	// the last flight choices, then opens it in the browser. Any failure is only reported.
	@SuppressLint("SetJavaScriptEnabled")
	void createMyAd() {
		try
		{
			// P_FLIGHT_AD_URL
			GlobalProp gp = new GlobalProp();
			String adUrl = gp.getParam(getApplicationContext(),"P_FLIGHT_AD_URL");
			
			String town = gp.getParam(getApplicationContext(),"LAST_DESTINATION_CLICK");
			String company = gp.getParam(getApplicationContext(),"LAST_FLIGHT_TYPE_COMPANY");
			String flightType = gp.getParam(getApplicationContext(),"LAST_FLIGHT_TYPE_CLICK");
			String tabType = gp.getParam(getApplicationContext(),"LAST_FLIGHT_TYPE_TAB_CLICK");
			String lang = gp.getParam(getApplicationContext(),"P_LANG");
			
			
			// <editor-fold defaultstate="collapsed" desc="Get app code and version">
    		String appcode= GlobalParameters.APP_CODE;
    		String appversion = GlobalParameters.APP_VERSION;
            // </editor-fold>
    		
    		// <editor-fold defaultstate="collapsed" desc="Get Display Size">
    		Display display = getWindowManager().getDefaultDisplay();
            int width = 0;
    		int height = 0;
    		try
    		{
    			// If reading the display size fails, both values stay 0 and are sent as 0.
    			width = display.getWidth();
    			height = display.getHeight();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		// </editor-fold>

    		
    		String url = adUrl + 
    		"?appcode="+URLEncoder.encode(appcode, "UTF-8")+
    		"&appversion="+URLEncoder.encode(appversion, "UTF-8")+
    		"&lang="+URLEncoder.encode(lang, "UTF-8")+
    		
    		"&width="+width+
    		"&height="+height+
    		
    		"&flighttype="+URLEncoder.encode(flightType.equals("") ? tabType : flightType, "UTF-8")+
    		"&flightown="+URLEncoder.encode(town, "UTF-8")+
    		"&flighcompany="+URLEncoder.encode(company, "UTF-8");
    		
    		
	    	// Opened in the default browser
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	startActivity(browserIntent);
			
		}
		catch(Exception e)
		{
			new MyEasyTracker().sendEvent("ui_error_ad_url","createMyAd exception: "+e,"");
		}

	}
	
	
	// Handles the return from the purchase screen. Only request code 1001 with RESULT_OK and a
	// purchase that verifies against BASE_64_PUBLIC_KEY leads to registration. Every other
	// outcome, including an empty key, a failed check or an exception, is reported and the
	// controls are reset to the not-submitted state.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		String purchaseData = "";
		
		if (requestCode == 1001) {           
            if (resultCode == RESULT_OK) {
                try {
                    
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    
                    if (new GlobalProp().getParam(getApplicationContext(),"BASE_64_PUBLIC_KEY").equals("") ||
                    		!Security.verifyPurchase(new GlobalProp().getParam(getApplicationContext(),"BASE_64_PUBLIC_KEY"), purchaseData, dataSignature)) {
                    	new MyEasyTracker().sendEvent("ui_warnning_payment",
                    			"client didn't pay(0) - failed in Security.verifyPurchase",
                    			"resultCode="+resultCode+
                    			", url="+regCall);
                    	
                    	// Show controllers by limit and submit state
    	    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
                    }
                    else {
                    	submitPostPurchaseAsy(purchaseData,dataSignature);
                    }
                    
                } catch(Exception e) {
                    Toast.makeText(getApplicationContext(), context.getString(R.string.registration_error), Toast.LENGTH_LONG).show();
                    
                    new MyEasyTracker().sendEvent("ui_error_payment",
                			"error in payment (in onActivityResult procedure)",
                			"resultCode="+resultCode+
                			", url="+regCall+
                			", purchaseData="+purchaseData+
                			", e="+e.getMessage());
                    
                    // Show controllers by limit and submit state
	    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
                }
            }
            else {
            	new MyEasyTracker().sendEvent("ui_info_payment",
            			"client didn't pay(1)",
            			"resultCode="+resultCode+
            			", url="+regCall+
            			", purchaseData="+purchaseData);
            	
            	// Show controllers by limit and submit state
    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
            }
        }
        else {
        	new MyEasyTracker().sendEvent("ui_info_payment",
        			"client didn't pay(2)",
        			"requestCode="+requestCode+
        			", url="+regCall+
        			", purchaseData="+purchaseData);
        	
        	// Show controllers by limit and submit state
			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
        }
	}
	
	/*
	 * Sends the signed purchase to the server to register the flight, then consumes the purchase.
	 */
	private void submitPostPurchaseAsy(final String purchaseData, final String dataSignature){
		new AsyncTask<Void, Void, Boolean>() {
    		@Override
            protected Boolean doInBackground(Void... params) {
            	
				boolean isSubmitCompleted = false;
            	
		    	try {
		    	   // The purchase JSON must contain purchaseToken and orderId; getString throws
		    	   // when either is missing, and the whole submit then fails.
		    	   JSONObject jo = new JSONObject(purchaseData);
		    	   String purchaseToken = jo.getString("purchaseToken");
		    	   String orderId = jo.getString("orderId");
		    	   
		    	   new MyEasyTracker().sendEvent("ui_info_payment",
	            			"after pay - before call gae service",
	            			"purchaseData="+purchaseData+
	            			", dataSignature="+dataSignature+
	            			", url="+regCall);
		    	   
		    	   GeneralBizImp gb = new GeneralBizImp();
		    	   StringBuilder sbResult = new StringBuilder();
		    	   gb.getHttp(new String[]{regCall+
		    			   "&signature=" + URLEncoder.encode(dataSignature, "UTF-8")+
		    			   "&orderid=" + URLEncoder.encode(orderId, "UTF-8")}
		    			   , GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, sbResult, "", null, false);
		    		
		    		if (sbResult!=null && sbResult.toString().trim().startsWith("1-")) {
		    			isSubmitCompleted = true;
	            		
	            		// Save submit flight id and delete flight id
	            		submitDeleteId = sbResult.toString().trim().replaceFirst("1-", "");
	            		
	            		Time now = new Time();
	                	now.setToNow();
	            		String currentFlightList = new GlobalProp().getParam(context,"SHARE_FLIGHTS_ID_LIST");
	            		new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST", 
	            			now.format("%d/%m/%Y")+","+flightInnerIdExtend+","+submitDeleteId+
	            				   (currentFlightList.equals("") ? 
	            					"" : 
	            					(";"+currentFlightList))
	            		);
	            		
	            		// Every submit is also saved in the history list used to count daily submits;
	            		// registered customers are not counted.
	            		if (!isRegCustomer()) {
	            			String currentFlightHstList = new GlobalProp().getParam(context,"SHARE_FLIGHTS_ID_LIST_HST");
		            		new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST_HST", 
		            			now.format("%d/%m/%Y")+","+flightInnerIdExtend+","+submitDeleteId+
		            				   (currentFlightHstList.equals("") ? 
		            					"" : 
		            					(";"+currentFlightHstList))
		            		);
	            		}
		    		}
		    		
		    		// A second fixed test address forces the failed result after the server call,
		    		// so the controls return to the not-submitted state.
		    		if(email != null && 
							email.toLowerCase().trim().equals("tester.two@example.com")) {
						// Test account: forces the failed-payment behaviour.
						isSubmitCompleted = false;
					}
		    		
		    		mService.consumePurchase(3, getPackageName(), purchaseToken);
		    		
		           } catch(Exception e) {
		        	   new MyEasyTracker().sendEvent("ui_error_payment",
		                			"error in payment (in submitPostPurchaseAsy procedure)",
		                			"purchaseData="+purchaseData+
		                			", dataSignature="+dataSignature+
		                			", url="+regCall+
		                			", e="+e.getMessage());
		      }
		    	
            	return isSubmitCompleted;
         }
	
           // Runs on the UI thread and shows the controls as submitted only when the server
           // registration succeeded and the test-address override did not apply.
           protected void onPostExecute(Boolean isSubmitCompleted) {
        	   
        	   // Payment completed?
           	if(isSubmitCompleted) {
           		// Show controllers by limit and submit state
    			showControllersByLimitAndSubmitState(isOverTheLimit(), true);
           	}
           	else {
           		// Show controllers by limit and submit state
    			showControllersByLimitAndSubmitState(isOverTheLimit(), false);
           	}
           	
           }
         }.execute(null, null, null);
	}
	
	public void onDestroy() {
		// mServiceConn is assigned at construction and never cleared, so this always unbinds the
		// connection requested in onCreate before the activity is destroyed.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
		super.onDestroy();
	}
	
	

}
