/*
 * Collects a bounding box and a list of flattened features.
 */
package com.alrenia.bean.map;

import java.util.ArrayList;
import java.util.List;

public class RxFlyMapDataBean {

    private List<Double> bbox;
    private List<RxFeaturesBean> features;

    public List<Double> getBbox() {
        return bbox;
    }

    public List<RxFeaturesBean> getFeatures() {
        return features;
    }

    public void setBbox(List<Double> bbox) {
        this.bbox = bbox;
    }

    public void setFeatures(List<RxFeaturesBean> features) {
        this.features = features;
    }

    /**
     * Creates the list on first use and appends the bean unless an element already equals it by id
     * and geometry type, so of two matching features only the first is kept.
     */
    public void addFeatures(RxFeaturesBean bean) {
        if (features == null) {
            features = new ArrayList<>();
        }
        if (!features.contains(bean)) {
            features.add(bean);
        }
    }
}
