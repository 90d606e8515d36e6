/*
 * Holds operators keyed by their short id, a TreeMap by default, so getOperatorList returns them
 * in ascending id order, though a map passed in may order them differently.
 */
package cz.dordatra.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OperatorMap {
    private Map<Short, Operator> operatorMap = new TreeMap<Short, Operator>();

    public OperatorMap() {
        super();
    }

    public OperatorMap(Map<Short, Operator> operatorMap) {
        super();
        this.operatorMap = operatorMap;
    }

    public void setOperatorMap(Map<Short, Operator> operatorMap) {
        this.operatorMap = operatorMap;
    }
    
    public void simpleAddOperator(Operator operator){
        // A second operator with the same id replaces the first.
        this.operatorMap.put(operator.getId(), operator);
    }
    
    public Map<Short, Operator> getOperatorMap() {
        return operatorMap;
    }
    
    public List<Operator> getOperatorList() {
        List<Operator> operators = new ArrayList<Operator>(this.operatorMap.values());
        return operators;
    }
    
    public Operator getOperator(short id) {
        // Returns null for an unknown id; Parser passes that null on to the Vehicle.
        return operatorMap.get(id);
    }
}
