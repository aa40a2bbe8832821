/*
 * Drives a home-screen widget with three tabs of rotating items, building one RemoteViews layout
 * from WidgetDatabase cursors and pushing it to every instance of this provider. Broadcasts arrive
 * in onReceive, which picks a tab or status screen, arms or cancels AlarmManager alarms and calls
 * updateWidget. updateWidget hands off to a per-tab builder that reads the saved item index from
 * Prefs, steps it with getNavigatePosition, fills text, rating, paging dots and thumbnail through
 * setContent and setImageThumbnail, wires the click PendingIntents and saves the new index back. A
 * repeating alarm re-sends ACTION_NEXT_ITEM every three seconds so the shown tab auto-advances,
 * and a second alarm starts CrossWidgetService to refresh data. The selected tab and per-tab
 * positions live in Prefs, while the notice-badge flag and the banner counter are static fields
 * shared by every call in the process.
 */
package com.almero.app.skyapplike.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.app.skyapplike.AppCross;
import com.almero.app.skyapplike.Constant;
import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.R;
import com.almero.app.skyapplike.SkyAppCrossActivity;
import com.almero.app.skyapplike.push.PushType;
import com.almero.app.skyapplike.pushagent.util.NetUtil;
import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;

/**
 * AppWidgetProvider's own onReceive routes the standard widget broadcasts to onEnabled,
 * onDisabled, onDeleted and onUpdate; the custom ACTION_ strings below are handled after that in
 * this class's onReceive.
 */
public class CrossWidget extends AppWidgetProvider {
	private static final String tag = CrossWidget.class.getSimpleName();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	public static final int WIDGET_REFRESH_SUCCEED_INTERVAL = 24 * 60 * 60 * 1000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; it is the repeat interval of the refresh
	 * alarm and the offline retry delay in onReceive.
	 */
	public static final int WIDGET_REFRESH_FAILED_INTERVAL = 30 * 60 * 1000;
	
	// Define Actions
	public static final String ACTION_NEXT_BEST_FRIENDS = "com.almero.app.skyapplike.widget.ACTION_NEXT_BEST_FRIENDS";
	public static final String ACTION_NEXT_HOT_TEN = "com.almero.app.skyapplike.widget.ACTION_NEXT_HOT_TEN";
	public static final String ACTION_NEXT_TODAY_FREE = "com.almero.app.skyapplike.widget.ACTION_NEXT_TODAY_FREE";
	/**
	 * Sent by the rotate alarm and by the prev/next buttons; it carries no tab, so onReceive acts
	 * on whichever tab Prefs last recorded as selected.
	 */
	public static final String ACTION_NEXT_ITEM = "com.almero.app.skyapplike.widget.ACTION_NEXT_ITEM";
	/**
	 * Starts a data load: onUpdate sends it, and the disconnected screen sends it when tapped.
	 */
	public static final String ACTION_WIDGET_PROGRESS = "com.almero.app.skyapplike.widget.ACTION_WIDGET_PROGRESS";
	public static final String ACTION_WIDGET_DISCONNECTED = "com.almero.app.skyapplike.widget.ACTION_WIDGET_DISCONNECTED";
	
	// Define Extras
    public static final String EXTRA_IS_NEXT = "com.almero.app.skyapplike.EXTRA_IS_NEXT";
    
    // Define Widget Type
    public static final int TYPE_TODAY_FREE = 100;
    /**
     * updateWidget renders only TYPE_TODAY_FREE through TYPE_DISCONNECTED and returns without
     * touching the widget for any other code; TYPE_NOTICE only selects the default thumbnail in
     * setImageThumbnail.
     */
    public static final int TYPE_HOT_TEN = 101;
    public static final int TYPE_BEST_FRIENDS = 102;
    public static final int TYPE_LOADING_PROGRESS = 103;
    public static final int TYPE_DISCONNECTED = 104;
    public static final int TYPE_NOTICE = 105;
    public static final int TYPE_BANNER = 106; 
    
    // Define Interval for rotating categories
    public static final int WIDGET_APP_ROTATE_TIME = 3000; // 3sec
    
    /**
     * Static, so it lasts only as long as the process and spans all tabs: setThirdTab sets it from
     * whether notices exist, and setContent reads it to show or hide the push_new badge whatever
     * tab is being drawn.
     */
    public static boolean hasNewPushInfo = false;
    /**
     * Static counter advanced by setBannerImage on each tab render; taken modulo the banner row
     * count it picks which banner to show.
     */
    public static int bannerPosition = 0;


