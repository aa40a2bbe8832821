/*
 * Shows an incoming push as a status-bar notification plus a two-button dialog, and opens the
 * app's matching page when the user accepts. onCreate unpacks the intent that PushMsgReceiver
 * wrapped under PUSH_INTENT, parses its JSON msg into the sender fields, and picks title and
 * redirectPage from the numeric type. It then calls showNotification and showDialog, and
 * onCreateDialog reads those same fields, so they must be set first. The activity finishes on
 * every button press, on cancel and on an unknown type.
 */
package com.almero.app.skyapplike.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.almero.app.skyapplike.Constant;
import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.R;
import com.almero.app.skyapplike.SkyAppCrossActivity;
import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.widget.CrossWidget;
import com.almero.app.skyapplike.widget.CrossWidgetService;
import com.almero.app.skyapplike.widget.WidgetDatabase;

import org.json.JSONObject;

public class PushArrivedDialog extends Activity implements PushType {
	
	private static final int DLG_TYPE_TWO_BUTTON = 1;
	private static final int DLG_TYPE_TWO_BUTTON_NOTICE = 2;
	
	private int type;
	/**
	 * Holds the literal "redirectPage" until a case assigns a page. The reference checks in
	 * showNotification and the OK button rely on that same interned literal to tell whether a page
	 * was chosen.
	 */
	private String redirectPage;

	private String sender;
	private String nick;
	private String receiver;
	private String image;
	
	private String msg;
	private String title;
	private String from;
	public static final String PUSH_INTENT = "com.almero.app.skyapplike.push.PUSH_INTENT";
	public static final int NOTIFICATION_ID_NEW_PUSH = 3001;
	
	public PushArrivedDialog() {
		type = 0;
		redirectPage = "redirectPage";
		sender = "";
		nick = "";
		receiver = "";
		image ="";
		msg = "";
		title = "";
		from = "";
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("PushArrivedDialog CREATED");
		
		Bundle b = getIntent().getExtras();
		if(b == null) {
			finish();
			return;
		}
		Intent i = b.getParcelable(PUSH_INTENT);
		String m = null;
		
		// msg is JSON: {"from":{"nick_name":..,"name":..,"usr_img":..},"to":{"name":..},"msg":..}
		try{
		    String jsonMsg = i.getStringExtra("msg");
		    JSONObject root = new JSONObject(jsonMsg);
		    // Wraps the push text in the push_dlg_message format. If any JSON step throws, the
		    // fields read so far keep their values and the rest stay empty strings.
		    msg = getString(R.string.push_dlg_message, root.getString("msg"));
		    JSONObject s = root.getJSONObject("from");
				    
		    nick = s.getString("nick_name");
		    
		    sender = s.getString("name");
		    image = s.getString("usr_img");
		    
		    receiver = root.getJSONObject("to").getString("name");
		    		    
		}catch(Exception e){
		    e.printStackTrace();
		}
		from = getString(R.string.push_dlg_from, sender, nick);
		Log.d("type : "+i.getStringExtra("type"));
		try {
			type = Integer.parseInt(i.getStringExtra("type"));
		} catch (NumberFormatException e) {
			// no type came with the push: the default branch ends the screen
			Log.e("push type : " + e);
		}
		Log.i("PUSH TYPE : " + type + ", MSG>" + m);
		// Example: type "3" sets title3 and the friend app list page. If the widget is installed,
		// it also stores the sender data for the widget and starts the image download, all before
		// the notification is shown.
		switch(type) {
			// Returns without showing anything; for this type PushMsgReceiver refreshes the widget
			// instead of starting this screen.
			case TYPE_FRIENDS_CHANGED : 
				return;
			case TYPE_FRIEND_REQ :
				title = getString(R.string.push_dlg_title1);
				redirectPage = Constant.PAGE_FRIEND_REQRCV;
				break;
				
			case TYPE_APP_RECOMMEND :
				title = getString(R.string.push_dlg_title2);
				redirectPage = Constant.PAGE_APP_RECOMMEND;
				if (Prefs.getWidgetInstalled(this)) {
                    WidgetDatabase.get(this).insertPushInfo(Integer.toString(type), sender, nick, receiver, image);
                    startService(new Intent(CrossWidgetService.ACTION_START_IMAGE_DOWNLOAD));
			    }
				break;
				
			case TYPE_APP_CHANGED :
				title = getString(R.string.push_dlg_title3);
				redirectPage = Constant.PAGE_FRIEND_APP_LIST;
				if (Prefs.getWidgetInstalled(this)) {
				    WidgetDatabase.get(this).insertPushInfo(Integer.toString(type), sender, nick, receiver, image);
                    startService(new Intent(CrossWidgetService.ACTION_START_IMAGE_DOWNLOAD));
                }
				break;
			case TYPE_NOTICE:
				title = getString(R.string.push_dlg_title4);
				redirectPage = Constant.PAGE_NOTICES_LIST;
				break;
			// Sets only a title, so redirectPage keeps its initial value and no page extra is
			// sent.
			case TYPE_NOT_DEFINED5 :
				title = getString(R.string.push_dlg_title5);
				break;
			default :
				finish();
				return;
		}
		
		showNotification();
		if(type ==TYPE_NOTICE){
			// Both dialog ids build the same layout in onCreateDialog; the id is used again only
			// for dismissDialog.
			showDialog(DLG_TYPE_TWO_BUTTON_NOTICE);
		}else{
			showDialog(DLG_TYPE_TWO_BUTTON);			
		}

		// for widget
		CrossWidget.hasNewPushInfo = true;
	}
	
