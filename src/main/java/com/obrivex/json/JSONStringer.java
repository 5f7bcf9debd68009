package com.obrivex.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a convenience object that uses a <code>StringWriter</code> to 
 * build up a JSON string with a couple of convenience methods.
 * 
 * <p>It is used as follows:</p>
 * 
 * JSONStringer stringer = new JSONStringer();<br/>
 * String result = stringer.value(array).value(obj).toString();
 *
 */
public class JSONStringer extends JSONWriter {
    
    public JSONStringer() {
        super(new StringWriter());
    }
    
    public String toString() {
        // Returns null until the writer's mode is 'd'; only then is the accumulated string handed
        // back.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
