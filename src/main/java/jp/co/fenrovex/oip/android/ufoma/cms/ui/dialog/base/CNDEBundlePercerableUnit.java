package jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.<br>
 */
public class CNDEBundlePercerableUnit implements Parcelable {

    /**
     * Flatten this object into a Parcel. Nothing is written.<br>
     *
     * @param out
     *            Parcel.
     * @param flags
     *            Flags.
     */
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable.
     *
     * @return Always 0.
     */
    public int describeContents() {
        // Returns 0 because writeToParcel writes nothing, so there are never file descriptors to
        // report.
        return 0;
    }
}
