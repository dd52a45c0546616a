/*
 * Callback interface that receives a ResultData through onResult.
 */
package callbacks;

import results.ResultData;

public interface ResultCallback {
    void onResult(ResultData result);
}
