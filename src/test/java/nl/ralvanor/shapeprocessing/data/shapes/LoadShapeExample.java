/*
 * Command-line loader: args[0] to args[7] are the shapefile, host, port, database, user, password,
 * schema and encoding passed to ShapesProcessor.loadShapeToDB, args[8] is the name pattern and
 * args[9] its one table.
 */
package nl.ralvanor.shapeprocessing.data.shapes;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Example: loads a shapefile into PostGIS, with the arguments that the README lists. */
public class LoadShapeExample {

	public static void main(String[] args) throws Exception {
		FeatureToTable featureToTable = new FeatureToTable();
		featureToTable.getFeatureToTables().put(args[8], Arrays.asList(args[9]));
		if (args.length > 10) {
			Map<String, String> definition = new HashMap<String, String>();
			for (String pair : Arrays.copyOfRange(args, 10, args.length)) {
				// Each name=column pair is split at '='; a pair without '=' throws
				// ArrayIndexOutOfBoundsException.
				definition.put(pair.split("=")[0], pair.split("=")[1]);
			}
			featureToTable.getTableDefinitions().put(args[9], definition);
		}
		ShapesProcessor.loadShapeToDB(new File(args[0]), args[1], Integer.parseInt(args[2]), args[3], args[4], args[5], args[6], featureToTable, args[7]);
	}
}
