/*
 * Pairs two string-to-string maps, featureToTables and attributes, each replaceable through its
 * setter.
 */
package nl.ralvanor.shapeprocessing.data.shapes;

import java.util.HashMap;
import java.util.Map;

public class FeatureToTableMapping {

	private Map<String, String> featureToTables;
	private Map<String, String> attributes;
	
	
	
	public Map<String, String> getFeatureToTables() {
		return this.featureToTables;
	}
	public void setFeatureToTables(Map<String, String> featureToTables) {
		this.featureToTables = featureToTables;
	}
	public Map<String, String> getAttributes() {
		return this.attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Starting both maps non-null lets callers add entries through the getters without a null
	 * check.
	 */
	public FeatureToTableMapping(){
		this.setFeatureToTables(new HashMap<String, String>());
		this.setAttributes(new HashMap<String, String>());
	}
}
