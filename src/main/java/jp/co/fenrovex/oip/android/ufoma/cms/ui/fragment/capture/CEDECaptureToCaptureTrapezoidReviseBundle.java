package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bundle holding two strings, passed via a Parcel.<br>
 * <br>
 */
public class CEDECaptureToCaptureTrapezoidReviseBundle implements Parcelable {

    /** The second value.<br> */
    public String second;

    /** The first value.<br> */
    public String first;

    /**
     * Creator.<br>
     */
    public static final Parcelable.Creator<CEDECaptureToCaptureTrapezoidReviseBundle>
    CREATOR = new Parcelable.Creator<CEDECaptureToCaptureTrapezoidReviseBundle>() {

        /**
         * Create the bundle.<br>
         *
         * @param source
         *            Parcel.
         * @return The bundle.
         */
        public CEDECaptureToCaptureTrapezoidReviseBundle createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new CEDECaptureToCaptureTrapezoidReviseBundle(source);
        }

        /**
         * Create an array.<br>
         *
         * @param size
         *            Size of an array.
         * @return The array.
         */
        public CEDECaptureToCaptureTrapezoidReviseBundle[] newArray(int size) {
            return new CEDECaptureToCaptureTrapezoidReviseBundle[size];
        }
    };

    /**
     * Constructor.<br>
     *
     * @param first
     *            First value.
     * @param second
     *            Second value.
     */
    public CEDECaptureToCaptureTrapezoidReviseBundle(String first, String second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Constructor.<br>
     *
     * @param source
     *            Parcel.
     */
    public CEDECaptureToCaptureTrapezoidReviseBundle(Parcel source) {
        // The read order must match writeToParcel, first then second. Swapping either side would
        // exchange the two values without any error.
        this.first = source.readString();
        this.second = source.readString();
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable.*
     */
    public int describeContents() {
        // Returns 0 because only strings are written, never file descriptors.
        return 0;
    }

    /**
     * Flattening this object at a specified Parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Null values are written as null and read back as null by the Parcel constructor.
        dest.writeString(this.first);
        dest.writeString(this.second);
    }
}
