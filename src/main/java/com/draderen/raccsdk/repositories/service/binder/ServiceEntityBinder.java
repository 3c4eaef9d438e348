/*
 * Turns server replies into domain objects: JSON objects become Service entities, a JSON object
 * holding a "services" array becomes a list of them, and an XML pull-parser stream becomes a
 * CraneStatus. The JSON methods read each known key and substitute a default when the key is
 * absent. The XML method walks the parser events once, holding the latest element text and
 * applying it to the CraneStatus when that element's end tag arrives.
 */
package com.draderen.raccsdk.repositories.service.binder;

import com.draderen.raccsdk.domain.entities.service.CraneState;
import com.draderen.raccsdk.domain.entities.service.CraneStatus;
import com.draderen.raccsdk.domain.entities.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ServiceEntityBinder {
	
	/**
	 * Absent keys fall back to -1 for numeric ids, rates and times, "" for text and 0.0 for
	 * coordinates, while a present key whose value has the wrong type makes the getter throw
	 * JSONException.
	 */
	public static Service convertJSONToService(JSONObject json) throws JSONException {
		Service s = new Service();
		
		s.setServiceID(json.has("id") ? json.getInt("id") : -1);
		s.setServiceExpedient(json.has("serviceId") ? json.getString("serviceId") : "");
		s.setInitTime(json.has("created") ? json.getInt("created") : -1);
		s.setCategoryID(json.has("category") ? json.getInt("category") : -1) ;
		s.setSubCategoryID(json.has("subcategory") ? json.getInt("subcategory") : -1);
		s.setUserLat(json.has("latitude") ? json.getDouble("latitude") : 0.0);
		s.setUserLong(json.has("longitude") ? json.getDouble("longitude") : 0.0);
		s.setUserAddress(json.has("address") ? json.getString("address") : "");
		// status
		int status = json.has("status") ? json.getInt("status") : 0;
		s.setStatus(status);
		
		s.setServiceRateStatus(json.has("rating_status") ? json.getInt("rating_status") : -1);
		s.setServiceRate(json.has("rating") ? json.getInt("rating") : -1);
		s.setServiceRateMessage(json.has("rating_message") ? json.getString("rating_message") : "");
		return s;
	}
	
	/**
	 * A missing "services" key throws JSONException; an empty array gives an empty list.
	 */
	public static List<Service> convertJSONToServices(JSONObject json) throws JSONException {
		List<Service> services = new ArrayList<Service>();
		
		JSONArray servicesArray = json.getJSONArray("services");
		for (int i = 0; i < servicesArray.length(); ++i) {
			// The cast throws ClassCastException if an element of the array is not a JSON object.
			services.add(convertJSONToService((JSONObject) servicesArray.get(i)));
		}
		
		return services ;
	}
	
	public static CraneStatus convertXmlPullParserToCraneStatus(XmlPullParser parser) throws Exception {
		
		CraneStatus craneStatus = new CraneStatus();
		try {
			// Parsing starts from whatever event the parser is on, so the caller must hand over a
			// parser already set to its input, and the loop consumes it up to END_DOCUMENT.
			int eventType = parser.getEventType();
			String aux = null;
			String name;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.START_TAG: {
					// Resetting the text on each start tag makes an element with no text content
					// apply "" rather than the text of an earlier element.
					aux = "";
					break;
				}
				case XmlPullParser.TEXT: {
					aux = parser.getText();
					break;
				}
				case XmlPullParser.END_TAG: {
					// Values are applied when their end tag is reached
					if (name.equals("expedient_code")) {
						craneStatus.setExpedientCode(aux);
					} else if (name.equals("customer_lat_long")) {
						// The value is expected as "lat,long", for example "41.38,2.17" gives
						// latitude 41.38 and longitude 2.17; text without a comma or with
						// non-numeric parts throws, and the exception reaches the caller.
						String[] coords = aux.split(",");
						double userLat = Double.parseDouble(coords[0]);
						double userLong = Double.parseDouble(coords[1]);
						
						craneStatus.setUserLat(userLat);
						craneStatus.setUserLong(userLong);
					} else if (name.equals("assistance_lat_long")) {
						String[] coords = aux.split(",");
						double craneLat = Double.parseDouble(coords[0]);
						double craneLong = Double.parseDouble(coords[1]);
						
						craneStatus.setCraneLat(craneLat);
						craneStatus.setCraneLong(craneLong);
					} else if (name.equals("eta")) {
						craneStatus.setETAInMin(aux);
					} else if (name.equals("status")) {
						// Matching ignores case, so "active" and "ACTIVE" both give ASSIGNED; any
						// other text, including "", gives NOT_DEFINED.
						if (aux.equalsIgnoreCase("ACTIVE")) {
							craneStatus.setState(CraneState.ASSIGNED) ;
						}
						else if (aux.equalsIgnoreCase("FINISHED")) {
							craneStatus.setState(CraneState.CLOSED) ;
						}
						else if (aux.equalsIgnoreCase("INACTIVE")) {
							craneStatus.setState(CraneState.NOT_ASSIGNED) ;
						}
						else {
							craneStatus.setState(CraneState.NOT_DEFINED) ;
						}
					} 
					break;
				}
				default: {
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			// The exception is printed and then rethrown, so callers still see every parse
			// failure.
			ex.printStackTrace();
			throw ex;
		}
		return craneStatus;
	}

}
