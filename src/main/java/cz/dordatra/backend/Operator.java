/*
 * Value object for a transport operator, parsed from a JSON object whose "id" and "name" are
 * strings; equality and hashing use both fields.
 */
package cz.dordatra.backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dopravce (operator), ke kteremu patri vozidla.
 * 
 */
public class Operator {

    private short id;
    private String name;

    public Operator() {
    }

    /**
     * Konstruktor slouzi pro parsovani z JSON objektu dopravce.
     * 
     * @param jsonObject
     */
    public Operator(JSONObject jsonObject) throws JSONException {
        // The id comes as a string and must parse as a short, from -32768 to 32767, or
        // NumberFormatException is thrown.
        id = Short.parseShort(jsonObject.getString("id"));
        name = jsonObject.getString("name");
    }

    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null name contributes 0; for example, id 2 with a null name hashes to
        // 62.
        return 31 * id + ((name == null) ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Operator))
            return false;
        Operator other = (Operator) obj;
        // Two operators are equal only when both the id and the name match, with null names equal
        // to each other.
        return id == other.id && (name == null ? other.name == null : name.equals(other.name));
    }
}
