package com.alrenia.bean.map;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One area of an airport zone (an entry of sub_areas in Airport.json): a circle, or a polygon when
 * polygon_points is given. Same keys as AirportModel.
 */
public class AirportSubModel {
    private double lat;
    private double lng;
    private double radius;
    private double height;
    private String color;
    @SerializedName("polygon_points")
    private List<RxLngLat> polygonPoints;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getRadius() {
        return radius;
    }

    public double getHeight() {
        return height;
    }

    public String getColor() {
        return color;
    }

    public List<RxLngLat> getPolygonPoints() {
        return polygonPoints;
    }
}
