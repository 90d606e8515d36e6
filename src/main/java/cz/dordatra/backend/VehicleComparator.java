/*
 * Orders vehicles by their operator's id ascending, and by name within one operator.
 */
package cz.dordatra.backend;

import java.util.Comparator;

/**
 * 
 * Implementace porovnani vozidel.
 * 
 */

public class VehicleComparator implements Comparator<Vehicle>{
    
    @Override
    public int compare(Vehicle vehicle1, Vehicle vehicle2) {
        // For Vehicle-typed arguments instanceof fails only on null, so null arguments raise
        // IllegalArgumentException; a null operator or name still throws NullPointerException
        // below.
        if ( ! (vehicle1 instanceof Vehicle) || ! (vehicle2 instanceof Vehicle) ) {
            throw new IllegalArgumentException("Vehicle");
        }
        
        if (vehicle1.getOperator().getId() > vehicle2.getOperator().getId())
            return 1;
        else if (vehicle1.getOperator().getId() == vehicle2.getOperator().getId())
            return vehicle1.getName().compareTo(vehicle2.getName());
            
        else return -1;
    }
}