    /**
     * Runs when the first instance of this widget is placed, so the screen watcher is registered
     * once for all instances, not per instance.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    	Log.i("onEnabled");
    	
    	// register only on the first widget
		registerScreenWatcher(context);
		
		// save that widget is installed
		Prefs.setWidgetInstalled(context, true);
		
		// make the widget enabled
        PackageManager pm = context.getPackageManager();
        ComponentName cm = new ComponentName(context, CrossWidget.class);
        // DONT_KILL_APP changes the component state without killing the app's process, which is
        // the process running this callback.
        pm.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs when the last instance is removed; it undoes what onEnabled and onReceive set up, so no
     * alarm or service keeps firing for a widget that is no longer shown.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    	Log.i("onDisabled");
    	
		// unregister
		unregisterScreenWatcher(context);
		
		// save that widget is uninstalled
		Prefs.setWidgetInstalled(context, false);
		
		// remove the tab selection
		Prefs.removeSelectedTab(context);
		
        // stop rotating alarm
        stopRotateAlarm(context);
        
        // stop refresh alarm
        stopRefreshAlarm(context);
        
        // stop refresh service
        Intent intentRefresh = new Intent(CrossWidgetService.ACTION_START_REFRESH);
        // Uses the same action the refresh alarm starts the service with.
        context.stopService(intentRefresh);
        
		// make the widget disabled
        PackageManager pm = context.getPackageManager();
        ComponentName cm = new ComponentName(context, CrossWidget.class);
        pm.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    	Log.i("onDeleted");
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    // The base class dispatches the standard widget broadcasts first; the custom actions are
	    // not among them and fall through to the chain below.
	    super.onReceive(context, intent);
	    
	    String action = intent.getAction();
	    // Defaults to true, so broadcasts without the extra, such as the rotate alarm and tab
	    // taps, move forward; only the prev button sends false.
	    boolean isNext = intent.getBooleanExtra(EXTRA_IS_NEXT, true);
	    Log.i("onReceive=" + action + " NEXT=" + isNext);
	    
	    if(ACTION_NEXT_ITEM.equals(action)){
	    	// The selected tab is the one setTabSelected last saved, so rotation and prev/next
	    	// follow whichever tab was rendered most recently.
	    	int selectedTab = Prefs.getSelectedTab(context);
	    	updateWidget(context, selectedTab, isNext);
	    }
	    else if(ACTION_NEXT_TODAY_FREE.equals(action)) {
	    	// A tab tap restarts rotation so the next auto-advance comes a full 3000 ms after the
	    	// tap; the identical PendingIntent replaces the old alarm. Since isNext is true here,
	    	// the tap also moves that tab on by one item.
	    	startRotateAlarm(context, System.currentTimeMillis() + WIDGET_APP_ROTATE_TIME);
	    	updateWidget(context, TYPE_TODAY_FREE, isNext);
	    }
	    else if(ACTION_NEXT_HOT_TEN.equals(action)) {
	    	startRotateAlarm(context, System.currentTimeMillis() + WIDGET_APP_ROTATE_TIME);
	    	updateWidget(context, TYPE_HOT_TEN, isNext);
	    }
	    else if(ACTION_NEXT_BEST_FRIENDS.equals(action)) {
	    	startRotateAlarm(context, System.currentTimeMillis() + WIDGET_APP_ROTATE_TIME);
	    	updateWidget(context, TYPE_BEST_FRIENDS, isNext);
	    }
	    else if(ACTION_WIDGET_PROGRESS.equals(action)) {
	    	// Online: rotation stops so ACTION_NEXT_ITEM cannot replace the progress screen, and
	    	// the refresh service is started at once through its alarm. Offline: the widget either
	    	// keeps cycling stored rows or shows progress and then the disconnected screen.
	    	if(NetUtil.isNetworkConnected(context)) {
	    		// stop rotating
	    		stopRotateAlarm(context);
	    		// start a refresh immediately
	    		startRefreshAlarm(context, System.currentTimeMillis());
	    		// start a progress and refreshing
	    		updateWidget(context, TYPE_LOADING_PROGRESS, isNext);
	    	}
	    	else {
	    		// no network connection
	    		if(hasData(context)) {
		    		// Offline with stored rows: rotation resumes at once so old data keeps
		    		// cycling.
		    		startRotateAlarm(context, System.currentTimeMillis());
	    		}
	    		else {
	    			stopRotateAlarm(context);
	    			// show progress, then the disconnected view shortly after
	    			updateWidget(context, TYPE_LOADING_PROGRESS, isNext);
	    			showDisconnected(context);
	    		}
	    		// Both offline cases retry the refresh 1,800,000 ms from now, repeating at that
	    		// interval.
	    		startRefreshAlarm(context, System.currentTimeMillis() + WIDGET_REFRESH_FAILED_INTERVAL);
	    	}
	    }
	    else if(ACTION_WIDGET_DISCONNECTED.equals(action)) {
	    	// Rotation must stop, or within 3 seconds ACTION_NEXT_ITEM would redraw the selected
	    	// tab over the disconnected screen.
	    	stopRotateAlarm(context);
	    	updateWidget(context, TYPE_DISCONNECTED, isNext);
	    }
	}
	
    /**
     * Does not call super. It reloads through the progress broadcast when the refresh time has
     * passed or the database has no rows; otherwise it only resumes rotation over the stored data.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Log.i("onUpdate");

    	if(isRefreshNeeded(context) || !hasData(context)) {
        	// Goes out as a broadcast so the progress branch of onReceive makes the network
        	// decision in one place.
        	Intent intent = new Intent(ACTION_WIDGET_PROGRESS);
        	context.sendBroadcast(intent);
    	}
    	else {
    		startRotateAlarm(context, System.currentTimeMillis());
    	}
    }
    
    /**
     * 
     * @param context
     * @param type
     * 			TYPE_TODAY_FREE = 100, TYPE_HOT_TEN=101, TYPE_BEST_FRIENDS=102, TYPE_LOADING_PROGRESS=103, TYPE_DISCONNECTED=104
     * @param goNext
     * 			true for navigating forward; false for navigating backward to the previous one
     */
    public void updateWidget(Context context, int type, boolean goNext) {
    	
    	RemoteViews view = null;
    	// Only the three tab views get a banner; the progress and disconnected screens skip
    	// setBannerImage.
    	switch(type) {
    	case TYPE_TODAY_FREE:
    		view = setFirstTab(context, goNext);
    		setBannerImage(context, view);
    		break;
    	case TYPE_HOT_TEN:
			view = setSecondTab(context, goNext);
			setBannerImage(context, view);
			break;
    	case TYPE_BEST_FRIENDS:
			view = setThirdTab(context, goNext);
			setBannerImage(context, view);
			break;
    	case TYPE_LOADING_PROGRESS:
    		view = setStatusProgress(context);
    		break;
    	case TYPE_DISCONNECTED:
    		view = setStatusDisconnected(context);
    		break;
    	default:
    		// An unknown type returns before updateAppWidget, so the widget keeps its current
    		// view.
    		return;
    	}
    	
    	if(null != view) {
	    	// open the main page of the app from the tab body
	    	view.setOnClickPendingIntent(R.id.tab_body, getSkyAppCrossActivity(context));
	    	
	        ComponentName thisWidget = new ComponentName(context, CrossWidget.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        // Sends the complete RemoteViews to every instance of this provider, so each builder
	        // must set every click target it needs on each call.
	        manager.updateAppWidget(thisWidget, view);
    	}
    }
	
	/**
	 * Shows one free-today row at a time and wires the tab, prev/next and item clicks; the cursor
	 * is closed before return.
	 */
	private RemoteViews setFirstTab(Context context, boolean goNext) {
		Cursor cursor = WidgetDatabase.get(context).lookupTodayFree();
	    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cross_widget_main);
	    
	    // Steps from the index saved by the previous call; seq is saved at the end so the next
	    // call carries on from here.
	    int seq = getNavigatePosition(cursor, Prefs.getCurrentFirstTab(context), goNext);
	    if(cursor.moveToPosition(seq)) {
		    String title = cursor.getString(4); // title
		    String strike = cursor.getString(5); // strike
		    String category = cursor.getString(6); // category
		    String area = cursor.getString(7) + " "; // area
    		// Keeps characters 5 to 9 of column 8 and turns dashes into dots; that column must
    		// hold at least 10 characters, since a shorter or null value makes substring throw.
    		String dt = context.getString(R.string.today_expire_dt, 
		    		cursor.getString(8).substring(5, 10).replace('-', '.')); 
		    String rate = cursor.getString(9);
		    // Column 0 is read as the row's 0-based position and column 2 as the row count; adding
		    // one gives the 1-based index the paging dots use, so row 0 of 5 lights the first of
		    // five dots.
		    int current = cursor.getInt(0) + 1;
		    int total = cursor.getInt(2);
	    	setContent(view, title, strike, category, area, dt, null, rate, false, current, total);
	    	
		    String url = cursor.getString(11);
		    setImageThumbnail(context, view, url, TYPE_TODAY_FREE);
	    }
	    else {
	    	// when there are no more data, then display "No data to display"
	    	setContent(view, null, null, null, null, null, 
	    			context.getString(R.string.no_data_to_display), null, false, 0, 0);
	    	// TYPE_TODAY_FREE has no default image, so with no row both the thumbnail and the
	    	// progress bar are hidden.
	    	setImageThumbnail(context, view, null, TYPE_TODAY_FREE);
	    }
	    
	    cursor.close();
	    
	    // update tab
	    setTabSelected(context, view, TYPE_TODAY_FREE);
	    view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
	    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
	    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
	    // Prev and next both send ACTION_NEXT_ITEM, which acts on the selected tab just saved by
	    // setTabSelected.
	    view.setOnClickPendingIntent(R.id.prev, getPendingNavigate(context, ACTION_NEXT_ITEM, false));
	    view.setOnClickPendingIntent(R.id.next, getPendingNavigate(context, ACTION_NEXT_ITEM, true));
	    view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_TODAY_FREE));
	    view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_TODAY_FREE));
	    
	    // Saved even when the cursor was empty, where seq is 0 going forward or -1 going back;
	    // getNavigatePosition brings either value back into range next time.
	    Prefs.setCurrentFirstTab(context, seq);
	    
	    return view;
	}
	
	/**
	 * setting a generic progress UI
	 * @param context
	 * @return
	 */
	private RemoteViews setStatusProgress(Context context) {
	    // Only line4 has text, so the other lines, rating and dots are hidden and line_dot is
	    // GONE; no tab or prev/next targets are set, so while loading only tab_body, wired in
	    // updateWidget, responds to taps.
	    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cross_widget_main);
    	setContent(view, null, null, null, null, null, context.getString(R.string.widget_loading), null, false, 0, 0);
    	// With no url and TYPE_LOADING_PROGRESS, the progress bar takes the thumbnail's place.
    	setImageThumbnail(context, view, null, TYPE_LOADING_PROGRESS);
    	
	    return view;
	}
	
	/**
	 * setting UI for network disconnection
	 * @param context
	 * @return
	 */
	private RemoteViews setStatusDisconnected(Context context) {
	    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cross_widget_main);
    	// The message goes in line2 and the retry text in line4; with both set, line_dot is
    	// visible between them.
    	setContent(view, null, null, context.getString(R.string.widget_disconnected), null, 
    			context.getString(R.string.widget_retry), null, null, false, 0, 0);
    	setImageThumbnail(context, view, null, TYPE_DISCONNECTED);
    	
    	// Tapping the body or image sends the progress action, so onReceive checks the network
    	// again and retries the load.
    	view.setOnClickPendingIntent(R.id.item_body, getPendingBroadcast(context, ACTION_WIDGET_PROGRESS));
	    view.setOnClickPendingIntent(R.id.image_thumb, getPendingBroadcast(context, ACTION_WIDGET_PROGRESS));
    	
	    return view;
	}
	
	/**
	 * Each text argument maps to one view; a null or empty string hides that view with GONE, so
	 * callers pass null for lines they don't use. current and total drive the paging dots, and the
	 * push_new badge follows the static hasNewPushInfo.
	 */
	private void setContent(RemoteViews view, String line1_1, String line1_3, String line2, String line3_1, String line3_2, String line4, String strRate, boolean newPushInfo, int current, int total) {
		
		if(TextUtils.isEmpty(line1_1)) {
			view.setViewVisibility(R.id.line1_1, View.GONE);
		}
		else {
			view.setViewVisibility(R.id.line1_1, View.VISIBLE);
			view.setTextViewText(R.id.line1_1, line1_1);
		}
				
		// line1_2 is shown only when both line1_1 and line1_3 have text.
		if(!TextUtils.isEmpty(line1_1) && !TextUtils.isEmpty(line1_3)) {
			view.setViewVisibility(R.id.line1_2, View.VISIBLE);
		}
		else {
			view.setViewVisibility(R.id.line1_2, View.GONE);
		}
				
		if(TextUtils.isEmpty(line1_3)) {
			view.setViewVisibility(R.id.line1_3, View.GONE);
		}
		else {
			view.setViewVisibility(R.id.line1_3, View.VISIBLE);
			view.setTextViewText(R.id.line1_3, line1_3);
		}
		
		if(TextUtils.isEmpty(line2)) {
			view.setViewVisibility(R.id.line2, View.GONE);
		}
		else {
			view.setViewVisibility(R.id.line2, View.VISIBLE);
			view.setTextViewText(R.id.line2, line2);
			// RemoteViews.setInt calls the named TextView method by reflection, giving
			// anti-aliased, kerned, fake-bold text.
			view.setInt(R.id.line2, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		}
		
		// set line3_1, line3_2
		if(TextUtils.isEmpty(line3_1)) {
			view.setViewVisibility(R.id.line3_1, View.GONE);
		}
		else {
			view.setViewVisibility(R.id.line3_1, View.VISIBLE);
			view.setTextViewText(R.id.line3_1, line3_1);
		}
		
		if(TextUtils.isEmpty(line3_2)) {
			view.setViewVisibility(R.id.line3_2, View.GONE);
		}
		else {
			view.setViewVisibility(R.id.line3_2, View.VISIBLE);
			view.setTextViewText(R.id.line3_2, line3_2);
		}
		
		// line_dot is visible when line4 is empty, or when line4 and line2 both have text; it is
		// hidden only when line4 has text and line2 has none.
		if(TextUtils.isEmpty(line4)) {
			view.setViewVisibility(R.id.line4, View.GONE);
			view.setViewVisibility(R.id.line_dot, View.VISIBLE);
		}
		else {
			view.setViewVisibility(R.id.line4, View.VISIBLE);
			view.setTextViewText(R.id.line4, line4);
			if(TextUtils.isEmpty(line2)) {
				view.setViewVisibility(R.id.line_dot, View.GONE);
			}
			else {
				view.setViewVisibility(R.id.line_dot, View.VISIBLE);
			}
		}
		
		if(TextUtils.isEmpty(strRate)) {
			view.setViewVisibility(R.id.rate, View.GONE);
		}
		else {
			try {
				// Maps the score to eleven bands half a point wide, centred on whole and half
				// values: 3.9 lies in [3.75, 4.25) and shows rating_8, 4.8 shows rating_10, 0.1
				// shows rating_0. A non-numeric string throws and the catch hides the rating.
				float rate = Float.parseFloat(strRate);
				view.setViewVisibility(R.id.rate, View.VISIBLE);
				
				if(rate >= 4.75) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_10);
				}
				else if(rate < 4.75 && rate >= 4.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_9);
				}
				else if(rate < 4.25 && rate >= 3.75) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_8);
				}
				else if(rate < 3.75 && rate >= 3.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_7);
				}
				else if(rate < 3.25 && rate >= 2.75) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_6);
				}
				else if(rate < 2.75 && rate >= 2.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_5);
				}
				else if(rate < 2.25 && rate >= 1.75) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_4);
				}
				else if(rate < 1.75 && rate >= 1.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_3);
				}
				else if(rate < 1.25 && rate >= 0.75) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_2);
				}
				else if(rate < 0.75 && rate >= 0.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_1);
				}
				else if(rate < 0.25) {
					view.setImageViewResource(R.id.rate, R.drawable.rating_0);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				view.setViewVisibility(R.id.rate, View.GONE);
			}
		}
		
		// Reads the static flag, so a badge set by the third tab stays on whatever tab is drawn
		// until setThirdTab finds no notices.
		if(hasNewPushInfo) {
			view.setViewVisibility(R.id.push_new, View.VISIBLE);
		}
		else {
			view.setViewVisibility(R.id.push_new, View.GONE);
		}
		// paging
		view.removeAllViews(R.id.paging_area);
		
		// Old dots are cleared first so none from an earlier update stay beside the new ones.
		// Status and empty screens pass 0, 0, leaving the area empty; otherwise there is one dot
		// per row, so current 2 of total 4 gives off, on, off, off.
		if(0 < current && 0 < total) {
			for(int i = 1; i <= total;i++) {
		        RemoteViews rv = new RemoteViews("com.almero.app.skyapplike", R.layout.cross_widget_paging);
		        if(total > 10) {
			        if(i == current) {
			        	rv.setImageViewResource(R.id.iv_paging, R.drawable.dot_on);
			        }
			        else {
			        	rv.setImageViewResource(R.id.iv_paging, R.drawable.dot_off);
			        }
		        }
		        else {
			        if(i == current) {
			        	rv.setImageViewResource(R.id.iv_paging, R.drawable.dot_on);
			        }
			        else {
			        	rv.setImageViewResource(R.id.iv_paging, R.drawable.dot_off);
			        }
		        }
		        view.addView(R.id.paging_area, rv);
		    }
		}
	}
	
	/**
	 * Same flow as setFirstTab over the hot-ten cursor, but a tap on the item opens the store page
	 * for the row's package.
	 */
	private RemoteViews setSecondTab(Context context, boolean goNext) {
		Cursor cursor = WidgetDatabase.get(context).lookupHotTen();
	    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cross_widget_main);
	    String pkgNm = null;
	    
	    int seq = getNavigatePosition(cursor, Prefs.getCurrentSecondTab(context), goNext);
	    if(cursor.moveToPosition(seq)) {
		    String title = cursor.getString(4); // title
		    String strike = cursor.getString(5); // strike
		    String category = cursor.getString(6); // category
		    String rate = cursor.getString(9);
		    // In this cursor column 8 holds a package name, where the free-today cursor holds the
		    // date string.
		    pkgNm = cursor.getString(8); // package name
		    int current = cursor.getInt(0) + 1;
		    int total = cursor.getInt(2);
	    	setContent(view, title, strike, category, null, null, null, rate, false, current, total);
		    String url = cursor.getString(11);
		    setImageThumbnail(context, view, url, TYPE_HOT_TEN);
	    }
	    else {
	    	setContent(view, null, null, null, null, null, 
	    			context.getString(R.string.no_data_to_display), null, false, 0, 0);
	    	setImageThumbnail(context, view, null, TYPE_HOT_TEN);
	    }
	    cursor.close();
	    
	    // update tab
	    setTabSelected(context, view, TYPE_HOT_TEN);
	    view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
	    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
	    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
	    view.setOnClickPendingIntent(R.id.prev, getPendingNavigate(context, ACTION_NEXT_ITEM, false));
	    view.setOnClickPendingIntent(R.id.next, getPendingNavigate(context, ACTION_NEXT_ITEM, true));
	    
	    // With no package name, item_body and image_thumb get no click target in this view.
	    if(null != pkgNm && 0 < pkgNm.length()) {
	    	// Opens the market details URI for that package; request code 1009 keeps it apart from
	    	// the other activity intents.
	    	view.setOnClickPendingIntent(R.id.item_body, getIntentToMarket(context, pkgNm));
	    	view.setOnClickPendingIntent(R.id.image_thumb, getIntentToMarket(context, pkgNm));
	    }
	    
	    Prefs.setCurrentSecondTab(context, seq);
	    
	    return view;
	}
	
	private RemoteViews setThirdTab(Context context, boolean goNext) {
	    // setTabSelected runs before the login check, so rotation keeps returning to this tab
	    // while logged out.
	    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cross_widget_main);
	    
	    setTabSelected(context, view, TYPE_BEST_FRIENDS);
	    
	    // not logged in yet
	    String userNo = Prefs.getUserNo(context);
	    // Logged out: a login prompt with only tab and login targets; prev and next are not wired
	    // here.
	    if(null == userNo || 0 == userNo.length()) {
		    setContent(view, null, null, null, null, null, 
		    		context.getString(R.string.widget_login_first), null, false, 0, 0);
	    	setImageThumbnail(context, view, null, TYPE_BEST_FRIENDS);
	    	view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
		    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
		    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
	    	view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_LOGIN));
		    view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_LOGIN));
	    	return view;
	    }
	    
		// Notices are checked first; friends are shown only when there are none.
		Cursor cursor = WidgetDatabase.get(context).lookupNotice();
		// setThirdTabNotice and setThirdTabFriends close the cursor they receive, so each path
		// here ends with its cursor closed.
		if(0 < cursor.getCount()) {
			// Set before setContent runs so the badge shows on this render.
			hasNewPushInfo = true;
			view = setThirdTabNotice(context, view, cursor, goNext);
		}
		else {
			hasNewPushInfo = false;
			cursor.close();
			cursor = WidgetDatabase.get(context).lookupFriends();
			// With no friends, both the body and the image lead to the friend-request page.
			if(cursor.getCount() == 0) {
				cursor.close();
			    setContent(view, null, null, null, null, null, 
			    		context.getString(R.string.no_data_to_display_friends), null, false, 0, 0);
				// update tab
			    view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
			    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
			    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
			    
				// when no friends data
			    view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_MY_FRIEND_REQ));
			    view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_MY_FRIEND_REQ));
		    	setImageThumbnail(context, view, null, TYPE_BEST_FRIENDS);
			}
			else {
				view = setThirdTabFriends(context, view, cursor, goNext);
			}
		}
		
	    return view;
	}
	
	private RemoteViews setThirdTabFriends(Context context, RemoteViews view, Cursor cursor, boolean goNext) {
		
	    // The notice list and the friend list share one saved position, so switching lists keeps
	    // the index and getNavigatePosition wraps it if it no longer fits.
	    int seq = getNavigatePosition(cursor, Prefs.getCurrentThirdTab(context), goNext);
	    String friendID = null;
	    if(cursor.moveToPosition(seq)) {
			friendID = cursor.getString(3);
	    	String nickName = cursor.getString(4);
	    	String phoneNumber = cursor.getString(5);
	    	// Puts column 6 into the share_app_count format string.
	    	String sharedApps = context.getString(R.string.share_app_count, cursor.getString(6));
	    	int current = cursor.getInt(0) + 1;
		    int total = cursor.getInt(2);
	    	setContent(view, nickName, null, phoneNumber, null, null, sharedApps, null, false, current, total);
		    String url = cursor.getString(11);
		    setImageThumbnail(context, view, url, TYPE_BEST_FRIENDS);
	    }
	    else {
	    	setContent(view, null, null, null, null, null, 
	    			context.getString(R.string.no_data_to_display), null, false, 0, 0);
	    	setImageThumbnail(context, view, null, TYPE_BEST_FRIENDS);
	    }
	    cursor.close();
	    
	    // update tab
	    view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
	    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
	    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
	    view.setOnClickPendingIntent(R.id.prev, getPendingNavigate(context, ACTION_NEXT_ITEM, false));
	    view.setOnClickPendingIntent(R.id.next, getPendingNavigate(context, ACTION_NEXT_ITEM, true));
	    // friendID stays null when no row was found, and getPendingActivity then sends an empty
	    // friend extra.
	    view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_FRIEND_APP_LIST, friendID));
	    view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_FRIEND_APP_LIST, friendID));
	    
	    Prefs.setCurrentThirdTab(context, seq);
	    
	    return view;
	}
	
	private RemoteViews setThirdTabNotice(Context context, RemoteViews view, Cursor cursor, boolean goNext) {
		
	    int seq = getNavigatePosition(cursor, Prefs.getCurrentThirdTab(context), goNext);
	    if(cursor.moveToPosition(seq)) {
			String pushType = cursor.getString(4);
	    	String friend_name = cursor.getString(5);
	    	String friend_nickname = cursor.getString(6);
	    	String url = cursor.getString(11);
	    	String notice = " ";
	    	int push = 1;
	    	
	    	// An unparsable type prints the stack trace and leaves push at 1.
	    	try {
	    		push = Integer.parseInt(pushType);
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	// Only the two PushType cases set a message and a click target. For any other type
	    	// notice stays a single space, which is non-empty, so line4 is still shown and no item
	    	// click target is set in this view.
	    	switch(push) {
	    	case PushType.TYPE_APP_RECOMMEND:
	    		String receiver = cursor.getString(7);
		    	notice = context.getString(R.string.widget_app_recommend, receiver);
		    	view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_APP_RECOMMEND));
		    	view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_APP_RECOMMEND));
		    	break;
	    	case PushType.TYPE_APP_CHANGED:
	    		notice = context.getString(R.string.widget_app_changed, friend_name);
		    	view.setOnClickPendingIntent(R.id.item_body, getPendingActivity(context, Constant.PAGE_FRIEND_APP_LIST));
		    	view.setOnClickPendingIntent(R.id.image_thumb, getPendingActivity(context, Constant.PAGE_FRIEND_APP_LIST));
		    	break;
	    	default:
	    		break;
	    	}
	    	
		    int current = cursor.getInt(0) + 1;
		    int total = cursor.getInt(2);
	    	setContent(view, friend_name, null, friend_nickname, null, null, notice, null, true, current, total);
		    setImageThumbnail(context, view, url, CrossWidget.TYPE_NOTICE);
	    }
	    else {
	    	setContent(view, null, null, null, null, null, 
	    			context.getString(R.string.no_data_to_display), null, false, 0, 0);
	    	setImageThumbnail(context, view, null, CrossWidget.TYPE_NOTICE);
	    }
	    cursor.close();
	    
	    // update tab
	    view.setOnClickPendingIntent(R.id.today_free, getPendingBroadcast(context, ACTION_NEXT_TODAY_FREE));
	    view.setOnClickPendingIntent(R.id.hot_ten, getPendingBroadcast(context, ACTION_NEXT_HOT_TEN));
	    view.setOnClickPendingIntent(R.id.best_friend, getPendingBroadcast(context, ACTION_NEXT_BEST_FRIENDS));
	    view.setOnClickPendingIntent(R.id.prev, getPendingNavigate(context, ACTION_NEXT_ITEM, false));
	    view.setOnClickPendingIntent(R.id.next, getPendingNavigate(context, ACTION_NEXT_ITEM, true));
	    
	    Prefs.setCurrentThirdTab(context, seq);
	    
	    return view;
	}
	
	/**
	 * Moves one step and wraps. With 5 rows, next from 4 gives 5, which is >= 5, so 0; prev from 0
	 * gives -1, so 4. With 0 rows next gives 0 and prev gives -1, and moveToPosition fails for
	 * both, so callers show their no-data screen.
	 */
	private int getNavigatePosition(Cursor cursor, int current, boolean next) {
    	int next_idx = 0;
    	int cursor_size = cursor.getCount();
    	if(next) {
    		next_idx = ++current;
    		if(next_idx >= cursor_size || next_idx < 0) {
    			next_idx = 0;
    		}
    	}
    	else {
    		next_idx = --current;
    		if(next_idx >= cursor_size || next_idx < 0) {
    			next_idx = cursor_size - 1;
    		}
    	}
    	
    	return next_idx;
	}
	
	private void setImageThumbnail(Context context, RemoteViews view, String url, int widgetType) {
		/*
		 * 1) if cached, then show cached one
		 * 2) if not cached, then start the image download service and show progress
		 * 3) if no data to show, then show default one
		 */
		if(null != url && 0 < url.length()) {
			if(BitmapCache.getInstance().isFileExist(url)) {
				Bitmap bitmap = BitmapCache.getInstance().getBitmap(url);
				// A cached file that fails to decode falls through to the default image for the
				// type below.
				if(null != bitmap) {
					view.setViewVisibility(R.id.image_thumb, View.VISIBLE);
					view.setViewVisibility(android.R.id.progress, View.GONE);
					view.setImageViewBitmap(R.id.image_thumb, bitmap);
					
					return;
				}
			}
			else if(NetUtil.isNetworkConnected(context)) {
				view.setViewVisibility(R.id.image_thumb, View.GONE);
				view.setViewVisibility(android.R.id.progress, View.VISIBLE);
				
				Intent intent = new Intent(CrossWidgetService.ACTION_START_IMAGE_DOWNLOAD);
				context.startService(intent);
				
				return;
			}
		}
		
		// Reached with no url, with a cached file that failed to decode, or offline with no cached
		// file.
		switch(widgetType) {
		case TYPE_LOADING_PROGRESS:
			// show ProgressBar
			view.setViewVisibility(R.id.image_thumb, View.GONE);
			view.setViewVisibility(android.R.id.progress, View.VISIBLE);
			break;
		case TYPE_HOT_TEN:
		case TYPE_BEST_FRIENDS:
		case TYPE_DISCONNECTED:
		case TYPE_NOTICE:
			// show default image
			view.setImageViewResource(R.id.image_thumb, R.drawable.friends_d);
			view.setViewVisibility(R.id.image_thumb, View.VISIBLE);
			view.setViewVisibility(android.R.id.progress, View.GONE);
			break;
		// Covers TYPE_TODAY_FREE and any other type: no image and no progress bar.
		default:
			// hide both the image and the progress
			view.setViewVisibility(R.id.image_thumb, View.GONE);
			view.setViewVisibility(android.R.id.progress, View.GONE);
			break;
		}
	}
	
	private void setBannerImage(Context context, RemoteViews view) {
    	Cursor cursor = WidgetDatabase.get(context).lookupBanner();
    	
    	int cursor_size = cursor.getCount();
    	if(0 < cursor_size) {
    		// Post-increment steps the shared counter on every call: with 3 banners, successive
    		// calls show rows 0, 1, 2, 0.
    		int banner_position = bannerPosition++ % cursor_size;
    		
    		// setting default value
    		view.setImageViewResource(R.id.banner, R.drawable.banner);
    		
    		// The cached banner and its click are used only when the row has both a link and a
    		// banner url and the cached file decodes; otherwise the bundled banner stays, with no
    		// click target.
    		if(cursor.moveToPosition(banner_position)) {
    			String url_link = cursor.getString(5);
    			String url_banner = cursor.getString(11);
    			
    			// use the cached banner only when it has a link
    			if(!TextUtils.isEmpty(url_link) && !TextUtils.isEmpty(url_banner)
    					&& BitmapCache.getInstance().isFileExist(url_banner)) {
    				Bitmap bitmap = BitmapCache.getInstance().getBitmap(url_banner);
    				if(null != bitmap) {
    					view.setImageViewBitmap(R.id.banner, bitmap);
    					// Opens the row's link in whatever app handles its URI, under request code
    					// 1010.
    					view.setOnClickPendingIntent(R.id.banner, getIntentToUrl(context, url_link));
    				}
    			}
    		}
    		
    		cursor.close();
    	}
	}
	
	/**
	 * Saves the tab to Prefs, where ACTION_NEXT_ITEM reads it and onDisabled removes it, then sets
	 * the three tab backgrounds as a set for that tab.
	 */
	private void setTabSelected(Context context, RemoteViews view, int type) {
		// tab setting
		Prefs.setSelectedTab(context, type);
		switch(type) {
		case TYPE_TODAY_FREE:
			view.setInt(R.id.today_free, "setBackgroundResource", R.drawable.menu1_1_state);
			view.setInt(R.id.hot_ten, "setBackgroundResource", R.drawable.menu1_2_state);
			view.setInt(R.id.best_friend, "setBackgroundResource", R.drawable.menu1_3_state);
			break;
		case TYPE_HOT_TEN:
			view.setInt(R.id.today_free, "setBackgroundResource", R.drawable.menu2_1_state);
			view.setInt(R.id.hot_ten, "setBackgroundResource", R.drawable.menu2_2_state);
			view.setInt(R.id.best_friend, "setBackgroundResource", R.drawable.menu2_3_state);
			break;
		case TYPE_BEST_FRIENDS:
			view.setInt(R.id.today_free, "setBackgroundResource", R.drawable.menu3_1_state);
			view.setInt(R.id.hot_ten, "setBackgroundResource", R.drawable.menu3_2_state);
			view.setInt(R.id.best_friend, "setBackgroundResource", R.drawable.menu3_3_state);
			break;
		default:
			view.setInt(R.id.today_free, "setBackgroundResource", R.drawable.menu1_1_state);
			view.setInt(R.id.hot_ten, "setBackgroundResource", R.drawable.menu1_2_state);
			view.setInt(R.id.best_friend, "setBackgroundResource", R.drawable.menu1_3_state);
		}
	}
	
	/**
	 * All tab broadcasts share request code 1000; PendingIntents with different actions are still
	 * distinct, so each tab keeps its own.
	 */
	private PendingIntent getPendingBroadcast(Context context, String action) {
	    Intent intent = new Intent(action);
	    return PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent getIntentToMarket(Context context, String pkgName) {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse("market://details?id=" + pkgName));
        return PendingIntent.getActivity(context, 1009, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent getIntentToUrl(Context context, String url) {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
        return PendingIntent.getActivity(context, 1010, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Opens SkyAppCrossActivity at the given page, or at the login page when no user number is
	 * saved.
	 */
	private PendingIntent getPendingActivity(Context context, String redirectTo, String remoteID) {
		String userNo = Prefs.getUserNo(context);
		String direct = redirectTo;
		if(null == userNo || 0 == userNo.length()) {
			direct = Constant.PAGE_LOGIN;
		}
		
	    Intent intent = new Intent();
	    intent.setClass(context, SkyAppCrossActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE, direct);
	    // The request time goes in each intent as an extra.
	    intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_TIME, System.currentTimeMillis());
	    
    	if(null != remoteID) {
    	    intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_FRIEND_UNO, remoteID);
    	}
    	else {
    		// Puts an empty string, not null, when no friend id is given.
    		intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_FRIEND_UNO, "");
    	}

	    // Every call uses request code 1001 and the same target class, so the system treats them
	    // as one PendingIntent and FLAG_UPDATE_CURRENT replaces its extras; an earlier-issued
	    // click delivers the page of the latest call.
	    return PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Same as the three-argument form with no friend id.
	 */
	private PendingIntent getPendingActivity(Context context, String redirectTo) {
	    return getPendingActivity(context, redirectTo, null);
	}
	
	// the end point for widget to app
	private PendingIntent getSkyAppCrossActivity(Context context) {
	    // Uses request code 1011, so this main-page intent doesn't share extras with the 1001 page
	    // intents.
	    Intent intent = new Intent();
	    intent.setClass(context, SkyAppCrossActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE, Constant.PAGE_MAIN);
	    intent.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_TIME, System.currentTimeMillis());

	    return PendingIntent.getActivity(context, 1011, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Repeats ACTION_NEXT_ITEM every 3000 ms from firstTime. RTC alarms don't wake the device and
	 * fire when it next wakes; calling again with the same request code and action replaces the
	 * earlier schedule.
	 */
	public static void startRotateAlarm(Context context, long firstTime) {
    	Log.i("startRotateAlarm");
    	
        Intent intent = new Intent(ACTION_NEXT_ITEM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, firstTime, CrossWidget.WIDGET_APP_ROTATE_TIME, pendingIntent);
    }
	
	/**
	 * Cancel matches the alarm by rebuilding the same action and request code 1002, so both must
	 * stay in step with startRotateAlarm.
	 */
	public static void stopRotateAlarm(Context context) {
    	Log.i("stopRotateAlarm");
    	
        Intent intent = new Intent(ACTION_NEXT_ITEM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
	}
	
	/**
	 * Starts the refresh service at startTime and then every 1,800,000 ms; request code 1004 lets
	 * a later call replace the schedule and stopRefreshAlarm cancel it.
	 */
	public static void startRefreshAlarm(Context context, long startTime) {
    	Log.i("startRefreshAlarm");
    	
        Intent intentRefresh = new Intent(CrossWidgetService.ACTION_START_REFRESH);
		PendingIntent pendingIntentRefresh = PendingIntent.getService(context, 1004, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, startTime , CrossWidget.WIDGET_REFRESH_FAILED_INTERVAL , pendingIntentRefresh);
    }
	
	public void stopRefreshAlarm(Context context) {
    	Log.i("stopRefreshAlarm");
    	
        Intent intentRefresh = new Intent(CrossWidgetService.ACTION_START_REFRESH);
		PendingIntent pendingIntentRefresh = PendingIntent.getService(context, 1004, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntentRefresh);
    }
	
	private void showDisconnected(Context context) {
    	Log.i("showDisconnected");
    	
        // Request code 1006 and its own action keep this alarm separate from the rotate and
        // refresh alarms.
        Intent intent = new Intent(ACTION_WIDGET_DISCONNECTED);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1006, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // show disconnected once after 2 second
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 2000 , 0 , pendingIntent);
    }
	
	private PendingIntent getPendingNavigate(Context context, String action, boolean next) {
	    Intent intent = new Intent(action);
	    intent.putExtra(EXTRA_IS_NEXT, next);
	    // separate request codes for prev and next so that their extras don't override each other
	    return next ? PendingIntent.getBroadcast(context, 1007, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getBroadcast(context, 1008, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
    /**
     * Any row from lookupAll counts as data; a null cursor counts as none, and the cursor is
     * closed on both paths.
     */
    static boolean hasData(Context context) {
    	WidgetDatabase database = WidgetDatabase.get(context);
    	Cursor cursor = database.lookupAll();
    	if(null != cursor && 0 < cursor.getCount()) {
        	cursor.close();
        	Log.i("hasData() >> true");
    		return true;
    	}
    	else {
    		if(null != cursor) {
    			cursor.close();
    		}
    		Log.i("hasData() >> false");
    		return false;
    	}
    }
    
    /**
     * True when the saved next-refresh time is at or before the current time.
     */
    private boolean isRefreshNeeded(Context context) {
    	long refreshTime = Prefs.getNextRefreshTime(context);
    	long currentTime = System.currentTimeMillis();
    	if(refreshTime > currentTime) {
    		Log.i("isNextRefreshTimePassed() >> false");
    		return false;
    	}
    	else {
    		Log.i("isNextRefreshTimePassed() >> true");
    		return true;
    	}
    }

	/**
	 * Assumes the application object is AppCross; any other Application class makes this cast
	 * throw.
	 */
	private void unregisterScreenWatcher(Context context) {
        AppCross ac = (AppCross)context.getApplicationContext();
    	ac.unregisterScreenWatcher();
    }

    private void registerScreenWatcher(Context context) {
        AppCross ac = (AppCross)context.getApplicationContext();
    	ac.registerScreenWatcher();
    }
}
