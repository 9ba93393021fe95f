/*
 * Checks a user's credentials for a print queue by passing values from an attribute map to a
 * native mprint call, then reports the outcome to an optional receiver. run reads the address,
 * queue name, family name, language code, user name and password from mInfo. When every value
 * except the password is present, it calls the native check. The receiver gets one finish
 * notification on every path, with 0 for success and 1 otherwise.
 */
package jp.co.fenrovex.android.cnml.print.device.operation;

import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.device.jobattr.UserInfoAttribute;

import java.util.HashMap;

public class CNMLPrintCheckUserAuthenticationInfoOperation extends CancelableTask {
    private CheckUserAuthenticationInfoReceiver mReceiver = null;
    /**
     * Values are cast to String, or to Integer for the language code, so a value of another type
     * throws during lookup and the check fails.
     */
    private final HashMap<UserInfoAttribute, Object> mInfo;

    static {
        System.loadLibrary("mprint");
    }

    private static native boolean nativeCnopCNMLCPrintCheckUserAuthenticationInfo(
        String address, String cupsQueueName, String familyName, String userName,
        String password, int languageCode);

    //--------------------------------------------------------------------------------------------//
    // Public method
    //--------------------------------------------------------------------------------------------//

    public CNMLPrintCheckUserAuthenticationInfoOperation(HashMap<UserInfoAttribute, Object> info) {
        mInfo = info;
    }

    public void setReceiver(CheckUserAuthenticationInfoReceiver receiver) {
        mReceiver = receiver;
    }

    /**コールバック*/
    public interface CheckUserAuthenticationInfoReceiver {
        void checkUserAuthenticationInfoOperationFinishNotify(
            CNMLPrintCheckUserAuthenticationInfoOperation operation, int result);
    }

    //--------------------------------------------------------------------------------------------//
    // Override method or private method
    //--------------------------------------------------------------------------------------------//

    @Override
    public void run() {
        // Stays 1 for a null map, a missing required value, a failed lookup or a native check that
        // returns false.
        int result = 1;

        if (mInfo != null) {
            String address = null;
            String cupsQueueName = null;
            String familyName = null;
            Integer languageCode = null;
            String userName = null;
            String password = null;

            try {
                address = (String) mInfo.get(UserInfoAttribute.ADDRESS);
                cupsQueueName = (String) mInfo.get(UserInfoAttribute.CUPS_QUEUE_NAME);
                familyName = (String) mInfo.get(UserInfoAttribute.FAMILY_NAME);
                languageCode = (Integer) mInfo.get(UserInfoAttribute.LANGUAGE_CODE);
                userName = (String) mInfo.get(UserInfoAttribute.USER_NAME);
                password = (String) mInfo.get(UserInfoAttribute.PASSWORD);
            } catch (Throwable e) {
                // Any failed lookup makes the check fail
                userName = null;
                AppLog.logThrowable(e);
            }

            // The password is the only value not required here; the other five must all be
            // non-null.
            if (address != null &&
                    cupsQueueName != null &&
                    familyName != null &&
                    languageCode != null &&
                    userName != null) {
                if (password == null) {
                    // A missing password reaches the native check as an empty string rather than
                    // null.
                    password = "";
                }

                if (CNMLPrintCheckUserAuthenticationInfoOperation.
                        nativeCnopCNMLCPrintCheckUserAuthenticationInfo(
                                address, cupsQueueName, familyName, userName, password, languageCode)) {
                    result = 0;
                }
            }
        }

        // Also reached when mInfo is null, so the receiver hears back on every path of run.
        if (mReceiver != null) {
            mReceiver.checkUserAuthenticationInfoOperationFinishNotify(this, result);
        }
    }
}
