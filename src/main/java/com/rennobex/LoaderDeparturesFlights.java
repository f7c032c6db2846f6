package com.rennobex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the departures list as a single fragment that fills the whole content area.
 */
public class LoaderDeparturesFlights extends SherlockFragmentActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null) {
			LoaderDeparturesFlightsListFragment list = new LoaderDeparturesFlightsListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}

/**
 * Helper for determining if the configuration has changed in an interesting
 * way so we need to rebuild the app list.
 */
public static class InterestingConfigChanges {
	final Configuration mLastConfiguration = new Configuration();
	int mLastDensity;

	/**
	 * Returns true on a change in density, locale, UI mode or screen layout. The first call is
	 * compared against an empty Configuration and a density of 0, so it always counts as a change.
	 * mLastConfiguration is updated on every call, but mLastDensity only when true is returned.
	 */
	boolean applyNewConfig(Resources res) {
		int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
		boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
		if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE
				|ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
			mLastDensity = res.getDisplayMetrics().densityDpi;
			return true;
		}
		return false;
	}
}

/**
 * This is the Fragment implementation that will be used to interact
 * with the user and display the data.
 */
public static class LoaderDeparturesFlightsListFragment extends SherlockListFragment
implements LoaderManager.LoaderCallbacks<List<Flight>> {

	// This is the Adapter being used to display the list's data.
	AppListAdapter mAdapter;


	// If non-null, this is the current filter the user has provided.
	String mCurFilter;

	@SuppressWarnings("deprecation")
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// One-shot message: it is shown once and then cleared to "", so it does not show again on
		// the next start. Any failure is ignored and the list still loads.
		try {
			GlobalProp gp = new GlobalProp();
			if (!gp.getParam(getActivity().getApplicationContext(), "P_INIT_FLIGHT_ALERT").equals("")) {
				Toast.makeText(getActivity().getApplicationContext(), gp.getParam(getActivity().getApplicationContext(), "P_INIT_FLIGHT_ALERT"),Toast.LENGTH_LONG).show();
				gp.setParam(getActivity().getApplicationContext(), "P_INIT_FLIGHT_ALERT", "");
			}
		} catch (Exception e) {}
		
		// Give some text to display if there is no data.
		setEmptyText(getString(R.string.no_flights_found));

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);
		

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new AppListAdapter(getActivity());
		setListAdapter(mAdapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
		
		// Refresh period in milliseconds. A missing value, the value -1 or one that cannot be
		// parsed turns periodic refresh off.
		int iInterval; 
		try {
			iInterval = Integer.parseInt(new GlobalProp().getParam(getActivity().getApplicationContext(), "P_FLIGHT_REFRESH_INTERVAL","-1"));
		} catch (Exception e) {
			(new MyEasyTracker()).sendEvent("ui_error", "error in adMobRunnable in getting P_FLIGHT_REFRESH_INTERVAL", "e=" + e.getMessage());
			iInterval = -1;
		}  			
		if (iInterval != -1) {
			// Removing the pending callback first keeps a repeated onActivityCreated from running
			// two refresh chains at once.
			if (refreshHandler != null) {
				refreshHandler.removeCallbacks(refreshRunnable);
			}else {
				refreshHandler = new Handler();
			}
			refreshHandler.postDelayed(refreshRunnable, iInterval);
		}
	}
	

    Handler refreshHandler;
    // Periodically reloads the list while the hosting tabs activity is active.
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
        	
          	try {
        		// Reposting only happens inside this branch. Once the host is gone or inactive,
        		// the chain stops and does not restart until onActivityCreated runs again. A host
        		// that is not a FragmentTabs throws, the outer catch logs it, and the chain ends
        		// the same way.
        		if (getActivity() != null && getSherlockActivity() != null && (((FragmentTabs)getSherlockActivity()).isActive)) {
        			refreshIt();

        			if (refreshHandler != null) {
        				try {
							// The interval is read again on every tick, so a changed value applies
							// from the next tick on; -1 or a missing value ends the chain.
							int iInterval = Integer.parseInt(new GlobalProp().getParam(getActivity().getApplicationContext(), "P_FLIGHT_REFRESH_INTERVAL","-1"));
							if (iInterval != -1)
								refreshHandler.postDelayed(this, iInterval);
           				} catch (Exception e) {
           					(new MyEasyTracker()).sendEvent("ui_error", "error in refreshRunnable", "e=" + e.getMessage());				
           				} 
        				
        			}
        		}
        	}catch (Exception e) {
       			(new MyEasyTracker()).sendEvent("ui_error", "error in refreshRunnable(1)", "e=" + e.getMessage());				
       		}     	  
        }
    };  


	
    
    /**
     * Replaces the adapter with an empty one and restarts loader 0. restartLoader drops the
     * current loader's data, whereas initLoader would just hand back the cached list.
     */
    final void refreshIt() {
    	
		try {
			if (getActivity() != null  ) {
				setEmptyText(" ");

				// We have a menu item to show in action bar.
				setHasOptionsMenu(true);

				mAdapter =  new AppListAdapter(getActivity());
				  setListAdapter(mAdapter);
				
		
				setListShown(false);			

				// Restart the loader to fetch fresh data.
				getLoaderManager().restartLoader(0, null, this);
			}
		} catch (Exception e ) {
			e.printStackTrace();
		} 


    }

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   // Place an action bar item for searching.
	  
        SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            searchView.setQueryHint(getString(R.string.search_instraction));
        } else {
            searchView.setQueryHint("(i) " + getString(R.string.search_instraction));
        }
        
        // Relies on ActionBarSherlock's internal id for the SearchView's text field, and on that
        // field being an AutoCompleteTextView.
        AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
        searchText.setGravity(Gravity.RIGHT);
        searchText.setPadding(0, 0, 0, 0);
        
        
        // The items have no ids; onOptionsItemSelected identifies Refresh by its title, so titles
        // must stay unique and in sync.
        menu.add("Search")
       
        .setIcon(R.drawable.abs__ic_search)
        .setActionView(searchView)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
            	
            	return false;
            }
            
           
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // Called when the action bar search text has changed.  Update
                // the adapter's filter with the text, whitespace removed.
                mCurFilter = !TextUtils.isEmpty(newText) && !newText.trim().equals("") ? newText.replaceAll("\\s", "") : null;
                
                // Filtering runs asynchronously. The field mAdapter is read on each change, so
                // after a refresh it filters the new adapter.
                mAdapter.getFilter().filter(mCurFilter);
                return true;
            }
        });
        
        //create the menu item
        MenuItem itemRefresh = menu.add("Refresh");
        //set the icon
        itemRefresh.setIcon(R.drawable.ic_action_refresh);
        //set the show as action flags
        itemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Matches by title text only. "Search" and any other item fall through to the superclass.
        if (item.getTitle()!=null && item.getTitle().equals("Refresh")){
    		setEmptyText(getString(R.string.no_flights_found));

    		// We have a menu item to show in action bar.
    		setHasOptionsMenu(true);
    		

    		// Create an empty adapter we will use to display the loaded data.
    		mAdapter = new AppListAdapter(getActivity());
    		setListAdapter(mAdapter);
    		
    		// Start out with a progress indicator.
    		setListShown(false);
		
            getLoaderManager().restartLoader(0, null, this);
        }
        return super.onOptionsItemSelected(item);
    }

	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		
		GlobalProp gp = new GlobalProp();
		
		   Flight flight = (Flight)getListView().getItemAtPosition(position);
		   // LAST_UPDATE entries are header rows and do nothing when clicked.
		   if (flight.getCode().equals("LAST_UPDATE")) {
			   
		   } else {
			   Intent intent = new Intent(getActivity(), FlightsDetails.class);
               Bundle details = new Bundle();
               String flightDetails = flight.getDetails();
               details.putString("flightDetails", flightDetails);
               details.putString("flightInnerIdExtend", flight.getInnerIdExtend());
               // The last click is stored in GlobalProp before the details screen starts. "D"
               // marks a departure, the same code the loader passes to the scraper.
               gp.setParam(getActivity().getApplicationContext(), "LAST_DESTINATION_CLICK", flight.getDestination());			   
               gp.setParam(getActivity().getApplicationContext(), "LAST_FLIGHT_TYPE_CLICK", "D");			   
               gp.setParam(getActivity().getApplicationContext(), "LAST_FLIGHT_TYPE_COMPANY", flight.getCompany());

               intent.putExtras(details);
               startActivity(intent);		   
		   }
	}

	/**
	 * Only loader id 0 is ever used, so id and args are ignored.
	 */
	@Override
	public Loader<List<Flight>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.  There
		// is only one Loader, so the ID is not used.
		return new AppListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Flight>> loader, List<Flight> data) {
		// Set the new data in the adapter, filtered by the search text if there is one.
		mAdapter.setData(data);
		if (mCurFilter != null)
			mAdapter.getFilter().filter(mCurFilter);

		    // The list should now be shown.
		    if (isResumed()) {
		        setListShown(true);
		    } else {
		        setListShownNoAnimation(true);
		    }

	}

	@Override
	public void onLoaderReset(Loader<List<Flight>> loader) {
		// Clear the data in the adapter.
		mAdapter.setData(null);
	}

	
	
}

