/*
 * Holds one waypoint: a number, latitude, longitude, stand time and stand height, and three
 * further settings, all as public fields with defaults. The two five-argument constructors differ
 * only in parameter order: one takes the coordinates first, the other takes the two byte values
 * first and the coordinates last.
 */
package com.alrenia.bean.map;

public class WaypointInfo {
	public String id="-1";

	public int standTime=1;

	public int getStandHeight() {
		return standHeight;
	}

	/**
	 * The setters take byte, so values passed through them stay within -128 to 127, while direct
	 * writes to the public fields accept any int.
	 */
	public void setStandHeight(byte standHeight) {
		this.standHeight = standHeight;
	}

	public int getStandTime() {
		return standTime;
	}

	public void setStandTime(byte standTime) {
		this.standTime = standTime;
	}

	public int standHeight=10;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int num;

	public double latitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double longitude;

	/**自旋高程*/
	public int selfHeight=10;
	/**自旋半径*/
	public int selfR=5;
	/**速度等级*/
	public int selfSpeed=1;

	public WaypointInfo(int num, double latitude, double longitude, byte standTime, byte standHeight) {
		this.num = num;
		this.latitude = latitude;
		this.longitude = longitude;
		this.standTime = standTime;
		this.standHeight = standHeight;
	}
	public WaypointInfo() {

	}

	/**
	 * Maps sudu to standTime, aotu to standHeight, y to latitude and x to longitude; for example,
	 * (3, 2, 15, 22.5, 113.9) gives stand time 2, stand height 15, latitude 22.5 and longitude
	 * 113.9.
	 */
	public WaypointInfo(int num, byte sudu, byte aotu, double y, double x) {
		this.num = num;
		this.standTime = sudu;
		this.standHeight = aotu;
		this.latitude = y;
		this.longitude = x;
	}
}
