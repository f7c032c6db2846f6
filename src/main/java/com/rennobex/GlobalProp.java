/*
 * Reads and writes string settings in SharedPreferences, with one preference file per setting,
 * named from APP_CODE and the setting name. Reads fall back to a common file for that app code
 * when the per-setting file lacks the key. Writes go only to the per-setting file, and a value of
 * na is stored as an empty string.
 */
package com.rennobex;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalProp {

	public String getParam(Context context, String parmName) {
		String toReturn = "";
		try {
			// Mode 0 is private. The fallback is the common file's value, or else an empty string,
			// and any failure also yields an empty string.
			SharedPreferences settings_plus_key = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE + "_" + parmName, 0);
			SharedPreferences settings = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE, 0);
			toReturn =  settings_plus_key.getString(parmName,settings.getString(parmName, ""));
			
		} catch (Exception e) {
		}
		return toReturn;
	}

	public String getParam(Context context, String parmName,String returnWhenNoStringFound) {
		String toReturn;
		try {
			SharedPreferences settings_plus_key = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE + "_" + parmName, 0);
			SharedPreferences settings = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE, 0);
			// null here means the key is absent from the per-setting file, so the common file and
			// then the caller's default are consulted.
			toReturn =  settings_plus_key.getString(parmName,null);
			
			if(toReturn==null){
				toReturn=settings.getString(parmName, returnWhenNoStringFound);
			}
			
		} catch (Exception e) {
			toReturn=returnWhenNoStringFound;
		}
		return toReturn;
	}

	public void setParam(Context context, String parmName, String param) {
		try {
			param = param.equals("na") ? "" : param;
			
			  SharedPreferences settings = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE + "_" + parmName, 0);; SharedPreferences.Editor editor
			  = settings.edit(); editor.putString(parmName, param);
			  // commit writes synchronously before returning.
			  editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setParamList(Context context, String[] names, String[] params) {
		try {
			
			for(int i=0;i<names.length;i++){
				// Replaces na in the caller's array itself; an exception stops the loop with the
				// earlier names already committed.
				if(params[i].equals("na"))
					params[i]="";
				
				
				  SharedPreferences settings = context.getSharedPreferences("FLIGHT_APP_PREF_" + GlobalParameters.APP_CODE + "_" + names[i], 0);; SharedPreferences.Editor editor
				  = settings.edit(); editor.putString(names[i], params[i]);
				  editor.commit();
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
