/*
 * Shows a rotating image while a background task loads the remote configuration, then opens the
 * tabbed main screen or shows a connection-problem message. onCreate applies the locale for the
 * stored airport key, starts the animation and then calls getConfiguration. onPostExecute decides
 * success by whether the "P_PARMR_FLAG" parameter is non-empty. The activity finishes itself on
 * every pause and sets backPressFlag, so a task that completes after the user leaves does not open
 * the next screen.
 */
package com.rennobex;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * This activity objective is to get all the application info including the configuration from the web
 */
public class ApplicationLoadScreen extends SherlockActivity {

	Animation animation;

	Animation.AnimationListener listener;

	ImageView my_image;

	/**
	 * Set in onPause and read in onPostExecute, so FragmentTabs is not started once this screen
	 * has been paused.
	 */
	boolean backPressFlag = false;

	Context context;
	/**
	 * onCreate
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setTheme(SampleList.THEME);
			requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_NO_TITLE);

			setContentView(R.layout.application_load);				

			context = getApplicationContext();
			
			try {
				
				// If reading or applying the airport locale fails, the error is swallowed so the
				// animation and configuration load below still run.
				String key = (new GlobalProp()).getParam(getApplicationContext(), "P_HM_AIROPRT_KEY");				

				GeneralBizImp gb = new GeneralBizImp();			
				gb.setLocalByKey(context, key);

			}
			catch (Exception ex) {

			}
				
			ImageView animationTarget = (ImageView)findViewById(R.id.onLoadImg);
			animation = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point);
			animationTarget.startAnimation(animation);

			getConfiguration();
		}
		catch(Exception ex){			
		}
	}
	
	/**
	 * onDestroy
	 */
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * getConfiguration
	 */
	private void getConfiguration(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {	

				try{   		    	
					GeneralBizImp gb = new GeneralBizImp();	   
					// Runs off the UI thread. An exception here shows the connection message, but
					// doInBackground still returns normally, so onPostExecute runs and makes its
					// own check of the flag.
					gb.getConfiguration(context);					
				}
				catch(Exception ex){
					// Views are only touched on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							((TextView) findViewById(R.id.loading1)).setText(R.string.connection_problem);
						}
					});
					ex.printStackTrace();
				}
				return null;
			}			

			@Override
			protected void onPostExecute(Void result) {			    
				try{	
					if(!backPressFlag){
						// An empty flag value counts as a failed configuration load and leaves the
						// user on this screen with the error text.
						if(!((new GlobalProp()).getParam(getApplicationContext(), "P_PARMR_FLAG")).equals(""))
							startApplication();
						else
							((TextView) findViewById(R.id.loading1)).setText(R.string.connection_problem);
					}
				}	
				catch(Exception ex){
					((TextView) findViewById(R.id.loading1)).setText(R.string.connection_problem);
					ex.printStackTrace();
				}  


			}

		}.execute(null, null, null);
	}


	/**
	 * startApplication
	 */
	private void startApplication(){
		Intent intent = new Intent(this, FragmentTabs.class); 
		startActivity(intent);	
	}
	
	@Override
	public void onPause(){
		// finish() runs on every pause, and the flag is set in the same step so the pending task
		// cannot navigate afterwards.
		finish();
		backPressFlag = true;		
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

}
