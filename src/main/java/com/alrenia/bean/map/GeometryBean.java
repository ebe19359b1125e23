/*
 * Carries a geometry type together with its coordinates in several forms: an untyped raw value, a
 * single point, a point list and a list of point lists. Nothing ties the forms together, so
 * callers decide which ones to fill and which to read.
 */
package com.alrenia.bean.map;

import java.util.List;

public class GeometryBean {
    /**
     * Declared as Object so any decoded structure fits; readers must cast it to the shape they
     * expect.
     */
    private Object coordinates;
    private List<List<RxLngLat>> mMultiple;
    private String type;

    public Object getCoordinates() {
        return coordinates;
    }

    public List<List<RxLngLat>> getMMultiple() {
        return mMultiple;
    }

    private List<RxLngLat> multiple;
    private RxLngLat single;
    public List<RxLngLat> getMultiple() {
        return multiple;
    }

    public RxLngLat getSingle() {
        return single;
    }

    public String getType() {
        return type;
    }

    public void setCoordinates(Object coordinates) {
        this.coordinates = coordinates;
    }

    public void setMMultiple(List<List<RxLngLat>> mMultiple) {
        this.mMultiple = mMultiple;
    }

    public void setMultiple(List<RxLngLat> multiple) {
        this.multiple = multiple;
    }

    public void setSingle(RxLngLat single) {
        this.single = single;
    }

    public void setType(String type) {
        this.type = type;
    }
}
