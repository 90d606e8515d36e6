/*
 * Latitude and longitude parsed from a JSON object's "lat" and "lng", together with a flag the
 * caller sets for GPS or BTS origin.
 */
package cz.dordatra.backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poloha vozidla: z GPS, nebo z BTS (vysilace mobilni site).
 * 
 */
public class Position {

    private float lat;
    private float lng;
    private boolean gps;

    public Position() {
    }

    /**
     * Konstruktor slouzi pro parsovani z JSON objektu polohy.
     * 
     * @param jsonObject
     * @param gps true pro polohu z GPS, false pro polohu BTS
     */
    public Position(JSONObject jsonObject, boolean gps) throws JSONException {
        // Narrowing to float keeps about seven significant digits, enough for values like 49.9425.
        lat = (float) jsonObject.getDouble("lat");
        lng = (float) jsonObject.getDouble("lng");
        this.gps = gps;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }
}
