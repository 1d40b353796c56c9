/*
 * Extends a saved-state parcel with String-keyed Bundles. writeToParcel writes the parent's data,
 * then the entry count, then all keys, then all Bundles, and the private Parcel constructor reads
 * them back in that same order. CREATOR lets the framework rebuild an instance with or without a
 * class loader.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import t.g_2;

/**
 * Saved state that keeps one {@link Bundle} per key next to the parent's saved state.
 */
public class ExtendableSavedState extends g0.a_2 {

    @Override
    @NonNull
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Keys and Bundles go out as two parallel arrays, where index i of each comes from entry
        // i. For two entries a and b this writes 2, then {a, b}, then their two Bundles; with zero
        // entries it writes 0 and two empty arrays.
        final int size = states.size();
        dest.writeInt(size);
        final String[] keys = new String[size];
        // This local shadows the field, which is why the loop reads the field through this.states.
        final Bundle[] states = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.i(i);
            states[i] = this.states.m(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }

    @NonNull
    public final g_2<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new g_2<>();
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(@NonNull Parcel in) {
                    // Without a loader, null is handed on to the parent constructor.
                    return new ExtendableSavedState(in, null);
                }

                @Override
                @NonNull
                public ExtendableSavedState createFromParcel(@NonNull Parcel in,
                                                             ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                @NonNull
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    private ExtendableSavedState(
            @NonNull Parcel in,
            ClassLoader loader
    ) {
        super(in, loader);
        // The count is read first because both arrays must be sized before the reads fill them, so
        // reordering the writes in writeToParcel breaks this constructor.
        final int size = in.readInt();
        final String[] keys = new String[size];
        in.readStringArray(keys);
        final Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);
        this.states = new g_2<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }
}
