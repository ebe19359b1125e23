package com.alrenia.bean.map;

/**
 * The "properties" object of a no-fly-zone feature (FeaturesBean): its name and its category,
 * e.g. "aeroway:aerodrome".
 */
public class PropertiesBean {
    private String name;
    private String detailedCategory;

    public String getName() {
        return name;
    }

    public String getDetailedCategory() {
        return detailedCategory;
    }
}
