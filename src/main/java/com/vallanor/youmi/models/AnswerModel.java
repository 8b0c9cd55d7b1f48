/*
 * Holds an answer's token, ids and text field, and renders itself as JSON text through
 * JsonSerializer.
 */
package com.vallanor.youmi.models;

import com.vallanor.youmi.parser.JsonSerializer;

import org.json.JSONObject;

public class AnswerModel extends Model{
    private static final long serialVersionUID = -7692690226213929131L;
    public String Token;
    public int CID;
    public String TextField;    
    public int QID;
    @Override
    public String toString() {
        JSONObject jobj;
        // Falls back to "{}" when the serializer returns null.
        String str = "{}";
        jobj= JsonSerializer.toJsonObject(this);
        if(jobj != null){
            str = jobj.toString();
        }
        return str;
    }
}