public static class AppListAdapter extends ArrayAdapter<Flight> {
	private final LayoutInflater mInflater;
	private Context context;
	private String submitList= "" ;
	
	public AppListAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_2);
		this.context = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Read once per adapter, so a change to the shared list shows only after a new adapter is
		// created, for example on refresh. The check in getView is a substring match on this
		// string.
		submitList = new GlobalProp().getParam(context, "SHARE_FLIGHTS_ID_LIST"); 		

	}
     
	public void setData(List<Flight> data) {
		clear();
		if (data != null) {
			for (Flight appEntry : data) {
				add(appEntry);
			}
		}
	}
	
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null)
		{
		    view = mInflater.inflate(R.layout.flight_row_view_departure, null);
		} else {
		    view = convertView;

		}
		Flight item = getItem(position);
		
		// A LAST_UPDATE row with an empty planned date is drawn as a normal flight row. The header
		// always gets a freshly inflated view, so its styling never starts from a recycled flight
		// row.
		if (item.getCode().equals("LAST_UPDATE") && !item.getPlannedDate().equals("")) {
			 GlobalProp gp = new GlobalProp();			

			view =  mInflater.inflate(R.layout.flight_row_view_departure, null);
			if (gp.getParam(context.getApplicationContext(), "P_SHOW_LAST_UPDATE_TIME").equals("1")) {

				((TextView) view.findViewById(R.id.flightHeaderA)).setText(context.getString(R.string.departures_last_update_header)+": " + item.getPlannedDate());			
				((TextView) view.findViewById(R.id.flightHeaderA)).setTextColor(Color.parseColor(context.getString(R.string.basic_color)));
				
				String localTimeTitleModified = context.getString(R.string.update_header_local_time);
				  // The R.string.local text inside the title is replaced by the P_TIME_ZONE value.
				  localTimeTitleModified = localTimeTitleModified.replace(context.getString(R.string.local), gp.getParam(context.getApplicationContext(), "P_TIME_ZONE"));
				((TextView) view.findViewById(R.id.flightFooterA)).setText(localTimeTitleModified);			
				view.setBackgroundColor(Color.parseColor("#6B5D50"));	
			} else {			
				
				
				((TextView) view.findViewById(R.id.flightHeaderA)).setText(context.getString(R.string.tab_title_departures));			
				((TextView) view.findViewById(R.id.flightHeaderA)).setTextColor(Color.parseColor(context.getString(R.string.basic_color)));
				view.setBackgroundColor(Color.parseColor("#6B5D50"));			}

		} else {
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
			// The ltrTrue resource decides which arrow drawable is used.
			if (context.getString(R.string.ltrTrue).equals("true")) {
				imageView.setImageResource(R.drawable.rtl_ic_go);
			} else {
				imageView.setImageResource(R.drawable.ltr_ic_go);
			}
			
			((TextView) view.findViewById(R.id.flightHeaderA)).setText(item.getFlightHeaderDisplay());		
			((TextView) view.findViewById(R.id.flightHeaderA)).setTextColor(Color.parseColor(context.getString(R.string.title_color)));
			
			((TextView) view.findViewById(R.id.flightFooterA)).setText(Html.fromHtml(item.getFlightFooterDisplay()));
			
			// contains() is a substring test, so an id that appears inside a longer listed id also
			// gets highlighted.
			if ( !submitList.equals("") && submitList.contains(item.getInnerIdExtend())) {
				view.setBackgroundColor(Color.parseColor(context.getString(R.string.flight_submit_rows_color)));
			} else {

				// The background is set on every call because recycled views keep the previous
				// row's color.
				if (position % 2 == 0) {
					view.setBackgroundColor(Color.parseColor(context.getString(R.string.flight_even_rows_color)));
				} else {
					view.setBackgroundColor(Color.parseColor(context.getString(R.string.flight_odd_rows_color)));
				}
			}
			
		}
		

			
		return view;
	}

}


