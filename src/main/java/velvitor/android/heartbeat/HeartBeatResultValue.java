/*
 * Concrete HeartBeatResultBase with value equality over the user agent and the date list.
 */
package velvitor.android.heartbeat;

import java.util.ArrayList;
import java.util.List;

public final class HeartBeatResultValue extends HeartBeatResultBase {
    public final String userAgent;
    public final List<String> usedDates;

    /**
     * Throws NullPointerException for a null userAgent; the list is stored as passed, so later
     * changes to it show through.
     */
    public HeartBeatResultValue(String str, ArrayList list) {
        if (str == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = str;
        this.usedDates = list;
    }

    @Override
    public final List<String> getUsedDates() {
        return this.usedDates;
    }

    @Override
    public final String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any HeartBeatResultBase with the same agent and dates counts as equal, compared through
        // its getters.
        if (!(obj instanceof HeartBeatResultBase)) {
            return false;
        }
        HeartBeatResultBase heartBeatResultBase = (HeartBeatResultBase) obj;
        if (!this.userAgent.equals(heartBeatResultBase.getUserAgent()) || !this.usedDates.equals(heartBeatResultBase.getUsedDates())) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes both field hashes, so objects that are equal under equals always get the same
        // hash.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public final String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
