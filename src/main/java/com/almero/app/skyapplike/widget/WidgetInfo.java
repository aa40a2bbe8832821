/*
 * Holds one immutable row of the widget table: twelve values, set once by the constructor and read
 * back by getters, with no checks on them.
 */
package com.almero.app.skyapplike.widget;

/**
 * One row of the widget's table, as WidgetDatabase.insertInformations stores it.
 */
public class WidgetInfo {
	/**
	 * The row's position within its list, counted from 0.
	 */
	private int seq;
	private int type;
	/**
	 * The length of the list the row came from; every row of one list shares this value.
	 */
	private int total;
	private String remoteId;
	/**
	 * info1 to info7 change meaning with type, as CrossWidgetService fills them. A slot that a
	 * type does not use holds an empty string.
	 */
	private String info1;
	private String info2;
	private String info3;
	private String info4;
	private String info5;
	private String info6;
	private String info7;
	private String imageUrl;

	public WidgetInfo(int seq, int type, int total, String remoteId,
			String info1, String info2, String info3, String info4,
			String info5, String info6, String info7, String imageUrl) {
		this.seq = seq;
		this.type = type;
		this.total = total;
		this.remoteId = remoteId;
		this.info1 = info1;
		this.info2 = info2;
		this.info3 = info3;
		this.info4 = info4;
		this.info5 = info5;
		this.info6 = info6;
		this.info7 = info7;
		this.imageUrl = imageUrl;
	}

	public int getSeq() { return seq; }
	public int getType() { return type; }
	public int getTotal() { return total; }
	public String getRemoteId() { return remoteId; }
	public String getInfo1() { return info1; }
	public String getInfo2() { return info2; }
	public String getInfo3() { return info3; }
	public String getInfo4() { return info4; }
	public String getInfo5() { return info5; }
	public String getInfo6() { return info6; }
	public String getInfo7() { return info7; }
	public String getImageUrl() { return imageUrl; }
}