/**
 * Loads departures through the scraper. It caches the last list and reloads on content, package or
 * configuration changes.
 */
public static class AppListLoader extends AsyncTaskLoader<List<Flight>> {

	List<Flight> mApps;
	   
	PackageIntentReceiver mPackageObserver;
	final InterestingConfigChanges mLastConfig = new InterestingConfigChanges(); 
	final PackageManager mPm;

	public AppListLoader(Context context) {
		super(context);

		// Retrieve the package manager for later use; note we don't
		// use 'context' directly but instead the save global application
		// context returned by getContext().
		mPm = getContext().getPackageManager();
	}

	 
	 
	/**
	 * This is where the bulk of our work is done.  This function is
	 * called in a background thread and should generate a new set of
	 * data to be published by the loader.
	 */
	@Override public List<Flight> loadInBackground() {
		List<Flight>	flightsList =null;
		
		  
		try {
		GeneralBizImp biz = new GeneralBizImp();
		// "D" selects the departures scraper.
		FlightsScrapingImp scraper = biz.getScrapingImp(getContext(), "D");

		
		flightsList = scraper.getFlights();
		} catch (Exception e) { 
		}
		
		// Any exception or a null result, a failed scrape, is reported and becomes an empty list,
		// so this method never returns null. The user then sees the empty text.
		if (flightsList == null) {
			(new MyEasyTracker()).sendEvent("ui_error", "error in loadInBackground, no flights list", "");
			flightsList = new ArrayList<Flight>();
		}

		return flightsList;
	}

