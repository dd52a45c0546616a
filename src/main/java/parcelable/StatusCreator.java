package parcelable;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import resolution.ResolutionInfo;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.j(parcel);
        int versionCode = 0;
        PendingIntent pendingIntent = null;
        String statusMessage = null;
        ResolutionInfo resolution = null;
        int statusCode = 0;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch ((char) header) {
                case '\u0001': {
                    statusCode = SafeParcelReader.g(parcel, header);
                } break;
                case '\u0002': {
                    statusMessage = SafeParcelReader.c(parcel, header);
                } break;
                case '\u0003': {
                    pendingIntent = SafeParcelReader.b(parcel, header, PendingIntent.CREATOR);
                } break;
                case '\u0004': {
                    resolution = SafeParcelReader.b(parcel, header, ResolutionInfo.CREATOR);
                } break;
                default: {
                    if (((char) header) != 1000) {
                        SafeParcelReader.i(parcel, header);
                    } else {
                        versionCode = SafeParcelReader.g(parcel, header);
                    }
                } break;
            }
        }

        SafeParcelReader.e(parcel, end);
        return new Status(versionCode, statusCode, statusMessage, pendingIntent, resolution);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
