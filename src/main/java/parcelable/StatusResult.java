/*
 * Interface for results that expose a Play services Status through getStatus.
 */
package parcelable;

import com.google.android.gms.common.api.Status;

public interface StatusResult {
    Status getStatus();
}
