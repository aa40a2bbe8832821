/*
 * Push type codes, sent as decimal strings in the type field and switched on by the receiver and
 * the dialog.
 */
package com.almero.app.skyapplike.push;

public interface PushType {
	public static final int TYPE_FRIEND_REQ = 1;
	public static final int TYPE_APP_RECOMMEND = 2;
	public static final int TYPE_APP_CHANGED = 3;
	public static final int TYPE_FRIENDS_CHANGED = 4;
	public static final int TYPE_NOT_DEFINED5 = 5;
	public static final int TYPE_NOTICE = 6;
}
