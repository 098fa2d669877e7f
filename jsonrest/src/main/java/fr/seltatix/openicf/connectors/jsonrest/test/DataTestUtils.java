package fr.seltatix.openicf.connectors.jsonrest.test;

import fr.seltatix.openicf.connectors.test.InputTestDataUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that turn JSON test resources into mocked HTTP bodies or parsed JSON.
 */
public class DataTestUtils {
	
	/** 
	 * Build a JSONObject from a JSON file, to mock a response from the REST connector 
	 */
	public static JSONObject buildJSONObjectFromItem(String resourceName) throws Exception {
        return new JSONObject(InputTestDataUtils.readFromResource(resourceName));
	}
	

	/** 
	 * Build a JSONArray from a JSON file, to mock a response from the REST connector 
	 */
	public static JSONArray buildJSONArrayFromItems(String resourceName) throws Exception {
        return new JSONArray(InputTestDataUtils.readFromResource(resourceName));
	}
	
	/** Build a JSONArray from a JSON file containing a single JSON object, 
	 * to mock the response from a resolve method */
	public static JSONArray buildJSONArrayFromSingleItem(String resourceName) throws Exception {
        // Wrapping the text in brackets lets a file with one object parse as a one-element array.
        return new JSONArray("[" + InputTestDataUtils.readFromResource(resourceName) + "]");
	}
	
	/** Returns a StringEntity built from a JSON file */
	public static StringEntity buildStringEntity(String resourceName) throws Exception {
		// Uses StringEntity's default content type and charset.
		return new StringEntity(InputTestDataUtils.readFromResource(resourceName));
	}

	/** Returns a StringEntity with the content of the first item in a collection */
	public static StringEntity buildStringEntityWithSingleItemFromMultipleItems(String resourceName) throws Exception {
		JSONArray results = buildJSONArrayFromItems(resourceName);
		// Keeps only index 0. An empty array in the file makes getJSONObject throw JSONException.
		return new StringEntity(results.getJSONObject(0).toString());
	}
}