	/**
	 * Called when there is new data to deliver to the client.  The
	 * super class will take care of delivering it; the implementation
	 * here just adds a little more logic.
	 */
	@Override public void deliverResult(List<Flight> apps) {
		
		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			if (apps != null) {
				onReleaseResources(apps);
			}
		}
		
		List<Flight> oldApps = apps;

		// Cached so that onStartLoading can deliver it again without another load.
		mApps = apps;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(apps);
		}

		if (oldApps != null) {
			onReleaseResources(oldApps);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override protected void onStartLoading() {
		if (mApps != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mApps);
		}



		// One receiver per loader. It is unregistered in onReset.
		if (mPackageObserver == null) {
			mPackageObserver = new PackageIntentReceiver(this);
		}

		// Called on every start so the snapshot stays current. The first start always reports a
		// change and forces a load.
		boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

		// takeContentChanged also clears the flag that onContentChanged set while the loader was
		// stopped.
		if (takeContentChanged() || mApps == null || configChange) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}

	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override public void onCanceled(List<Flight> apps) {
		super.onCanceled(apps);

		// At this point we can release the resources associated with 'apps'
		// if needed.
		onReleaseResources(apps);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'apps'
		// if needed.
		if (mApps != null) {
			onReleaseResources(mApps);
			mApps = null;
		}

		// Stop monitoring for changes.
		if (mPackageObserver != null) {
			// A single unregister removes both filters registered for this receiver.
			getContext().unregisterReceiver(mPackageObserver);
			mPackageObserver = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated
	 * with an actively loaded data set.
	 */
	protected void onReleaseResources(List<Flight> apps) {
		// For a simple List<> there is nothing to do.  For something
		// like a Cursor, we would close it here.
	}
	
}

	/**
	 * Helper class to look for interesting changes to the installed apps
	 * so that the loader can be updated.
	 */
	public static class PackageIntentReceiver extends BroadcastReceiver {
		/**
		 * Any matching broadcast calls onContentChanged. This reloads at once if the loader is
		 * started, and otherwise sets the flag that onStartLoading checks.
		 */
		final AppListLoader mLoader;

		public PackageIntentReceiver(AppListLoader loader) {
			mLoader = loader;
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);    
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			// Package add, remove and change broadcasts carry a package: URI, so without this
			// scheme the filter would match none of them.
			filter.addDataScheme("package");
			mLoader.getContext().registerReceiver(this, filter);
			// Register for events related to sdcard installation.
			IntentFilter sdFilter = new IntentFilter(); 
			sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
			sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
			mLoader.getContext().registerReceiver(this, sdFilter);
		}

		@Override public void onReceive(Context context, Intent intent) {
			// Tell the loader about the change.
			mLoader.onContentChanged();
		}
  
	}
}
