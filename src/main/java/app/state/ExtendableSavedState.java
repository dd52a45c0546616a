/*
 * Saved view state that carries a map of named Bundles in addition to the state of the superclass.
 * The parcel is laid out as the superclass state, then the entry count, then all keys, then all
 * Bundles in the same order. The Parcel constructor reads back exactly that sequence and rebuilds
 * the map. CREATOR supplies both the plain and the class-loader creation paths, and both lead to
 * that constructor.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public final class ExtendableSavedState extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // The count read here sizes both arrays. readStringArray and readTypedArray require arrays
        // of exactly the length that was written.
        int readInt = parcel.readInt();
        String[] strArr = new String[readInt];
        parcel.readStringArray(strArr);
        Bundle[] bundleArr = new Bundle[readInt];
        parcel.readTypedArray(bundleArr, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(readInt);
        for (int index = 0; index < readInt; index++) {
            this.states.put(strArr[index], bundleArr[index]);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ExtendableSavedState{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" states=");
        sb.append(this.states);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Writing the superclass state first matches the AbsSavedState constructor, which reads it
        // before the subclass fields.
        parcel.writeParcelable(getSuperState(), flags);
        SimpleArrayMap<String, Bundle> stateMap = this.states;
        int count = stateMap.size();
        parcel.writeInt(count);
        String[] strArr = new String[count];
        Bundle[] bundleArr = new Bundle[count];
        // Keys and values are copied by the same index, so the key at position i pairs with the
        // Bundle at position i when the constructor reads them back.
        for (int index = 0; index < count; index++) {
            strArr[index] = stateMap.keyAt(index);
            bundleArr[index] = stateMap.valueAt(index);
        }
        parcel.writeStringArray(strArr);
        parcel.writeTypedArray(bundleArr, 0);
    }

    public ExtendableSavedState() {
        super(EMPTY_STATE);
        throw null;
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public final ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ExtendableSavedState(parcel, classLoader);
        }

        @Override
        public final ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }

        @Override
        public final ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }
    };
}
