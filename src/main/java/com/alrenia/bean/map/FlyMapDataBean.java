/*
 * Aggregates a map query result: a bounding box, features, excluded entries, a completeness flag,
 * a type and two untyped lists. Features can be replaced whole through setFeatures or gathered one
 * at a time through addFeatures, which skips repeats.
 */
package com.alrenia.bean.map;

import java.util.ArrayList;
import java.util.List;

public class FlyMapDataBean {
	private List<Double> bbox;
	private List<?> countriesInViewport;
	private List<ExcludedDataBean> excludedData;
	private List<FeaturesBean> features;
	/**
	 * Read and written through isIsCompleteData and setIsCompleteData; it is false until set.
	 */
	private boolean isCompleteData;
	private List<?> nationalFlightRestrictions;
	private String type;

	public List<Double> getBbox() {
		return bbox;
	}

	public List<?> getCountriesInViewport() {
		return countriesInViewport;
	}

	public List<ExcludedDataBean> getExcludedData() {
		return excludedData;
	}

	public List<FeaturesBean> getFeatures() {
		return features;
	}

	public List<?> getNationalFlightRestrictions() {
		return nationalFlightRestrictions;
	}

	public String getType() {
		return type;
	}

	public boolean isIsCompleteData() {
		return isCompleteData;
	}

	public void setBbox(List<Double> bbox) {
		this.bbox = bbox;
	}

	public void setCountriesInViewport(List<?> countriesInViewport) {
		this.countriesInViewport = countriesInViewport;
	}

	public void setExcludedData(List<ExcludedDataBean> excludedData) {
		this.excludedData = excludedData;
	}

	public void setFeatures(List<FeaturesBean> features) {
		this.features = features;
	}

	/**
	 * Creates the list on first use, then adds the bean only if no element equals it by id and
	 * type. For example, adding two features that both have id "a" and type "Feature" keeps only
	 * the first. contains scans linearly, so n additions cost on the order of n squared
	 * comparisons.
	 */
	public void addFeatures(FeaturesBean bean) {
		if (features == null) {
			features = new ArrayList<>();
		}
		if (!features.contains(bean)) {
			features.add(bean);
		}
	}

	public void setIsCompleteData(boolean isCompleteData) {
		this.isCompleteData = isCompleteData;
	}

	public void setNationalFlightRestrictions(List<?> nationalFlightRestrictions) {
		this.nationalFlightRestrictions = nationalFlightRestrictions;
	}

	public void setType(String type) {
		this.type = type;
	}
}
