/*
 * Refreshes a printer's device options by querying printer information and then the user
 * authentication support type through native mprint calls. run reads the address, queue name,
 * family name, language code and address family from mInfo. If all five are present, it calls
 * nativeCnopGetPrinterInfo. Only when that call returns 0 does it ask for the authentication type
 * and record it as the "UserAuthenticationSupportType" option. The receiver gets one finish
 * notification on every path, with the option map, which may be empty, and the result code.
 */
package jp.co.fenrovex.android.cnml.print.device.operation;

import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.mobile.print.sdk.core.device.auth.AuthTypes;
import app.device.jobattr.AddressAttribute;
import net.evdelin.IpVersion;

import java.util.HashMap;

public class CNMLPrintUpdateDeviceOptionOperation extends CancelableTask {
    private UpdateDeviceOptionReceiver mReceiver = null;
    private final HashMap<AddressAttribute, Object> mInfo;

    static {
        System.loadLibrary("mprint");
    }

    private static native int nativeCnopGetUserAuthenticationSupportType(
        String address, long timeout, long addressFamily, String familyName);

    public static native int nativeCnopGetPrinterInfo(String address, String cupsQueueName,
                                                    String familyName, int langCode);

    /**コールバック*/
    public interface UpdateDeviceOptionReceiver {
        void updateDeviceOptionOperationFinishNotify(CNMLPrintUpdateDeviceOptionOperation operation,
                                                     java.util.HashMap<String, String> option,
                                                     int result);
    }

    //--------------------------------------------------------------------------------------------//
    // Public method
    //--------------------------------------------------------------------------------------------//

    public CNMLPrintUpdateDeviceOptionOperation(HashMap<AddressAttribute, Object> info) {
        mInfo = info;
    }

    public void setReceiver(UpdateDeviceOptionReceiver receiver) {
        mReceiver = receiver;
    }

    //--------------------------------------------------------------------------------------------//
    // Override method or private method
    //--------------------------------------------------------------------------------------------//

    @Override
    public void run() {
        final HashMap<AddressAttribute, Object> info = mInfo;
        // Passed to the receiver even when empty, so the receiver gets a map rather than null.
        final HashMap<String, String> option = new HashMap<>();
        // Stays 1 when mInfo is null or a required value is missing. Otherwise it holds the
        // printer-info return code, which the authentication query never changes.
        int result = 1;

        if (info != null) {
            String address = null;
            String cupsQueueName = null;
            String familyName = null;
            Integer languageCode = null;
            // If only the address-family cast throws, this default is kept and the queries still
            // run. A missing key instead yields null, and the queries are skipped.
            IpVersion addressFamily = IpVersion.UNSPECIFIED;

            try {
                address = (String) info.get(AddressAttribute.ADDRESS);
                cupsQueueName = (String) info.get(AddressAttribute.CUPS_QUEUE_NAME);
                familyName = (String) info.get(AddressAttribute.FAMILY_NAME);
                languageCode = (Integer) info.get(AddressAttribute.LANGUAGE_CODE);
                addressFamily = (IpVersion) info.get(AddressAttribute.ADDRESS_FAMILY);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            if (address != null &&
                    cupsQueueName != null &&
                    familyName != null &&
                    languageCode != null &&
                    addressFamily != null) {
                result = CNMLPrintUpdateDeviceOptionOperation.nativeCnopGetPrinterInfo(
                        address, cupsQueueName, familyName, languageCode);

                if (result == 0) {
                    // Runs only after the printer-info call has returned 0.
                    int userAuth =
                            CNMLPrintUpdateDeviceOptionOperation.
                                    nativeCnopGetUserAuthenticationSupportType(
                                            address, 100, addressFamily.value, familyName);
                    String val;
                    // A type outside AuthTypes.SUPPORTED adds no option at all, while a supported
                    // type other than 1, 2 or 3 is stored as "0". For example, 3 maps to "2" and 1
                    // maps to "1".
                    if (AuthTypes.SUPPORTED.contains(userAuth)) {
                        switch (userAuth) {

                            case 1:
                                val = "1";
                                break;
                            case 2:
                            case 3:
                                val = "2";
                                break;
                            default:
                                val = "0";
                        }
                        option.put("UserAuthenticationSupportType", val);
                    }
                }
            }
        }

        // Reached on every path, including a null mInfo, in which case the receiver gets an empty
        // map with result 1.
        if (mReceiver != null) {
            mReceiver.updateDeviceOptionOperationFinishNotify(this, option, result);
        }
    }
}