	private void showNotification() {
		Notification n = new Notification();
		n.icon = R.drawable.icon_noti;
		n.tickerText = title;
		n.defaults |= Notification.DEFAULT_SOUND;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent i = new Intent(PushArrivedDialog.this, SkyAppCrossActivity.class);		
		// Long.MAX_VALUE is sent as the request time here, while the OK button sends the current
		// time.
		if(redirectPage != "redirectPage") {
			i.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE, redirectPage);
			i.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_TIME, Long.MAX_VALUE);
		} 
		
		// The fixed request code 2005 with FLAG_UPDATE_CURRENT means a later push replaces the
		// extras of the existing PendingIntent instead of adding a second one.
		PendingIntent pi = PendingIntent.getActivity(PushArrivedDialog.this, 2005, 
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		n.setLatestEventInfo(PushArrivedDialog.this, title, from + " " + msg, pi);
		
		Log.i("title : " + title + ", msg : " + msg);		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 3001 replaces any earlier push notification, and the OK button cancels this
		// same id.
		nm.notify(NOTIFICATION_ID_NEW_PUSH, n);
	}		
	
	/**
	 * showDialog calls this only once per id for the life of the activity, so the title is taken
	 * from the fields as they stand at that first call.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {		
		Dialog d = new Dialog(PushArrivedDialog.this);
		d.setContentView(R.layout.simple_choice);
		d.setTitle(title);
		
		Button posi = (Button)d.findViewById(R.id.simple_login_posi);
		Button nega = (Button)d.findViewById(R.id.simple_login_nega);
		posi.setText(R.string.push_dlg_ok);		
		posi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PushArrivedDialog.this, SkyAppCrossActivity.class);
				if(redirectPage != "redirectPage") {
					i.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE, redirectPage);
					i.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_TIME, System.currentTimeMillis());
				} 
				startActivity(i);				
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		
				nm.cancel(NOTIFICATION_ID_NEW_PUSH);
				dismissDialog(id);
				finish();
			}
		});
		nega.setText(R.string.push_dlg_cancel);
		nega.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(id);
				finish();
			}
		});
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dismissDialog(id);
				finish();
			}
		});

		return d;
	}
}
