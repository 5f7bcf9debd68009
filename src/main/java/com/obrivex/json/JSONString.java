package com.obrivex.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code> 
 * method so that a class can change the behavior of 
 * <code>JSONObject.toString()</code>, <code>JSONArray.toString()</code>,
 * <code>JSONWriter.value(Object)</code>, and <code>JSONStringer.value(Object)</code>.
 * The <code>toJSONString</code> method will be used instead of the default behavior
 * of using the Object's <code>toString()</code> method.
 */

public interface JSONString {
    
    /**
     * The <code>toJSONString</code> method allows a class to change the behavior
     * of <code>JSONObject.toString()</code>, <code>JSONArray.toString()</code>,
     * <code>JSONWriter.value(Object)</code>, and <code>JSONStringer.value(Object)</code>.
     * The <code>toJSONString</code> method will be used instead of the default behavior
     * of using the Object's <code>toString()</code> method and will be used in place
     * of the default JSON formatting.
     */
    String toJSONString();
}
