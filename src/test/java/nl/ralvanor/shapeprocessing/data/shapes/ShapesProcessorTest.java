/*
 * Integration tests of ShapesProcessor on a live PostgreSQL database: clearSchema recreates
 * shapes_test before each test and puts it first on the search path, so unqualified table names
 * resolve there. Loads run through loadShapeToDB on places.shp (load) or through loadShape between
 * in-memory and PostGIS stores (memory, database), with route building the mapping, and rows
 * flattens query results into comparable strings.
 */
package nl.ralvanor.shapeprocessing.data.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DataUtilities;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Before;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeatureType;

/** Runs on the database that .ci/run prepares, with the settings in the README. */
public class ShapesProcessorTest {

	private static final String SCHEMA = "shapes_test";
	private Connection connection;
	/**
	 * Counts dispose calls on memory() stores; JUnit 4 builds a new instance per test, so it
	 * starts at 0 in each.
	 */
	private int disposed;

	@Before
	public void clearSchema() throws Exception {
		connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/shapeprocessing", "shapes", "shapes");
		// CASCADE drops the tables an earlier test left behind.
		connection.createStatement().execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA + "; SET search_path = " + SCHEMA + ", public");
	}

	@Test
	public void loadShapeToDBCreatesMappedTableThenAppends() throws Exception {
		FeatureToTable featureToTable = route("lace", "place");
		// Maps source attribute to column; MISSING is expected to add no column, as the asserted
		// columns are only geom, naam and aantal.
		featureToTable.getTableDefinitions().put("place", Map.of("the_geom", "geom", "NAME", "naam", "COUNT", "aantal", "MISSING", "nergens"));
		load(featureToTable, "UTF-8");
		assertEquals("geom;naam;aantal", rows("SELECT column_name FROM information_schema.columns WHERE table_name = 'place' ORDER BY ordinal_position"));
		assertEquals("Café|3|4326|MULTIPOLYGON(((0 0,0 10,10 10,10 0,0 0),(2 2,4 2,4 4,2 4,2 2)));Markt|7|4326|MULTIPOLYGON(((20 20,30 30,30 20,20 20)))",
				rows("SELECT naam, aantal, ST_SRID(geom), ST_AsText(geom) FROM place ORDER BY naam"));
		// The second load into the now existing table is expected to append, so each name appears
		// twice.
		load(featureToTable, "UTF-8");
		assertEquals("Café;Café;Markt;Markt", rows("SELECT naam FROM place ORDER BY naam"));
	}

	@Test
	public void loadShapeCopiesAnyStoreAndDisposesBoth() throws Exception {
		SimpleFeatureType type = DataUtilities.createType("roads", "the_geom:Point:srid=4326,NAME:String");
		MemoryDataStore source = memory();
		source.addFeatures(SimpleFeatureBuilder.build(type, new Object[] {"POINT (1 2)", ""}, null), SimpleFeatureBuilder.build(type, new Object[] {"POINT (3 4)", " "}, null));
		DataStore target = database();
		// no definition, in a table with lower-case columns; only the exact empty string becomes NULL
		connection.createStatement().execute("CREATE TABLE road (the_geom geometry(Point, 4326), name text)");
		// The pattern oad matches the type name roads as a substring.
		ShapesProcessor.loadShape(source, target, route("oad", "road"));
		assertEquals("POINT(1 2)|null;POINT(3 4)| ", rows("SELECT ST_AsText(the_geom), name FROM road ORDER BY 1"));
		// Only the source counts; the target's dispose closes its JDBC connection, so getTypeNames
		// then fails.
		assertEquals(1, disposed);
		assertThrows(IOException.class, target::getTypeNames);

		// failing on a source without types, it disposes both all the same
		DataStore failing = database();
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ShapesProcessor.loadShape(memory(), failing, route("oad", "road")));
		assertEquals(2, disposed);
		assertThrows(IOException.class, failing::getTypeNames);
	}

	@Test
	public void routing() throws Exception {
		// find() matches part of the name, the last matching pattern wins and fills each of its tables
		FeatureToTable featureToTable = route("lace", "lost");
		featureToTable.getFeatureToTables().put("^pl", Arrays.asList("first", "second"));
		load(featureToTable, null);
		// no pattern matches: nothing is written and nothing is raised
		load(route("nothing", "none"), null);
		// The schema is expected to hold only first and second, two rows each: neither lost nor
		// none is created.
		assertEquals("2|2|2", rows("SELECT (SELECT count(*) FROM first), (SELECT count(*) FROM second), (SELECT count(*) FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "')"));
	}

	@Test
	public void encodingIsTheCharsetOfTheDbf() throws Exception {
		// the .dbf holds UTF-8; without an encoding the store's default, ISO-8859-1, reads it
		load(route("places", "utf8"), "UTF-8");
		load(route("places", "latin1"), "");
		// Without a definition the columns keep the attributes' upper case, hence the quoted
		// names; the empty encoding acts like none, as the latin1 value shows.
		assertEquals("Café|CafÃ©|null", rows("SELECT u.\"NAME\", l.\"NAME\", u.\"NOTE\" FROM utf8 u JOIN latin1 l USING (\"COUNT\") WHERE \"COUNT\" = 3"));
	}

	private static FeatureToTable route(String pattern, String... tables) {
		FeatureToTable featureToTable = new FeatureToTable();
		// Mutable and ordered, so patterns put later are accepted and iterated last.
		featureToTable.setFeatureToTables(new LinkedHashMap<String, List<String>>(Map.of(pattern, Arrays.asList(tables))));
		return featureToTable;
	}

	private static void load(FeatureToTable featureToTable, String encoding) throws Exception {
		ShapesProcessor.loadShapeToDB(new File("src/test/resources/places.shp"), "localhost", 5432, "shapeprocessing", "shapes", "shapes", SCHEMA, featureToTable, encoding);
	}

	private static DataStore database() throws Exception {
		// A second PostGIS store on the test schema with its own connection, picked by dbtype
		// postgis.
		return DataStoreFinder.getDataStore(Map.of("dbtype", "postgis", "host", "localhost", "port", 5432, "database", "shapeprocessing", "user", "shapes", "passwd", "shapes", "schema", SCHEMA));
	}

	private MemoryDataStore memory() {
		return new MemoryDataStore() {
			public void dispose() {
				disposed++;
			}
		};
	}

	private String rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Columns join with |, rows with ;, and SQL NULL prints as null: rows (a,1) and (b,NULL)
		// give a|1;b|null, and no rows give the empty string.
		for (ResultSet result = connection.createStatement().executeQuery(sql); result.next();) {
			List<String> row = new ArrayList<String>();
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				row.add(result.getString(i));
			}
			rows.add(String.join("|", row));
		}
		return String.join(";", rows);
	}
}
