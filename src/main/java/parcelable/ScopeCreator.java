/*
 * Rebuilds a Scope from a parcel in SafeParcel layout. It walks the field headers up to the
 * object's end, taking field 1 as the version and field 2 as the scope URI, and skips any other
 * field. A Scope is then built from the URI alone.
 */
package parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String scopeUri = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Casting to char keeps the header's low 16 bits, which hold the field id.
            char fieldId = (char) header;
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                scopeUri = SafeParcelReader.createString(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Throws if reading stopped anywhere other than the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Absent fields stay at version 0 and a null scope URI. Scope(int, String) is
        // package-private in play-services-basement, so the public constructor is used.
        return new Scope(scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        // Parcelable.Creator requires a typed array here for reading Scope arrays.
        return new Scope[size];
    }
}
