/*
 * Flattened feature record holding an id, name, category and geometry type, plus the same
 * coordinate forms as GeometryBean. Its identity is id plus geometry type, which
 * RxFlyMapDataBean.addFeatures uses to drop duplicates. Nested point lists can be set whole or
 * appended one list at a time.
 */
package com.alrenia.bean.map;

import java.util.ArrayList;
import java.util.List;

public class RxFeaturesBean {

    private Object coordinates;
    private String detailedCategory;
    private String geometryType;
    private String id;
    private String name;
    private List<List<RxLngLat>> mMultiple;
    private List<RxLngLat> multiple;
    private RxLngLat single;

    public Object getCoordinates() {
        return coordinates;
    }

    public String getDetailedCategory() {
        return detailedCategory;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<List<RxLngLat>> getMMultiple() {
        return mMultiple;
    }

    public List<RxLngLat> getMultiple() {
        return multiple;
    }

    public RxLngLat getSingle() {
        return single;
    }

    public void setCoordinates(Object coordinates) {
        this.coordinates = coordinates;
    }

    public void setDetailedCategory(String detailedCategory) {
        this.detailedCategory = detailedCategory;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMMultiple(List<List<RxLngLat>> mMultiple) {
        this.mMultiple = mMultiple;
    }

    /**
     * Creates the outer list on first use and appends the given list as it is, with no duplicate
     * check, so calling twice with the same list stores it twice.
     */
    public void addMMultiple(List<RxLngLat> bean) {
        if (mMultiple == null) {
            mMultiple = new ArrayList<>();
        }
        mMultiple.add(bean);
    }

    public void setMultiple(List<RxLngLat> multiple) {
        this.multiple = multiple;
    }

    public void setSingle(RxLngLat single) {
        this.single = single;
    }

    /**
     * Equal when both id and geometryType match: id "7" with "Polygon" equals another id "7" with
     * "Polygon", but not id "7" with "Point". Any other type falls back to Object identity. Both
     * fields are dereferenced, so they need values first.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RxFeaturesBean) {
            RxFeaturesBean featuresBean = (RxFeaturesBean) obj;
            return id.equals(featuresBean.id) && geometryType.equals(featuresBean.geometryType);
        }
        return super.equals(obj);
    }

    /**
     * Adds the two string hashes with wrapping int arithmetic, so objects that are equal share a
     * hash.
     */
    @Override
    public int hashCode() {
        return id.hashCode() + geometryType.hashCode();
    }
}
