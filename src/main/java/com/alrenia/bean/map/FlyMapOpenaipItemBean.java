package com.alrenia.bean.map;

/**
 * One airspace of the openAIP answer (an entry of FlyMapOpenaipDataBean.items). Only its GeoJSON
 * geometry is used.
 */
public class FlyMapOpenaipItemBean {
    private GeometryBean geometry;

    public GeometryBean getGeometry() {
        return geometry;
    }
}
