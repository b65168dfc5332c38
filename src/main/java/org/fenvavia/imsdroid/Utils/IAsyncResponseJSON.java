/*
 * Callback set for asynchronous requests: JSON-array results, success and error notices keyed by
 * RequestIdentifier, and hashTemp variants. HashTempRenewal calls processFinishSuccessHashTemp
 * after saving a new hashTemp.
 */
package org.fenvavia.imsdroid.Utils;

import org.json.JSONArray;

public interface IAsyncResponseJSON {
    void processFinishJSON(JSONArray p_JSONArray);
    void processFinishJSON(JSONArray p_JSONArray, RequestIdentifier p_requestIdentifier);
    void processFinishSuccess(RequestIdentifier p_requestIdentifier);
    void processFinishError(RequestIdentifier p_requestIdentifier);
    void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier);
    void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier);
    void processJSONError(String errorCode);

}
