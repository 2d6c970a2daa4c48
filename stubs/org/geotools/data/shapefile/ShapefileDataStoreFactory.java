/*
 * Stand-in for GeoTools' shapefile plug-in (gt-shapefile), which no reachable registry serves.
 * It reads the .shp, .dbf and .prj of a shapefile into a MemoryDataStore; it writes nothing.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeatureType;

public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

	private static final GeometryFactory GEOMETRIES = new GeometryFactory();

	public boolean canProcess(Map<String, ?> params) {
		return String.valueOf(params.get("url")).endsWith(".shp");
	}

	public DataStore createDataStore(Map<String, ?> params) throws IOException {
		try {
			return read(new File(URI.create(params.get("url").toString())).getPath().replaceAll("\\.shp$", ""), Charset.forName(params.containsKey("charset") ? params.get("charset").toString() : "ISO-8859-1"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static DataStore read(String base, Charset charset) throws Exception {
		ByteBuffer geometries = read(base + ".shp");
		ByteBuffer dbf = read(base + ".dbf");
		SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
		typeBuilder.setName(new File(base).getName());
		Path prj = Path.of(base + ".prj");
		typeBuilder.setCRS(Files.exists(prj) ? CRS.parseWKT(Files.readString(prj)) : null);
		int shapeType = geometries.getInt(32);
		typeBuilder.add("the_geom", shapeType == 1 ? Point.class : shapeType == 3 ? MultiLineString.class : shapeType == 8 ? MultiPoint.class : MultiPolygon.class);

		// dBase field descriptors, 32 bytes each, ended by 0x0D; each field's offset and length in a record
		List<int[]> fields = new ArrayList<int[]>();
		for (int at = 32, offset = 1; dbf.get(at) != 0x0D; at += 32) {
			int type = dbf.get(at + 11), length = dbf.get(at + 16) & 0xFF, decimals = dbf.get(at + 17);
			fields.add(new int[] {offset, length});
			offset += length;
			typeBuilder.add(new String(dbf.array(), at, 11, charset).split("\0")[0], type == 'C' ? String.class : type == 'L' ? Boolean.class : type == 'D' ? Date.class : decimals > 0 ? Double.class : length < 10 ? Integer.class : Long.class);
		}
		SimpleFeatureType featureType = typeBuilder.buildFeatureType();
		MemoryDataStore store = new MemoryDataStore(featureType);

		geometries.position(100);
		for (int record = 0, count = dbf.getInt(4); record < count; record++) {
			int next = geometries.position() + 8 + 2 * Integer.reverseBytes(geometries.getInt(geometries.position() + 4));
			geometries.position(geometries.position() + 8);
			Object[] values = new Object[fields.size() + 1];
			values[0] = readGeometry(geometries);
			geometries.position(next);
			int at = dbf.getShort(8) + record * dbf.getShort(10);
			if (dbf.get(at) == '*') {
				continue; // deleted
			}
			for (int i = 0; i < fields.size(); i++) {
				String text = new String(dbf.array(), at + fields.get(i)[0], fields.get(i)[1], charset).trim();
				values[i + 1] = readValue(text, featureType.getType(i + 1).getBinding());
			}
			store.addFeature(SimpleFeatureBuilder.build(featureType, values, featureType.getTypeName() + "." + (record + 1)));
		}
		return store;
	}

	private static ByteBuffer read(String file) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(Path.of(file))).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static Object readValue(String text, Class<?> binding) throws Exception {
		if (binding == String.class) {
			return text;
		}
		// blank, or unset as GDAL and dBase write it: null
		if (text.isEmpty() || "*?".indexOf(text.charAt(0)) >= 0) {
			return null;
		}
		if (binding == Boolean.class) {
			return "TtYy".indexOf(text.charAt(0)) >= 0;
		}
		if (binding == Date.class) {
			return text.equals("00000000") ? null : new SimpleDateFormat("yyyyMMdd").parse(text);
		}
		return binding.getMethod("valueOf", String.class).invoke(null, text);
	}

	/** Reads one shape: Point, MultiPoint, PolyLine as MultiLineString, Polygon as MultiPolygon. */
	private static Geometry readGeometry(ByteBuffer shape) {
		int type = shape.getInt();
		if (type == 1) {
			return GEOMETRIES.createPoint(new Coordinate(shape.getDouble(), shape.getDouble()));
		}
		if (type == 0) {
			return null;
		}
		shape.position(shape.position() + 32); // bounding box
		int parts = type == 8 ? 0 : shape.getInt(), points = shape.getInt();
		int[] starts = new int[parts + 1];
		for (int i = 0; i < parts; i++) {
			starts[i] = shape.getInt();
		}
		starts[parts] = points;
		Coordinate[] coordinates = new Coordinate[points];
		for (int i = 0; i < points; i++) {
			coordinates[i] = new Coordinate(shape.getDouble(), shape.getDouble());
		}
		if (type == 8) {
			return GEOMETRIES.createMultiPointFromCoords(coordinates);
		}
		List<LineString> lines = new ArrayList<LineString>();
		List<List<LinearRing>> polygons = new ArrayList<List<LinearRing>>();
		for (int i = 0; i < parts; i++) {
			Coordinate[] part = Arrays.copyOfRange(coordinates, starts[i], starts[i + 1]);
			if (type == 3) {
				lines.add(GEOMETRIES.createLineString(part));
				continue;
			}
			// a clockwise ring starts a polygon, a counter-clockwise one is a hole in it
			if (!Orientation.isCCW(part)) {
				polygons.add(new ArrayList<LinearRing>());
			}
			polygons.get(polygons.size() - 1).add(GEOMETRIES.createLinearRing(part));
		}
		return type == 3 ? GEOMETRIES.createMultiLineString(lines.toArray(new LineString[0]))
				: GEOMETRIES.createMultiPolygon(polygons.stream().map(rings -> GEOMETRIES.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]))).toArray(Polygon[]::new));
	}

	public DataStore createNewDataStore(Map<String, ?> params) {
		// Throws here, while GeoTools' factory creates a new shapefile store from the parameters.
		throw new UnsupportedOperationException();
	}

	public String getDisplayName() {
		return "Shapefile";
	}

	public String getDescription() {
		return "Stand-in for shapefiles";
	}

	public Param[] getParametersInfo() {
		// Empty here, while GeoTools' factory lists its parameters, such as url and charset.
		return new Param[0];
	}

	public boolean isAvailable() {
		return true;
	}
}
