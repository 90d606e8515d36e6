/*
 * Turns server responses into VehicleMap objects. parseInit reads a JSON document with an
 * "operators" and a "vehicles" object, stores every operator in the parser's OperatorMap and then
 * builds vehicles that point to them; parseVehicles builds vehicles from regex matches and looks
 * operators up in that same map. Both return a new VehicleMap and leave the vehicleMap field
 * untouched, so operators must already be present, through parseInit or setOperatorMap, before
 * parseVehicles can link them.
 */
package cz.dordatra.backend;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Parser {
    private OperatorMap operatorMap = new OperatorMap();
    private VehicleMap vehicleMap = new VehicleMap();

    public Parser() {
        super();
    }

    public Parser(OperatorMap operatorMap) {
        super();
        this.operatorMap = operatorMap;
    }
    
    public Parser(OperatorMap operatorMap, VehicleMap vehicleMap) {
        super();
        this.operatorMap = operatorMap;
        this.vehicleMap = vehicleMap;
    }

    /**
     * JSON init parser.
     * 
     * @param jsonString
     * @return map of parsed vehicles
     */
    public VehicleMap parseInit(String jsonString) {
        VehicleMap vehiclesMap = new VehicleMap();

        try {
            JSONObject init = new JSONObject(new JSONTokener(jsonString));
            // Each nested value is read as text and parsed again as its own JSON object.
            JSONObject operators = new JSONObject(new JSONTokener(init.getString("operators")));
            JSONObject vehicles = new JSONObject(new JSONTokener(init.getString("vehicles")));

            JSONArray op_ids = operators.names();
            // toJSONArray(names) returns values in the order of the given keys, so index i pairs
            // key and value; for an empty object names() returns null and the loop below throws
            // NullPointerException, which the catch does not handle.
            JSONArray op_values = operators.toJSONArray(op_ids);
            JSONArray v_ids = vehicles.names();
            JSONArray v_values = vehicles.toJSONArray(v_ids);

            /* Parsing operators. */
            int i;
            // Operators are parsed first because each vehicle below looks up its operator by id in
            // this map.
            for (i = 0; i < op_ids.length(); i++) {
                JSONObject jOperator = new JSONObject(new JSONTokener(op_values.getString(i)));
                Operator operator = new Operator(jOperator);
                operatorMap.simpleAddOperator(operator);
            }

            /* Parsing vehicles. */
            for (i = 0; i < v_ids.length(); i++) {
                JSONObject jVehicle = new JSONObject(new JSONTokener(v_values.getString(i)));
                // An operator_id missing from the map gives the vehicle a null operator.
                Vehicle vehicle = new Vehicle(jVehicle, operatorMap.getOperator(Short.parseShort(jVehicle
                        .getString("operator_id"))));
                vehiclesMap.simpleAddVehicle(vehicle);
            }
        } catch (JSONException e) {
            // Any malformed or missing field aborts the whole parse; no partial map is returned.
            throw new RuntimeException("init exception", e);
        }
        return vehiclesMap;
    }

    /**
     * Parses vehicles from regex matches.
     * 
     * @param matcher
     * @return map of parsed vehicles
     */
    public VehicleMap parseVehicles(Matcher matcher) {
        VehicleMap vehiclesMap = new VehicleMap();
        while (matcher.find()) {
            Vehicle vehicle = new Vehicle();
            // Groups 1 and 2 must hold short values, or Short.parseShort throws
            // NumberFormatException out of this method.
            vehicle.setId(Short.parseShort(matcher.group(1)));
            vehicle.setOperator(operatorMap.getOperator(Short.parseShort(matcher.group(2))));
            vehicle.setName(matcher.group(3));
            String img = matcher.group(4);
            if (!img.isEmpty()) {
                // The regex "\\\\" matches one backslash: "a\b\c" splits into three parts and "c"
                // is kept, while a path with fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String[] parsedImg = img.split("\\\\");
                img = parsedImg[2];
            }
            vehicle.setImagePath(img);
            vehiclesMap.simpleAddVehicle(vehicle);
        }
        return vehiclesMap;
    }
    
    public void setOperatorMap(OperatorMap operatorMap) {
        this.operatorMap = operatorMap;
    }

    public OperatorMap getOperatorMap() {
        return operatorMap;
    }

    public void setVehicleMap(VehicleMap vehicleMap) {
        this.vehicleMap = vehicleMap;
    }

    public VehicleMap getVehicleMap() {
        return vehicleMap;
    }
}
