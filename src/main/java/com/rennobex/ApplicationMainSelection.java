/*
 * Lets the user pick an airport from GlobalParameters.HM_AIRPORTS and then hands off to the load
 * screen. The list appears only when no airport key is stored yet or when the launching intent
 * carries backFromBoardFlag "1". Otherwise, or when exactly one airport exists, the choice is
 * applied without asking. Choosing an airport applies its config and locale through GeneralBizImp,
 * then starts ApplicationLoadScreen and finishes this activity. Analytics start and stop are
 * reported from onStart and onStop.
 */
package com.rennobex;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class ApplicationMainSelection extends ListActivity {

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
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try{
			setTheme(SampleList.THEME);

			try{
				setTitle(getString(R.string.settings_title));

				// Looks up the platform's action bar title view by resource name; 0 means the id
				// is not defined. The whole styling block is best-effort because any failure is
				// swallowed.
				int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
				if (actionBarTitle > 0) {
					TextView title = (TextView) findViewById(actionBarTitle);
					if (title != null) {                
						title.setTextColor(Color.parseColor(getString(R.string.title_color)));
						title.setGravity(Gravity.LEFT);
						title.setPadding(0, 0, 0, 0);       
					}
				}	
			}
			catch(Exception ex){

			}

			String airPortKey = (new GlobalProp()).getParam(getApplicationContext(), "P_HM_AIROPRT_KEY");	
			String backFromBoardFlag = "";
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A missing extra leaves the flag null, which the null check below treats like any
				// value other than "1".
				backFromBoardFlag = extras.getString("backFromBoardFlag");		
			}
			                                                                      
			if(airPortKey.equals("") || (backFromBoardFlag!=null && backFromBoardFlag.equals("1"))){				
				// Keys are copied in the map's iteration order, which sets the order of the list
				// rows.
				String[] values = new String[GlobalParameters.HM_AIRPORTS.size()]; 

				int i = 0;	
				for(Map.Entry<String, Airport> entry : GlobalParameters.HM_AIRPORTS.entrySet()) {					
					values[i++] = entry.getKey();			        
				}

				// With a single airport, the config and locale are set at once and the list is
				// never shown.
				if(values.length == 1){
					GeneralBizImp gb = new GeneralBizImp();			
					gb.setAirportConfig(getApplicationContext(), values[0]);			
					gb.setLocalByKey(getApplicationContext(), values[0]);
					goToAppLoadScreen();
					return;
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, values);
				setListAdapter(adapter);	
			}

			else{
				goToAppLoadScreen();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter holds the airport keys themselves, so the clicked row's item is the key to
		// apply.
		String itemAirportKey = (String) getListAdapter().getItem(position);

		GeneralBizImp gb = new GeneralBizImp();	   

		gb.setAirportConfig(getApplicationContext(), itemAirportKey);			
		gb.setLocalByKey(getApplicationContext(), itemAirportKey);

		goToAppLoadScreen();
	}

	private void goToAppLoadScreen(){
		Intent intent = new Intent(this, ApplicationLoadScreen.class);		
		startActivity(intent);		
		// finish() takes this selector off the back stack once loading starts.
		finish();		
	}

	@Override
	public void onBackPressed() {
		// Back exits when no airport has been chosen yet. Otherwise it reloads with the stored
		// airport.
		String airPortKey = (new GlobalProp()).getParam(getApplicationContext(), "P_HM_AIROPRT_KEY");
		if(airPortKey.equals(""))
			finish();
		else
			goToAppLoadScreen();
	}	

}
