/*
 * Holds vehicles keyed by id in a TreeMap by default, so getVehicleList comes out in ascending id
 * order unless a different map is set.
 */
package cz.dordatra.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VehicleMap{
    /**
     * Package-private, so other classes in this package can reach the map directly.
     */
    Map<Short, Vehicle> vehicleMap = new TreeMap<Short, Vehicle>();
    public VehicleMap() {
        super();
    }
    
    public VehicleMap(Map<Short, Vehicle> vehicleMap) {
        super();
        this.vehicleMap = vehicleMap;
    }

    public void setVehicleMap(Map<Short, Vehicle> vehicleMap) {
        this.vehicleMap = vehicleMap;
    }
    
    public void simpleAddVehicle(Vehicle vehicle){
        // A vehicle whose id is already stored replaces the earlier one.
        this.vehicleMap.put(vehicle.getId(), vehicle);
    }

    public Map<Short, Vehicle> getVehicleMap() {
        return vehicleMap;
    }
        
    public List<Vehicle> getVehicleList() {
        // The list is a new copy; adding to or removing from it leaves the map unchanged.
        List<Vehicle> vehicles = new ArrayList<Vehicle>(this.vehicleMap.values());
        return vehicles;
    }           
    
    public Vehicle getVehicle(short id) {
        return vehicleMap.get(id);
    }
}
