/*
 * Stand-in for GeoTools' PostGIS plug-in (gt-jdbc-postgis), which no reachable registry serves.
 * It works on a real PostgreSQL with PostGIS through JDBC; its store answers only the DataStore
 * members that ShapesProcessor calls.
 */
package org.geotools.data.postgis;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class PostgisNGDataStoreFactory implements DataStoreFactorySpi {

	// Java bindings and PostgreSQL types; the first match wins either way
	private static final Object[][] TYPES = {{String.class, "varchar"}, {String.class, "text"}, {Integer.class, "int4"}, {Long.class, "int8"}, {Double.class, "float8"}, {Boolean.class, "bool"}, {Date.class, "timestamp"}, {Geometry.class, "geometry"}};

	public boolean canProcess(Map<String, ?> params) {
		// Only dbtype is checked here; GeoTools' PostGIS factory also checks its required
		// connection parameters.
		return "postgis".equals(params.get("dbtype"));
	}

	public DataStore createDataStore(Map<String, ?> params) throws IOException {
		try {
			Connection connection = DriverManager.getConnection("jdbc:postgresql://" + params.get("host") + ":" + params.get("port") + "/" + params.get("database"), (String) params.get("user"), (String) params.get("passwd"));
			connection.setAutoCommit(false);
			// The proxy serves only the members Store handles; any other DataStore call throws
			// UnsupportedOperationException, unlike GeoTools' JDBC store, which implements the
			// whole interface.
			return (DataStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataStore.class}, new Store(connection, (String) params.get("schema")));
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public DataStore createNewDataStore(Map<String, ?> params) {
		throw new UnsupportedOperationException();
	}

	public String getDisplayName() {
		return "PostGIS";
	}

	public String getDescription() {
		return "Stand-in for PostGIS";
	}

	public Param[] getParametersInfo() {
		// Empty here, while GeoTools' factory describes its parameters, such as host, port and
		// database.
		return new Param[0];
	}

	public boolean isAvailable() {
		return true;
	}

	/** The store on one connection, and the state that commits or rolls back that connection in the transactions it is handed. */
	record Store(Connection connection, String schema) implements InvocationHandler {

		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			try {
				switch (method.getName()) {
				case "getTypeNames":
					List<String> names = new ArrayList<String>();
					for (ResultSet tables = connection.getMetaData().getTables(null, schema, "%", new String[] {"TABLE"}); tables.next();) {
						names.add(tables.getString("TABLE_NAME"));
					}
					return names.toArray(new String[0]);
				case "getSchema":
					return getSchema((String) args[0]);
				case "createSchema":
					createSchema((SimpleFeatureType) args[0]);
					return null;
				case "getFeatureWriterAppend":
					((Transaction) args[1]).putState(this, (Transaction.State) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Transaction.State.class}, this));
					return writer(getSchema((String) args[0]));
				// commit and rollback arrive through the Transaction.State proxy and act on the
				// store's one shared connection, whereas GeoTools' JDBC store keeps a connection
				// per transaction.
				case "commit":
					connection.commit();
					return null;
				case "rollback":
					connection.rollback();
					return null;
				case "setTransaction":
				case "addAuthorization":
					return null;
				case "dispose":
					connection.close();
					return null;
				}
			} catch (SQLException | FactoryException e) {
				throw new IOException(e);
			}
			throw new UnsupportedOperationException(method.getName());
		}

		/** The table's columns, geometries with the CRS of their SRID. */
		private SimpleFeatureType getSchema(String table) throws SQLException {
			SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
			builder.setName(table);
			PreparedStatement columns = connection.prepareStatement("SELECT c.column_name, c.udt_name, g.srid FROM information_schema.columns c LEFT JOIN geometry_columns g"
					+ " ON g.f_table_schema = c.table_schema AND g.f_table_name = c.table_name AND g.f_geometry_column = c.column_name"
					+ " WHERE c.table_schema = ? AND c.table_name = ? ORDER BY c.ordinal_position");
			columns.setString(1, schema);
			columns.setString(2, table);
			for (ResultSet column = columns.executeQuery(); column.next();) {
				Class<?> binding = Object.class;
				for (Object[] type : TYPES) {
					if (type[1].equals(column.getString(2))) {
						binding = (Class<?>) type[0];
						break;
					}
				}
				if (column.getInt(3) > 0) {
					builder.add(column.getString(1), binding, column.getInt(3));
				} else {
					builder.add(column.getString(1), binding);
				}
			}
			columns.close();
			return builder.buildFeatureType();
		}

		/** Names are quoted, so they keep their case. */
		private void createSchema(SimpleFeatureType featureType) throws SQLException, FactoryException {
			List<String> columns = new ArrayList<String>();
			for (AttributeDescriptor descriptor : featureType.getAttributeDescriptors()) {
				Class<?> binding = descriptor.getType().getBinding();
				String type = descriptor instanceof GeometryDescriptor ? "geometry(" + binding.getSimpleName() + ", " + srid(descriptor) + ")" : null;
				for (int i = 0; type == null && i < TYPES.length; i++) {
					type = ((Class<?>) TYPES[i][0]).isAssignableFrom(binding) ? (String) TYPES[i][1] : null;
				}
				columns.add('"' + descriptor.getLocalName() + "\" " + type);
			}
			connection.createStatement().execute("CREATE TABLE " + schema + ".\"" + featureType.getTypeName() + "\" (" + String.join(", ", columns) + ")");
		}

		/** Each write INSERTs the feature that next handed out; geometries go as WKB with the column's SRID. */
		private FeatureWriter<SimpleFeatureType, SimpleFeature> writer(SimpleFeatureType featureType) throws SQLException, FactoryException {
			List<String> columns = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			// the SRID of each geometry column, looked up once; null for other columns
			List<Integer> srids = new ArrayList<Integer>();
			for (AttributeDescriptor descriptor : featureType.getAttributeDescriptors()) {
				columns.add(descriptor.getLocalName());
				values.add(descriptor instanceof GeometryDescriptor ? "ST_GeomFromWKB(?, ?)" : "?");
				srids.add(descriptor instanceof GeometryDescriptor ? srid(descriptor) : null);
			}
			PreparedStatement insert = connection.prepareStatement("INSERT INTO " + schema + ".\"" + featureType.getTypeName() + "\" (\"" + String.join("\", \"", columns) + "\") VALUES (" + String.join(", ", values) + ")");
			return new FeatureWriter<SimpleFeatureType, SimpleFeature>() {
				private SimpleFeature feature;

				public SimpleFeatureType getFeatureType() {
					return featureType;
				}

				public SimpleFeature next() {
					feature = SimpleFeatureBuilder.build(featureType, new Object[featureType.getAttributeCount()], null);
					return feature;
				}

				public void write() throws IOException {
					try {
						int parameter = 1;
						for (int i = 0; i < srids.size(); i++) {
							Object value = feature.getAttribute(i);
							if (srids.get(i) != null) {
								insert.setBytes(parameter++, value == null ? null : new WKBWriter().write((Geometry) value));
								value = srids.get(i);
							}
							insert.setObject(parameter++, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
						}
						insert.executeUpdate();
					} catch (SQLException e) {
						throw new IOException(e);
					}
				}

				public boolean hasNext() {
					return false;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}

				public void close() throws IOException {
					try {
						insert.close();
					} catch (SQLException e) {
						throw new IOException(e);
					}
				}
			};
		}

		/** The EPSG code of the geometry's CRS, 0 without one. */
		private static int srid(AttributeDescriptor descriptor) throws FactoryException {
			CoordinateReferenceSystem crs = ((GeometryDescriptor) descriptor).getCoordinateReferenceSystem();
			Integer code = crs == null ? null : CRS.lookupEpsgCode(crs, true);
			return code == null ? 0 : code;
		}
	}
}
