/*
 * A point holding latitude, longitude, an optional time, a radius and a height, plus a flag read
 * by isChina. The constructors take latitude before longitude, while toString prints longitude
 * first and leaves out radius, height and the flag.
 */
package com.alrenia.bean.map;

public class RxLngLat {

    private boolean isChina;

    public RxLngLat() {
        radius=0;
        height=0;
    }


    public RxLngLat(double lat, double lon) {
        radius=0;
        height=0;
        this.lat = lat;
        this.lng = lon;
    }


    public RxLngLat(double lat, double lon, long time) {
        radius=0;
        height=0;
        this.lat = lat;
        this.lng = lon;
        this.time = time;
    }
    /**
     * Unlike the other constructors it sets radius and height from its arguments; the int h widens
     * to the double height field. It leaves time at 0.
     */
    public RxLngLat(double lat, double lon, int r, int h) {
        this.lat = lat;
        this.lng = lon;
        this.radius = r;
        this.height = h;
    }

    private double lng;

    public double getLng() {
		return lng;
	}

	public void setLng(double longitude) {
		this.lng = longitude;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double latitude) {
		this.lat = latitude;
	}

	private double lat;
	private long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * For example, new RxLngLat(30.5, 114.3) prints LngLat{longitude=114.3, latitude=30.5,
	 * time=0}.
	 */
	@Override
	public String toString() {
		return "LngLat{" +
				"longitude=" + lng +
				", latitude=" + lat +
				", time=" + time +
				'}';
	}

    private int radius;
    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    private double height;

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isChina() {
        return isChina;
    }

    public void setChina(boolean china) {
        isChina = china;
    }
}
