/*
 * Holds shape-loading settings: the target tables a source type fills and, per table, which source
 * attribute feeds which column. Both maps start empty and can be filled through the getters.
 */
package nl.ralvanor.shapeprocessing.data.shapes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureToTable {

	/**
	 * Keys are regexes searched within the source type name; if several match, the last one
	 * iterated wins.
	 */
	private Map<String, List<String>> featureToTables;
	private Map<String, Map<String, String>> tableDefinitions;
	
	
	
	public Map<String, List<String>> getFeatureToTables() {
		return this.featureToTables;
	}
	public void setFeatureToTables(Map<String, List<String>> featureToTables) {
		this.featureToTables = featureToTables;
	}
	public Map<String, Map<String, String>> getTableDefinitions() {
		return this.tableDefinitions;
	}
	public void setTableDefinitions(Map<String, Map<String, String>> tableDefinitions) {
		this.tableDefinitions = tableDefinitions;
	}
	
	public FeatureToTable(){
		this.setFeatureToTables(new HashMap<String, List<String>>());
		this.setTableDefinitions(new HashMap<String, Map<String, String>>());
	}
}
