package com.alrenia.bean.map;

import java.util.List;

/**
 * An airport no-fly zone from the asset Airport.json (read with Gson, so the field names are the
 * JSON keys). A zone is a circle (lat, lng, radius in metres) unless it has polygon_points or
 * sub_areas. color is a hex colour string; a non-zero height marks a height-limited zone.
 */
public class AirportModel {
    private double lat;
    private double lng;
    private double radius;
    private double height;
    private String color;
    private List<RxLngLat> polygon_points;
    private List<AirportSubModel> sub_areas;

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

    public List<RxLngLat> getPolygon_points() {
        return polygon_points;
    }

    public List<AirportSubModel> getSub_areas() {
        return sub_areas;
    }
}
