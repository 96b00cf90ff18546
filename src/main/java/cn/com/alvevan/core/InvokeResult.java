/*
 * Wraps the JSON reply of a remote call. Success means a "retCode" field holding Integer 0, and
 * the "result" field is exposed only on success.
 */
package cn.com.alvevan.core;

import org.json.JSONException;
import org.json.JSONObject;

public class InvokeResult {

    private JSONObject originalResult;

    public InvokeResult(JSONObject originalResult) {
        this.originalResult = originalResult;
    }

    /**
     * Returns null when the call failed, when the reply has no "result" field, or when reading it
     * throws.
     */
    public Object getResult() {
        Object result = null;
        if (isSucceed()) {
            try {
                if (originalResult != null && originalResult.has("result"))
                    result = originalResult.get("result");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public Object getRetCode() {
        Object retCode = null;
        try {
            retCode = (originalResult != null ? originalResult.get("retCode")
                    : null);
        } catch (JSONException e) {
        }
        return retCode;
    }

    public JSONObject getOriginalResult() {
        return originalResult;
    }

    /**
     * A null reply gives false. A reply with no retCode makes get throw, and the catch treats that
     * as 0, so the reply counts as success. A 0 held as a Long or as the string "0" fails the
     * Integer check.
     */
    public boolean isSucceed() {
        boolean succeed = false;
        Object retCode;
        try {
            retCode = (originalResult != null ? originalResult.get("retCode")
                    : null);
        } catch (JSONException e) {
            retCode = new Integer(0);
        }
        succeed = (retCode instanceof Integer) && (retCode.equals(new Integer(0)));
        return succeed;
    }
}
