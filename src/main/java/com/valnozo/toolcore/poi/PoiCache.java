package com.valnozo.toolcore.poi;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.location.geo.BoundingBox;

import com.valnozo.toolcore.collections.quadtree.QuadTree;
import com.valnozo.toolcore.parking.Parking;
import com.valnozo.toolcore.utils.FileUtils;
import com.valnozo.toolcore.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCache {
	private final HashMap<Long, IPoi> poisByHash = new HashMap<Long, IPoi>();
	private final Context context;
	private boolean loaded = false;
	
    private QuadTree storage = null;
    private boolean gridMode = true;

	
	public PoiCache(Context context) {
		super();
		this.context = context;
	}

	/****
	 * Restore POIs from the JSON cache file using Gson
	 */
	private void loadFromGson() {
		File cacheDir = FileUtils.getCacheDir(context);
		if (cacheDir != null) {
			File cache = new File(cacheDir, "poi.json");
			String json = null;
			FileInputStream input = null;
			try {
				input = new FileInputStream(cache);
				FileChannel channel = input.getChannel();
				// Whole file is memory-mapped and decoded with the default charset, the same one
				// FileWriter uses in saveToFile.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				json = Charset.defaultCharset().decode(buffer).toString();
			} catch (FileNotFoundException e) {
				Log.e("PoiCache", e.getMessage());
			} catch (IOException e) {
				Log.e("PoiCache", e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
					Log.e("PoiCache", e.getMessage());
				}
			}
			
			// An unreadable or missing file still counts as loaded, so callers do not retry.
			if (json == null) {
				loaded = true;
				return;
			}
			
			JsonParser jp = new JsonParser();
			JsonArray ja = null;
			try {
				ja = jp.parse(json).getAsJsonArray();
			} catch (JsonParseException ex) {
				Log.e("PoiCache", "Cannot parse POI cache: " + ex.getMessage());
			} catch (IllegalStateException ex) {
				Log.e("PoiCache", "POI cache is not an array: " + ex.getMessage());
			}
            ArrayList<IPoi> placesList = new ArrayList<IPoi>();
            if (ja != null) {
            	Gson gson = new Gson();
                for (int i = 0; i < ja.size(); i++) {
                	try {
                		JsonElement element = ja.get(i);
                		// Each element is parsed twice: first as Poi to read its type, then as
                		// Parking. Other types are dropped.
                		Poi poi = gson.fromJson(element, Poi.class);
                		if (poi.getType() == IPoi.POI_PARKING) {
                			Parking pl = gson.fromJson(element, Parking.class);
                			if (gridMode)
                				placesList.add(pl);
                			else
                				poisByHash.put(pl.getHash(), pl);
                		}
                	}
                	catch (JsonSyntaxException ex) {
                		// A malformed element is skipped; the rest of the array is still read.
                		Log.e("PoiCache", ex.getMessage());
                	}
                }
            	loaded = true;
            }

            // if Grid mode, add all points to grid
            if (gridMode && placesList.size() > 0) {
            	
            	// Bounds must be set before merging: the first call creates the quadtree, and its
            	// center becomes the reference for distance key 0.
            	updateBounds(placesList);

                mergePois(placesList, storage.getBounds().getCenter());
            }
            
		}
	
	}

	/****
	 * Restore POIs from JSON format file using integer coordinates
	 * @param filename JSON file to load POIs from
	 */
	private void loadFromJson(String filename) {
		long startTime = System.currentTimeMillis();

		if (filename == null)
			filename = "poi.json";
		File cacheDir = FileUtils.getCacheDir(context);
		if (cacheDir != null) {
			File cache = new File(cacheDir, filename);
			String json = null;
			FileInputStream input = null;
			try {
				input = new FileInputStream(cache);
				FileChannel channel = input.getChannel();
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				json = Charset.defaultCharset().decode(buffer).toString();
			} catch (FileNotFoundException e) {
				// this exception is expected when POI file does not yet exist
				Log.e("PoiCache", e.getMessage());
			} catch (IOException e) {
				// this one shows file read problems while loading or reading
				Log.e("PoiCache", e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
					Log.e("PoiCache", e.getMessage());
				}
			}

			if (json == null) {
				loaded = true;
				return;
			}
			
            // If the text is not a JSON array, loaded stays false and getPoisNear falls back to
            // loadFromGson.
            JSONArray ja = null;
            try {
            	ja = new JSONArray(json);
            }
            catch (JSONException ex) {
            	ja = null;
            }
            
            if (ja != null) {
                ArrayList<IPoi> placesList = new ArrayList<IPoi>();
                
                for (int i = 0; i < ja.length(); i++) {

                	JSONObject obj = null;
                	try {
                		obj = ja.getJSONObject(i);
                	}
                	catch (JSONException ex) {
                		// A non-object element ends the loop; later elements are ignored, but
                		// those already read are kept.
                		break;
                	}
                	
                	try {
                	if (JsonUtils.optInt("type", obj, -1) == IPoi.POI_PARKING) {
                			int lat = 0;
                			int lon = 0; 
                			try {
	                			// Coordinates are stored as strings; a missing key leaves that
	                			// coordinate at 0.
	                			String val = JsonUtils.optString("latE6", obj, null);
	                			if (val != null)
	                				lat = Integer.parseInt(val);
	                			
	                			val = JsonUtils.optString("lonE6", obj, null);
	                			if (val != null)
	                				lon = Integer.parseInt(val);
                			}
                			catch (NumberFormatException ex) {
                        		// A bad number skips only this element.
                        		Log.e("PoiCache", ex.getMessage());
                        		// skip coordinate set
                        		continue;
                        	}

                			Parking pl = new Parking(lat, lon, obj);
                			
                			if (gridMode)
                				placesList.add(pl);
                			else
                				poisByHash.put(pl.getHash(), pl);
                    	}
                	}
                	catch (NumberFormatException ex) {
                		
                	}
                }
                
                // if Grid mode, add all points to grid
                if (gridMode && placesList.size() > 0) {
                	
                	// Same order as in loadFromGson: bounds first, so storage is non-null for
                	// mergePois.
                	updateBounds(placesList);
    
                    mergePois(placesList, storage.getBounds().getCenter());
                }
                
            	loaded = true;
            }
			
		}
	}

	/**
	 * Pois must be non-empty; otherwise min and max stay at their sentinels. Box edges map as
	 * northWest = (minLon, maxLat) and southEast = (maxLon, minLat).
	 */
	private void updateBounds(List<IPoi> pois) {
		long minLon = Long.MAX_VALUE, maxLon = Long.MIN_VALUE, maxLat = Long.MIN_VALUE,
		     minLat = Long.MAX_VALUE, lon, lat;
		for (IPoi p : pois) {
			lon = p.getLongitudeE6();
			lat = p.getLatitudeE6();
			
			if (minLon > lon) minLon = lon;
			if (minLat > lat) minLat = lat;
			if (maxLon < lon) maxLon = lon;
			if (maxLat < lat) maxLat = lat;
		}
		
		if (storage != null) {
			synchronized(storage) {
				boolean realloc = false;
				BoundingBox box = storage.getBounds(); 
				// Each edge keeps the wider of the old and new values, so expandBounds receives
				// the union of both boxes.
				if (minLon < box.northWest.longitudeE6)
					realloc = true;
				else
					minLon = box.northWest.longitudeE6;
	
				if (minLat < box.southEast.latitudeE6)
					realloc = true;
				else
					minLat = box.southEast.latitudeE6;
	
				if (maxLon > box.southEast.longitudeE6)
					realloc = true;
				else
					maxLon = box.southEast.longitudeE6;
	
				if (maxLat > box.northWest.latitudeE6)
					realloc = true;
				else
					maxLat = box.northWest.latitudeE6;

				if (realloc) 
					storage.expandBounds(minLon, minLat, maxLon, maxLat);
			}
		}
		else {
			storage = new QuadTree(minLon, minLat, maxLon, maxLat);
		}
		
	}

	/****
	 * Save current cache to the cache directory file in JSON format
	 */
	private void saveToFile() {
		File cacheDir = FileUtils.getCacheDir(context);
		if (cacheDir != null && storage != null) {
			Gson gson = new Gson();
			ArrayList<IPoi> pois = new ArrayList<IPoi>();
			int count = 0;
			
			List<IPoi> store = storage.getAllPoints();
			if (store != null) {
				for (IPoi poi : store) {
					pois.add(poi);
					// Count is incremented after adding, so at most 1001 points are written.
					if (++count > 1000)
						break;
				}
	
				String jsonString = gson.toJson(pois);
				File cache = new File(cacheDir, "poi.json");
				
				FileWriter writer = null;
				try {
					// Existing poi.json is overwritten in full.
					cache.createNewFile();
					writer = new FileWriter(cache);
					writer.write(jsonString);
					writer.flush();
					writer.close();
				} catch (IOException e) {
					Log.e("PoiCache", e.getMessage());
				} finally {
					try {
						if (writer != null)
							writer.close();
					} catch (IOException e) {
						Log.e("PoiCache", e.getMessage());
					}
				}
			}	
		}
	
	}
	
	/****
	 * This method takes coordinate set list and tries to merge new PoIs to the quadtree. 
	 * If PoI already exists near given location, new data is added to old set, othewise,
	 * new POI is inserted to the grid.
	 * @param places
	 * @param location
	 */
	private void mergePois(List<IPoi> places, Location location) {
		synchronized (storage) {
			// try to load to grid without checking existence
			for (IPoi poi : places) {
				// A point at the exact same coordinates is updated rather than inserted twice.
				IPoi pnt = storage.getPointAt(poi.getLongitudeE6(), poi.getLatitudeE6(), null);
				if (pnt == null) {
					// Distance key 0 is set only for newly inserted points, and only when a
					// reference location is given.
					if (location != null)
						poi.setDistance(0, poi.distanceTo(location.getLatitude(), location.getLongitude()));
					storage.add(poi);
				}
				else {
					// could be costly
					pnt.update(poi);
				}
			}
		}
	}
	
	/****
	 * This method returns all points within given radius around center,
	 * loading the cache first if needed
	 * @param center - coordinates of the center
	 * @param radius - search radius
	 * @return list of the POI points or null
	 */
	public List<IPoi> getPoisNear(Location center, float radius) {
		// NOTE: it should be ok, because if it was loaded before, 
		// insertion of the same points few times should be ok too
		if (gridMode) {
			if (storage == null) {
				// Loaded lazily on first use. Gson is tried only if the JSON loader did not set
				// loaded.
				loadFromJson("poi.json");
				if (!loaded)
					loadFromGson();
			}
			
			// Still null when no file held any parking points.
			if (storage == null)
				return null;
		}
		else {
			if (poisByHash.size() == 0 && !loaded) { // means that we could have no parking points in grid, 
													 // so reload anyway if loaded before and got nothing
				loadFromJson("poi.json");
				if (!loaded)
					loadFromGson();
			}
		}

		BoundingBox searchBox = new BoundingBox(center, radius);
		
		long startTime = System.currentTimeMillis();
		
		List<IPoi> places;
		// Area arguments are ordered minLon, minLat, maxLon, maxLat, taken from the box corners.
		if (gridMode) 
			places = storage.getPointsInArea(searchBox.northWest.longitudeE6, searchBox.southEast.latitudeE6, searchBox.southEast.longitudeE6, searchBox.northWest.latitudeE6);
		else {
			places = new ArrayList<IPoi>();
			for (IPoi p : poisByHash.values()) {
				if (searchBox.containsCoords(p.getLatitude(), p.getLongitude()))
					places.add(p);
			}				
		}
		
		long searchTime = System.currentTimeMillis() - startTime;

		if (places != null) {
			return places;
		}
		
		return null;
	}
	
	/****
	 * Get single POI point by its encoded hash code
	 * @param hash - POI hash code
	 * @return corresponding POI point (or null if not found)
	 */
	public IPoi getPoi(long hash) {
		// Coordinates are recovered from the hash layout built in Poi.buildHash.
		long latE6 = Poi.decodeLatE6(hash);
		long lonE6 = Poi.decodeLonE6(hash);
		if (gridMode) {
			if (storage == null)
				return null;
			return storage.getPointAt(lonE6, latE6, null);
		}
		else {
			return poisByHash.get(hash);
		}
	}


	public void save() {
		saveToFile();
	}

}
