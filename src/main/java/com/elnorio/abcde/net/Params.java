/*
 * Holds request parameters in a string-keyed map, filled by chained put calls or parsed from a
 * JSON object, and hands them out as JSON or as the name-value pairs that Net posts. putJson
 * stores a value's Gson JSON text instead of the object itself.
 */
package com.elnorio.abcde.net;

import com.google.gson.reflect.TypeToken;
import com.elnorio.abcde.Abcde;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Params {
    private Map<String,Object> prms;

    public static Params genParams()
    {
        return new Params();
    }
    public Params() {
        prms = new HashMap<>();
    }
    public Params(String map) {
        // Gson reads JSON numbers into Object values as Double, so {"n":1} stores 1.0 and is later
        // sent as "1.0".
        prms = Abcde.gson().fromJson(map, Params.getMapType());
    }
    public Params put(String name, Object val) {
        prms.put(name, val);
        return this;
    }
    public boolean has(String name) {
        return prms.containsKey(name);
    }
    public Params putJson(String name, Object val) {
        prms.put(name, Abcde.gson().toJson(val));
        return this;
    }
    public Object remove(String name) {
        return prms.remove(name);
    }

    public Map<String, Object> toMap() {
        // Returns the live internal map, so changes made through it change this instance.
        return prms;
    }

    public String toJson() {
        return Abcde.gson().toJson(prms);
    }

    @Override
    public String toString() {
        return Abcde.gson().toJson(prms);
    }

    public List<NameValuePair> toNameValuePairs() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(prms.size());
        for(Map.Entry<String,Object> m : prms.entrySet()) {
            // A null value makes toString throw a NullPointerException.
            nameValuePairs.add(new BasicNameValuePair(m.getKey(),m.getValue().toString()));
        }
        return nameValuePairs;
    }

    public static Type getMapType()
    {
        return new TypeToken<Map<String, Object>>(){}.getType();
    }
}
