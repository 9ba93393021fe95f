/*
 * Carries an integer code and a message string through a Parcel so a QR code read result can
 * travel in a Bundle or Intent. writeToParcel writes the code and then the message, and CREATOR
 * rebuilds an instance through the private Parcel constructor, which reads them back in that same
 * order.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.qrcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * QRコード読取結果のバンドルクラス
 */
public class CNDEQrCodeResultBundle implements Parcelable {

    /** コード */
    public final int code;

    /** メッセージ */
    public final String message;

    public static final Creator<CNDEQrCodeResultBundle> CREATOR =
        new Creator<CNDEQrCodeResultBundle>() {
            @Override
            public CNDEQrCodeResultBundle createFromParcel(final Parcel in) {
                return new CNDEQrCodeResultBundle(in);
            }

            @Override
            public CNDEQrCodeResultBundle[] newArray(final int size) {
                return new CNDEQrCodeResultBundle[size];
            }
        };

    /**
     * Reads the int before the string, matching writeToParcel; swapping either side alone would
     * misread both fields.
     */
    private CNDEQrCodeResultBundle(final Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
    }

    public CNDEQrCodeResultBundle(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.message);
    }
}
