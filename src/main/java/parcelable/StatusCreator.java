package parcelable;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.ConnectionResult;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        PendingIntent pendingIntent = null;
        String statusMessage = null;
        ConnectionResult resolution = null;
        int statusCode = 0;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch ((char) header) {
                case '\u0001': {
                    statusCode = SafeParcelReader.readInt(parcel, header);
                } break;
                case '\u0002': {
                    statusMessage = SafeParcelReader.createString(parcel, header);
                } break;
                case '\u0003': {
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                } break;
                case '\u0004': {
                    resolution = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                } break;
                default: {
                    if (((char) header) != 1000) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        versionCode = SafeParcelReader.readInt(parcel, header);
                    }
                } break;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor taking the resolution is package-private in play-services-basement.
        return new Status(statusCode, statusMessage, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
