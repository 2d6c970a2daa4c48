package nl.ralvanor.shapeprocessing.data.shapes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapesProcessor {


	public static void loadShapeToDB(File shapeFile, String host, int port, String database, String user, String password, String schema, FeatureToTable featureToTable, String encoding) throws Exception{
		Map<String, String> shapeLookup = new HashMap<String, String>();
		shapeLookup.put("url", shapeFile.toURI().toString());
		// A null or empty encoding leaves the charset unset, so the shapefile store's default
		// applies.
		if(encoding != null && !encoding.equals("")){
			shapeLookup.put("charset", encoding);
		}
		DataStore shapeStore = DataStoreFinder.getDataStore(shapeLookup);		
		
		Map<String, Object> pgDbLookup = new HashMap<String, Object>();
		pgDbLookup.put("dbtype", "postgis");
		pgDbLookup.put("host", host);
		pgDbLookup.put("port", port);
		pgDbLookup.put("database", database);
		pgDbLookup.put("user", user);
		pgDbLookup.put("passwd", password);
		pgDbLookup.put("schema", schema);
		
		DataStore dbStore;
		try {
			dbStore = DataStoreFinder.getDataStore(pgDbLookup);
		} catch(Exception e) {
			// loadShape would have disposed it
			if(shapeStore != null) shapeStore.dispose();
			throw e;
		}

		loadShape(shapeStore, dbStore, featureToTable);
	}
		
	/**
	 *  Shape Loader
	 *  
	 * @param shapeStore
	 * @param dataStore
	 * @param featureToTable
	 * @throws Exception 
	 */
	public static void loadShape(DataStore shapeStore, DataStore dataStore, FeatureToTable featureToTable) throws Exception {
		
		// Both stores are disposed in the finally block even when loading fails, so callers cannot
		// reuse them afterwards.
		try {
		
			//shapefile mag altijd maar 1 feature bevatten
			String typeName = shapeStore.getTypeNames()[0];
	
			SimpleFeatureSource featureSource = shapeStore.getFeatureSource(typeName);
	
			//Maak feature(s) aan
			List<SimpleFeatureType> targetFeatureTypes = getTargetFeatureTypes(featureSource, dataStore, typeName, featureToTable);
			for(SimpleFeatureType targetFeatureType : targetFeatureTypes){
				writeFeatures(featureSource, dataStore, targetFeatureType, featureToTable);
			}
	        
	        
		} finally {
	        if (dataStore != null) {
	        	dataStore.dispose();
	        }
	        
	        if(shapeStore != null){
	        	shapeStore.dispose();
	        }
		}
	}
	
	private static void writeFeatures(SimpleFeatureSource featureSource, DataStore dataStore, SimpleFeatureType targetFeatureType, FeatureToTable featureToTable) throws Exception {
        
		//ophalen van de features
		SimpleFeatureCollection featureSourceCollection = featureSource.getFeatures();
		SimpleFeatureIterator featureSourceIterator = featureSourceCollection.features();
		//write into the database a in memory feature (a feature kept in memory).
        Transaction transaction = new DefaultTransaction(targetFeatureType.getTypeName());
		FeatureWriter<?, ?> writer = dataStore.getFeatureWriterAppend(targetFeatureType.getTypeName(), transaction);
        int featureCount = 0;
        try {
		// Every source feature is appended to each target table, so a shapefile mapped to two
		// tables is read twice.
		while(featureSourceIterator.hasNext()){
			
			featureCount++;
			
			//get a feature from shapefile
			SimpleFeature sourceFeature = featureSourceIterator.next();
				
			//get a modifyable feature from the database
			SimpleFeature targetFeature = (SimpleFeature) writer.next();

			//conversion from type to type and write the new feature
			writeFeature(sourceFeature, targetFeature, targetFeatureType, featureToTable);

			//write
			writer.write();
			
			// Commits every 10000 features so earlier batches persist if a later write fails. For
			// example, 25000 features commit at 10000 and 20000, and the final commit adds the
			// last 5000.
			if((featureCount % 10000) == 0){
				transaction.commit();
			}
		}
		
            transaction.commit();
        } finally {
            transaction.close();
            writer.close();
            featureSourceIterator.close();
        }
	}
	
	private static void writeFeature(SimpleFeature sourceFeature, SimpleFeature targetFeature, SimpleFeatureType targetFeatureType, FeatureToTable featureToTable) throws Exception {
		
		//haal de corresponderende attributen op.
		//als er corresponderende attributen zijn: overzetten van naar attributen van targetfeature. dus nodig lijst attributen die overgezet moeten worden.
		Map<String, String> targetTableAttributes = getAttributes(targetFeatureType.getName().getLocalPart(), featureToTable);
		// Mapping keys are source attribute names and values are target column names. Unmapped
		// source attributes are dropped, and mapped names absent from the source are skipped.
		if(targetTableAttributes != null && targetTableAttributes.size() > 0){ //er zijn corresponderende attributen
			//attributen overzetten:
			Set<String> attributes = targetTableAttributes.keySet();
			
			//trek array met de attributen van de source records ontwerp
			Set<String> sourceProperties = new HashSet<String>();
			for(Property sourceProperty : sourceFeature.getProperties()){
				sourceProperties.add(sourceProperty.getName().getLocalPart());
			}
			
			for(String attribute : attributes){
				if(sourceProperties.contains(attribute)){ //als attribuut bekend is in record dan uitvoeren anders negeren
					targetFeature.setAttribute(targetTableAttributes.get(attribute), createNullFromEmptyString(sourceFeature.getAttribute(attribute)));
				}
			}
			
		} else { // er zijn geen corresponderende attributen voor deze featuretype waardoor je alles overzet. Dan zijn target en source attributen gelijk aan elkaar.
			// Without a mapping every source attribute is copied to the column of the same name,
			// or else of that name in lower case.
			for(Property sourceProperty : sourceFeature.getProperties()){
				String attribute = sourceProperty.getName().getLocalPart();
				targetFeature.setAttribute(targetFeature.getProperty(attribute) != null ? attribute : attribute.toLowerCase(), createNullFromEmptyString(sourceFeature.getAttribute(attribute)));
			}
		}
		
	}

	/**
	 * Only the exact empty string becomes null; whitespace and all other values pass through
	 * unchanged.
	 */
	private static Object createNullFromEmptyString(Object valueToCheck){
		if("".equals(valueToCheck)){
			return null;
		}
		return valueToCheck;
	}
		
	
	/**
	 * A table with a mapping that does not exist yet gets a type built from the mapped source
	 * attributes, keeping their descriptor settings and the source CRS. An existing table keeps
	 * its database schema. A table without a mapping copies the whole source schema under the
	 * table name.
	 */
	private static List<SimpleFeatureType> getTargetFeatureTypes(SimpleFeatureSource featureSource, DataStore dataStore, String sourceTypeName, FeatureToTable featureToTable) throws Exception{

		List<String> targetTables = getTables(sourceTypeName, featureToTable);
		List<SimpleFeatureType> simpleFeatureTypes = new ArrayList<SimpleFeatureType>();
		
		for(String targetTable: targetTables){
			SimpleFeatureType simpleFeatureType = null;
			
			// controle op bestaan create table
			List<String> typeNamesList = Arrays.asList(dataStore.getTypeNames());
			
			//Als het target bestand geen lijst van kolommen mee maakt zal alles overgezet worden. Type moet dan ook alles krijgen.

			//als geen kolommen reeks dan moet tabel gewoon aangemaakt worden
			Map<String, String> targetTableAttributes = getAttributes(targetTable, featureToTable);
			if(targetTableAttributes!=null){
				
				if(!typeNamesList.contains(targetTable)){
					SimpleFeatureTypeBuilder featureBuilder = new SimpleFeatureTypeBuilder();
					featureBuilder.setName(targetTable);
		            featureBuilder.setNamespaceURI(featureSource.getSchema().getName().getNamespaceURI());
		            
		            CoordinateReferenceSystem sourceCRS = featureSource.getSchema().getCoordinateReferenceSystem();
		            featureBuilder.setCRS(sourceCRS);

		            List<AttributeDescriptor> attributeSourceDescriptions = featureSource.getSchema().getAttributeDescriptors();
					Set<String> keys = targetTableAttributes.keySet();
					for(AttributeDescriptor attributeSourceDescription: attributeSourceDescriptions){
						
						if(keys.contains(attributeSourceDescription.getName().getLocalPart())){ // check op bestaan in mapping tabel
							String attributeName = targetTableAttributes.get(attributeSourceDescription.getName().getLocalPart());
							
							AttributeTypeBuilder builder = new AttributeTypeBuilder();
							builder.init(attributeSourceDescription);
							builder.setName(attributeName);

							featureBuilder.add(builder.buildDescriptor(attributeName));
						}
					}
					
					//build the simple feature type
					simpleFeatureType = featureBuilder.buildFeatureType();
				}
				else{
					simpleFeatureType = dataStore.getSchema(targetTable);
				}
				
			} else {
				simpleFeatureType = DataUtilities.createSubType(featureSource.getSchema(), null, featureSource.getSchema().getCoordinateReferenceSystem(), targetTable, null);
			}

			simpleFeatureTypes.add(simpleFeatureType);
				

			
			//create the table if it does not exist yet
			if(!typeNamesList.contains(simpleFeatureType.getTypeName()))
			{
				dataStore.createSchema(simpleFeatureType);
			}
			
			
		    
		}

		return simpleFeatureTypes;
	}
	
	/**
	 * Patterns match anywhere in the name because find() is used. If several patterns match, the
	 * last one in the map's iteration order wins. No match yields an empty list, so nothing is
	 * written.
	 */
	private static List<String> getTables(String sourceTypeName, FeatureToTable featureToTable) throws Exception{
		List<String> tables = null;
		
		Set<String> patternStrings = featureToTable.getFeatureToTables().keySet();
		for(String patternString : patternStrings){
			
	        // Create a Pattern object
	        Pattern pattern = Pattern.compile(patternString);

	        // Now create matcher object.
	        Matcher matcher = pattern.matcher(sourceTypeName);
	        
	        // take the tables of the matching pattern
	        if (matcher.find()) {
	            tables = featureToTable.getFeatureToTables().get(patternString);
	        } 
		}
		
		if(tables == null) tables = new ArrayList<String>();
		
		return tables;
	}

	/**
	 * Lookup is by exact table name. Null means no definition, while an empty definition is
	 * returned as an empty map.
	 */
	private static Map<String, String> getAttributes(String targetTable, FeatureToTable featureToTable) throws Exception{
		//mogelijke wildcards : op dit moment niet voor deze onderdelen
		
		if (featureToTable.getTableDefinitions().containsKey(targetTable)){
			return featureToTable.getTableDefinitions().get(targetTable);
		} 
		else {
			return null;
		}
	}
}
