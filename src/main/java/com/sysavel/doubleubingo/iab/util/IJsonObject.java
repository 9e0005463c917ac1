/*
 * Contract for objects that can render themselves as an org.json JSONObject via toJsonObject().
 */
package com.sysavel.doubleubingo.iab.util;

import org.json.JSONObject;

public interface IJsonObject {
    public JSONObject toJsonObject();
}
