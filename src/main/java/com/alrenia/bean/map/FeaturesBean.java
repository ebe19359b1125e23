/*
 * Describes one feature with a geometry, properties, an id and a type. Its identity is the id and
 * type alone, so lists and hash collections treat two features with equal id and type as the same
 * entry whatever their geometry or properties.
 */
package com.alrenia.bean.map;

public class FeaturesBean {

    /**
     * Two features match when both id and type are equal; any other object falls back to Object
     * identity. Both fields are dereferenced here, so they need values before comparing.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FeaturesBean) {
            FeaturesBean featuresBean = (FeaturesBean) obj;
            return id.equals(featuresBean.id) && type.equals(featuresBean.type);
        }
        return super.equals(obj);
    }

    /**
     * Sums the two string hashes, letting int overflow wrap; equal id and type give equal sums, as
     * equals requires.
     */
    @Override
    public int hashCode() {
        return id.hashCode() + type.hashCode();
    }

    private GeometryBean geometry;
    private String id;
    private PropertiesBean properties;
    private String type;

    public GeometryBean getGeometry() {
        return geometry;
    }

    public String getId() {
        return id;
    }

    public PropertiesBean getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public void setGeometry(GeometryBean geometry) {
        this.geometry = geometry;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProperties(PropertiesBean properties) {
        this.properties = properties;
    }

    public void setType(String type) {
        this.type = type;
    }
}
