/*
 * Holds the print-job settings for one printer and splits keys between two stores. Keys that
 * JobAttributes gives an id are read and written through a native settings object that the
 * constructor creates over JNI. All other keys live in the Java string fields below. getValue,
 * getContents and isEnabled reach native keys through createItemList, which fetches one key's
 * native list, converts each value with nativeToValue and caches the result in mLastKey,
 * mLastValue and mLastItemList. setValue validates a value, converts it back with valueToNative,
 * writes it natively and clears that cache. terminate releases the native handle.
 */
package jp.co.fenrovex.android.cnml.print.device;

import app.image.ImageUtils;

import android.os.Build;

import app.device.discovery.KeyValueSource;
import app.device.discovery.SearchParams;
import app.device.jobattr.AddressAttribute;
import app.device.jobattr.JobAttributes;
import app.device.option.OptionState;
import app.device.option.values.BooleanOptions;
import app.device.option.values.NormalMinOptions;
import app.device.option.values.OnOffOptions;
import app.device.option.values.OrientationOptions;
import app.device.option.values.PageLayoutOptions;
import app.device.option.values.ResolutionOptions;
import app.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.print.device.type.setting.CNMLPrintSettingPageSizeType;

public class CNMLPrintSetting implements KeyValueSource {
    static {
        // Loads the library behind every native method declared below; if it cannot be found, the
        // class fails to initialize with UnsatisfiedLinkError.
        System.loadLibrary("mprint");
    }

    /**
     * Settings with no JobAttributes id are kept only in these strings, through setLocalVal and
     * getLocalVal. The initial values are what getValue reports before any setValue call;
     * mUserName starts as the device model name.
     */
    private String mUserName;
    private String mMarginType = "Normal";
    /**
     * Both ends of the range start at PRINT_RANGE_VALUE_MIN, so the initial range is 1 to 1.
     * checkFineValue tests each new end against the other stored end. For example, setting From to
     * "3" while To is still "1" fails 3 <= 1 and is rejected, so To must be raised first.
     */
    private String mPrintRangeFrom = String.valueOf(PRINT_RANGE_VALUE_MIN);
    private String mPrintRangeTo = String.valueOf(PRINT_RANGE_VALUE_MIN);
    private String mNumberUp = "1UP";
    private String mCheckUserWhenSecured = "Off";
    private String mResolution = "300dpi";
    private String mDomainName = "";
    private String mUnusedPageRange = "False";
    private String mPageOrientation = "Auto";

    /**
     * Only changed by setPdlDebugMode, which ignores null, so this is never null.
     */
    private OptionState mPdlDebugMode = OptionState.OFF;

    /**
     * A null family name marks a setting with no printer behind it. In that state getContents
     * returns null, setValue returns false, and getValue and isEnabled answer only for PageSize.
     */
    public final String mFamilyName;
    /**
     * Chooses the family name in the constructor: 0 uses the printer's family name, 1 uses its PDF
     * direct family name, and any other value leaves mFamilyName null.
     */
    public final int mSettingType;
    /**
     * Handle passed to every native call. It stays null when there is no printer, no family name,
     * or nativeCnopSettingsNew returned null, and terminate sets it back to null.
     */
    private Object mNativeObject = null;

    /**
     * Only stored and returned by its accessor pair.
     */
    private boolean mChangeStapleLocationFor2up = false;

    /**
     * Returns the choices for a key as SearchParams items. Returns null when there is no family
     * name, when the key is a document attribute, or when a native key yields no items.
     */
    public List<SearchParams> getContents(final String key) {
        if (mFamilyName == null) {
            return null;
        }

        if (key != null && JobAttributes.DOCUMENT_ATTRIBUTES.contains(key)) {
            return null;
        }

        // For local keys the list is built from a fixed option set, with every item enabled and
        // only the value equal to the stored field marked selected. A local key not handled below
        // gives an empty list rather than null.
        if (!JobAttributes.hasId(key)) {
            List<SearchParams> res = new ArrayList<>();
            if ("NumberUpInDocument".equals(key)) {
                List<String> list = new ArrayList<>(PageLayoutOptions.values);
                final String select = mNumberUp;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            if ("CheckUserWhenSecured".equals(key)) {
                List<String> list = new ArrayList<>(OnOffOptions.values);
                final String select = mCheckUserWhenSecured;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            if ("MarginType".equals(key)) {
                List<String> list = new ArrayList<>(NormalMinOptions.values);
                final String select = mMarginType;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            if ("Resolution".equals(key)) {
                List<String> list = new ArrayList<>(ResolutionOptions.values);
                final String select = mResolution;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            if ("UnusedPageRange".equals(key)) {
                List<String> list = new ArrayList<>(BooleanOptions.values);
                final String select = mUnusedPageRange;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            if ("PageOrientation".equals(key)) {
                List<String> list = new ArrayList<>(OrientationOptions.values);
                final String select = mPageOrientation;
                for (String text : list) {
                    res.add(createSettingItem(key, text, select));
                }
            }
            return res;
        }

        // For native keys the list comes from the cache that createItemList refreshes. That list
        // holds only items that were enabled and had a known id, so every returned item is
        // enabled.
        List<NativeItem> list = null;
        if (createItemList(key)) {
            list = mLastItemList;
        }

        if (list != null) {
            final int count = list.size();
            if (0 < count) {
                // A value that nativeToValue could not map is null, and it is still passed on as
                // an item here.
                List<SearchParams> param = new ArrayList<>(count);
                for (NativeItem item : list) {
                    if (item != null) {
                        param.add(new SearchParams(key, item.mValue, item.mEnable, item.mSelect));
                    }
                }
                return param;
            }
        }

        return null;
    }

    /**
     * Validates and stores one setting. It returns the native write result, so a local key returns
     * false even after setLocalVal has stored the value. Order matters: the enabled check, the
     * empty check, the unchanged-value check and the fixed-value check all run before any store.
     */
    public boolean setValue(final String key, String newValue) {
        if (mFamilyName == null)
            return false;

        if (key == null)
            return false;

        /*
         * 無効な項目は更新しない
         */
        if (!isEnabled(key)) {
            return false;
        }

        /*
         * 空文字列を許可しないキーの場合
         */
        boolean emptyEnable = isEmptyEnable(key);
        if (!emptyEnable && ImageUtils.isEmptyString(newValue)) {
            return false;
        }

        /*
         * 現在値の取得
         */
        final String curval = getValue(key);

        /*
         * 現在値が同じ場合には更新されない
         */
        if (!emptyEnable && ImageUtils.equalsNullable(newValue, curval)) {
            return false;
        }

        /*
         * 定型値ではない場合無視する。
         */
        if (!checkFineValue(key, newValue)) {
            return false;
        }

        /*
         * 用紙サイズ。存在しない用紙サイズのときは代替値に置き換える。
         */
        if ("PageSize".equals(key)) {
            List<SearchParams> list = getContents(key);
            if (list != null) {
                boolean foundSize = false;
                for (SearchParams item : list) {
                    if (item != null && ImageUtils.equalsNullable(newValue, item.address)) {
                        foundSize = true;
                    } else {
                        foundSize = false;
                    }

                    if (foundSize == true) {
                        break;
                    }
                }

                if (foundSize == false) {
                    List<String> curlist = new ArrayList<>();
                    for (SearchParams item : list) {
                        curlist.add(item.address);
                    }

                    /*
                     * Ledgerと11x17の相互置換
                     */
                    if ("Ledger".equals(newValue) && curlist.contains("11x17")) {
                        newValue = "11x17";
                    } else if ("11x17".equals(newValue) && curlist.contains("Ledger")) {
                        newValue = "Ledger";
                    } else {
                        /*
                         * 一覧に無いPageSizeの場合、デフォルトに変更する。
                         */
                        newValue = CNMLPrintSettingPageSizeType.getDefault();
                    }
                }
            }
        }

        boolean upd = false;
        // An id of 0 or below writes nothing, leaving upd false.
        if (JobAttributes.hasId(key)) {

            /*
             * キーに対応するIDの取得と更新対象か判定
             */
            final int id = JobAttributes.getId(key);
            if (id > 0) {

                /*
                 * SecuredPasswordなどの文字列を除くと、空文字列にできないため
                 */
                String cnopVal = valueToNative(key, newValue);
                if (!emptyEnable && ImageUtils.isEmptyString(cnopVal)) {
                    return false;
                }

                /*
                 * JNI経由でのCNMLへの値のセット
                 */
                upd = nativeCnopSettingsSetValue(id, cnopVal, mNativeObject);
                AppLog.logMessage(2, this, "setValue", "排他フラグ：" + upd);

                /*
                 * キャッシュを再設定させる
                 */
                mLastKey = null;
                mLastValue = null;
                mLastItemList = null;
            }

        } else {
            setLocalVal(key, newValue);
        }

        /**
         * ジョブタイプをストアにした際、ユーザーボックス指定が不正なら0とする.
         */
        if ("JobExecMode".equals(key) && "Store".equals(newValue)) {
            if (!checkFineValue("UserBox", getValue("UserBox"))) {
                setValue("UserBox", String.valueOf(USER_BOX_VALUE_MIN));
            }
        }

        return upd;
    }

    /**
     * キーに対応する構成要素リストを取得し、キャッシュする。
     * 
     * @param key Search Key
     * @return 成功失敗
     */
    private boolean createItemList(final String key) {

        /*
         * nullチェック
         */
        if (key == null) {
            return false;
        }

        /*
         * 構成要素リストに存在しなければ取得できないことが確定
         */
        if (!JobAttributes.hasId(key)) {
            return false;
        }

        List<NativeItem> newList = new ArrayList<NativeItem>();
        NativeItem[] list = null;

        String newValue = null;
        // The cache holds one key only. On a hit, no native call is made, list stays null, and the
        // cache block below is skipped, so the earlier mLastValue and mLastItemList remain in
        // place and true is returned.
        final boolean hit = key.equals(mLastKey); // ヒットフラグ
        if (!hit) {
            /*
             * キーに対応するIDの取得と更新対象か判定
             */
            final int id = JobAttributes.getId(key);
            if (id < 0) {
                return false;
            }
            // A null native result leaves an empty item list and a null current value in the
            // cache.
            list = nativeCnopSettingsGetDataList(id, mNativeObject);
        }

        if (list != null) {
            for (final NativeItem item : list) {
                if (item != null) {
                    final int id = item.mKey;

                    /*
                     * キー取得
                     */
                    final String itemKey = JobAttributes.ID_TO_NAME.get(id);
                    // Items are named through their own id, not the requested key, and items with
                    // an unknown id or that are disabled are dropped.
                    if (itemKey == null) {
                        continue;
                    }
                    if (!item.mEnable) {
                        continue;
                    }

                    /**
                     * ネイティブの値を画面に向けたものに変換
                     */
                    item.mValue = nativeToValue(itemKey, item.mValue);

                    // For document attributes every kept item overwrites newValue, so the last one
                    // wins. For other keys the selected item supplies the value, and if none is
                    // selected the cached value is null.
                    if (JobAttributes.DOCUMENT_ATTRIBUTES.contains(key)) {
                        newValue = item.mValue;
                    } else if (item.mSelect) {
                        newValue = item.mValue;
                    }
                    newList.add(item);
                }
            }
        }

        /*
         * キャッシュに無い場合は記憶する
         */
        if (!hit) {
            /*
             * 再利用のため現在値を記憶
             */
            mLastKey = key;
            mLastValue = newValue;
            mLastItemList = newList;
        }
        return true;
    }

    /**
     * Builds the native settings for a printer in a fixed order. It sets the data path, creates
     * the native object, sets the long-paper, locale, user-management and update flags, runs the
     * native update, and only then calls initDefaultVaule, whose setValue calls need the native
     * object ready.
     */
    public CNMLPrintSetting(CNMLPrinter printer, final int type) {
        this.mUserName = android.os.Build.MODEL;
        this.mSettingType = type;
        if (printer == null) {
            mFamilyName = null;
            return;
        }

        switch (type) {
        case 0:
            mFamilyName = printer.getFamilyName();
            break;
        case 1:
            mFamilyName = printer.getPdfDirectFamilyName();
            break;
        default:
            mFamilyName = null;
            break;
        }

        if (mFamilyName == null) {
            return;
        }

        CNMLUtil.setDataPathToNative();

        String address = null;
        String queue = null;
        int lang_cd = 0;
        // JPEG BDL is requested only for a printer that was found rather than registered by hand,
        // that supports it, and that is not a color device.
        boolean isBdlJpg = !printer.isManuallyRegister()
                && printer.isBDLJpegSupport() && !printer.isColor();
        HashMap<AddressAttribute, Object> printerInfo = printer.getDeviceOptionParams();
        // The reads run in order inside one try. If LANGUAGE_CODE is absent, unboxing null throws,
        // but address and queue are already set and lang_cd stays 0. A null map leaves all three
        // at their defaults.
        try {
            address = (String)printerInfo.get(AddressAttribute.ADDRESS);
            queue = (String)printerInfo.get(AddressAttribute.CUPS_QUEUE_NAME);
            lang_cd = (Integer)printerInfo.get(AddressAttribute.LANGUAGE_CODE);
        } catch (Exception e) {
            // 取得できなかった値は既定値のまま
        }
        this.mNativeObject = nativeCnopSettingsNew(mFamilyName,
                isBdlJpg, address, queue, lang_cd);
        Object settings = this.mNativeObject;
        if (settings != null) {
            /* 長尺紙かどうか */
            boolean isLongPaper = printer.isManuallyRegister();
            if (!isLongPaper) {
                isLongPaper = "1".equals(printer.getPrintFeedDirection());
            }
            nativeCnopSettingsSetLargePaper(settings, isLongPaper);
            // Passes the country part of the default locale, for example "JP" for ja_JP. A locale
            // without a country gives an empty string.
            String lang = Locale.getDefault().getCountry();
            nativeCnopSettingsSetLocale(settings, lang);
            /* ユーザー管理の種別をネイティブの値に変換 */
            String level = printer.getUserAuthenticationSupportType();
            int usrman = 0;
            if ("1".equals(level)) {
                usrman = 1;
            } else if ("2".equals(level)) {
                usrman = 2;
            }
            nativeCnopSettingsSetUsrManagement(settings, usrman);

            // Any positive timestamp counts as updated; 0 or a negative value does not.
            long last_update_time = printer.getAdditionalUpdateTimestampForPrint();
            if (last_update_time > 0) {
                nativeCnopSettingsSetIsAdditionalUpdated(settings, true);
            } else {
                nativeCnopSettingsSetIsAdditionalUpdated(settings, false);
            }
        }
        // Runs the native update and clears the cache. The cache is cleared even when the native
        // object is null.
        updateSettingSource(printer);

        initDefaultVaule(printer);
    }

    /**
     * Creates a setting with no printer and no native object. Only PageSize answers, and it always
     * returns the default size.
     */
    public CNMLPrintSetting(final int type) {
        this.mUserName = Build.MODEL;
        this.mSettingType = type;
        mFamilyName = null;
    }

    /**
     * terminateメソッド<br>
     * オブジェクトの破棄をします
     */
    public void terminate() {
        AppLog.logAt(3, this, "terminate", null);
        nativeCnopSettingsDestroy(mNativeObject);
        this.mNativeObject = null;
    }

    /** 前回要求された構成要素リスト(高速化の為のキャッシュ） */
    private String mLastKey = null;
    private String mLastValue = null;
    private List<NativeItem> mLastItemList = null;

    /**
     * These five keys may hold empty strings; every other key requires a non-empty value.
     */
    private static boolean isEmptyEnable(String key) {
        if ("JobAccountID".equals(key)
                || "JobAccountPassword".equals(key)
                || "SecuredPassword".equals(key)
                || "UserAuthenticationPassword".equals(key)
                || "DomainName".equals(key)
                ) {
            return true;
        }
        return false;
    }

    /**
     * Applies the defaults through setValue, so each one passes the same checks. If PageSize is
     * already the default, nothing is written. User management is forced off only when additional
     * updates are available but no positive update timestamp exists.
     */
    private void initDefaultVaule(final CNMLPrinter printer) {
        setValue("PageSize", CNMLPrintSettingPageSizeType.getDefault());

        if (printer.isAvailableAdditionalUpdateForPrint()) {
            long last_update_time = printer.getAdditionalUpdateTimestampForPrint();
            if (last_update_time <= 0) {
                setValue("UserManagement", "ManagementOff");
            }
        }
    }

    /**
     * Checks a value against the fixed sets and ranges. UserBox must parse to 0..99 and Copies to
     * 1..99, and a value that does not parse stays -1 and fails. PrintRangeFrom must be at least 1
     * and no greater than the stored To. For example, "2" with To "5" passes and "6" fails. If the
     * stored To does not parse, numTo stays 0 and every From fails. PrintRangeTo has no upper
     * bound.
     */
    private boolean checkFineValue(String key, String value) {
        if (!isEmptyEnable(key) && ImageUtils.isEmptyString(value)) {
            return false;
        }

        if ("NumberUpInDocument".equals(key)) {
            return PageLayoutOptions.values.contains(value) ? true : false;
        }
        if ("CheckUserWhenSecured".equals(key)) {
            return OnOffOptions.values.contains(value) ? true : false;
        }
        if ("MarginType".equals(key)) {
            return NormalMinOptions.values.contains(value) ? true : false;
        }
        if ("UserBox".equals(key)) {
            int num = -1;
            try {
                num = Integer.valueOf(value).intValue();
            } catch (NumberFormatException e) {
            }
            return ((USER_BOX_VALUE_MIN <= num && num <= USER_BOX_VALUE_MAX) ? true : false);
        }
        if ("Copies".equals(key)) {
            int num = -1;
            try {
                num = Integer.valueOf(value).intValue();
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
            return ((COPIES_VALUE_MIN <= num && num <= COPIES_VALUE_MAX) ? true : false);
        }
        if ("PrintRangeFrom".equals(key)) {
            int numFrom = -1;
            int numTo = 0;
            try {
                numFrom = Integer.valueOf(value).intValue();
                numTo = Integer.valueOf(mPrintRangeTo).intValue();
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
            return ((PRINT_RANGE_VALUE_MIN <= numFrom && numFrom <= numTo) ? true : false);
        }
        if ("PrintRangeTo".equals(key)) {
            int numTo = -1;
            int numFrom = 0;
            try {
                numTo = Integer.valueOf(value).intValue();
                numFrom = Integer.valueOf(mPrintRangeFrom).intValue();
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
            return ((PRINT_RANGE_VALUE_MIN <= numTo && numFrom <= numTo) ? true : false);
        }
        if ("Resolution".equals(key)) {
            return ResolutionOptions.values.contains(value) ? true : false;
        }
        if ("UnusedPageRange".equals(key)) {
            return BooleanOptions.values.contains(value) ? true : false;
        }
        if ("PageOrientation".equals(key)) {
            return OrientationOptions.values.contains(value) ? true : false;
        }
        return true;
    }

    /**
     * Stores without any validation; setValue runs checkFineValue before calling this. Returns
     * false, storing nothing, for any key outside the ten local fields.
     */
    public boolean setLocalVal(String key, String value) {
        if ("UserName".equals(key)) {
            this.mUserName = value;
        } else if ("MarginType".equals(key)) {
            this.mMarginType = value;
        } else if ("PrintRangeFrom".equals(key)) {
            this.mPrintRangeFrom = value;
        } else if ("PrintRangeTo".equals(key)) {
            this.mPrintRangeTo = value;
        } else if ("NumberUpInDocument".equals(key)) {
            this.mNumberUp = value;
        } else if ("CheckUserWhenSecured".equals(key)) {
            this.mCheckUserWhenSecured = value;
        } else if ("Resolution".equals(key)) {
            this.mResolution = value;
        } else if ("DomainName".equals(key)) {
            this.mDomainName = value;
        } else if ("UnusedPageRange".equals(key)) {
            this.mUnusedPageRange = value;
        } else if ("PageOrientation".equals(key)) {
            this.mPageOrientation = value;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns null for any key that is not one of the ten local fields.
     */
    public String getLocalVal(String key) {
        if ("UserName".equals(key)) {
            return mUserName;
        } else if ("MarginType".equals(key)) {
            return mMarginType;
        } else if ("PrintRangeFrom".equals(key)) {
            return mPrintRangeFrom;
        } else if ("PrintRangeTo".equals(key)) {
            return mPrintRangeTo;
        } else if ("NumberUpInDocument".equals(key)) {
            return mNumberUp;
        } else if ("CheckUserWhenSecured".equals(key)) {
            return mCheckUserWhenSecured;
        } else if ("Resolution".equals(key)) {
            return mResolution;
        } else if ("DomainName".equals(key)) {
            return mDomainName;
        } else if ("UnusedPageRange".equals(key)) {
            return mUnusedPageRange;
        } else if ("PageOrientation".equals(key)) {
            return mPageOrientation;
        }
        return null;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    /* DEBUG用 */
    public void setPdlDebugMode(OptionState debugMode) {
        if (debugMode != null) {
            this.mPdlDebugMode = debugMode;
        }
    }

    /* DEBUG用 */
    public OptionState getPdlDebugMode() {
        return this.mPdlDebugMode;
    }

    /**
     * 構成要素を格納します
     * 
     */
    public static class NativeItem {
        private final int mKey;
        private String mValue;
        private final boolean mEnable;
        private final boolean mSelect;

        public NativeItem(int key, String value, boolean enable, boolean select) {
            mKey = key;
            mValue = value;
            mEnable = enable;
            mSelect = select;
        }
    }

    /**
     * 現在の値を取得します
     * 
     * @param key 取得するキー
     * @return 値
     */
    @Override
    public String getValue(final String key) {
        /*
         * nullチェック
         */
        if (key == null) {
            return null;
        }

        /*
         * 現在値の初期値
         */
        String res = null;
        if (mFamilyName == null) {
            if ("PageSize".equals(key)) {
                res = CNMLPrintSettingPageSizeType.getDefault();
            }
        } else if (JobAttributes.hasId(key)) {
            if (createItemList(key)) {
                res = mLastValue;
            }
        } else {
            res = getLocalVal(key);
        }
        return res;
    }

    /**
     * 指定されたキーの有効チェックを行います
     * 
     * @param key キー名
     * @return 有効ならtrue 無効ならfalse
     */
    public boolean isEnableSettingKey(final String key) {
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (mNativeObject == null) {
            return false;
        }
        final int id = JobAttributes.getId(key);
        boolean res = true;
        if (id > 0) {
            res = nativeCnopSettingsGetEnabled(id, mNativeObject);
        }

        return res;
    }

    /**
     * 指定されたキーの有効チェックを行います
     * 
     * @param key キー名
     * @return 有効ならtrue 無効ならfalse
     */
    public boolean isEnabled(final String key) {
        if (mFamilyName == null) {
            if ("PageSize".equals(key)) {
                return true;
            }
        }
        if (!JobAttributes.hasId(key)) {
            /*
             * 構成要素リストに存在しなければ無条件でtrue
             */
            return true;
        }
        boolean res = false;
        if (createItemList(key)) {
            List<NativeItem> itemList = mLastItemList;
            final boolean hasItems = (itemList != null && 0 < itemList.size());
            res = hasItems;
        }
        return res;
    }

    /**
     * ネイティブTypeListの取得
     * 
     * @param param_index TypeListインデックス
     * @param object ネイティブCNMLSettingオブジェクト
     * @return ネイティブTypeList
     */
    private static native NativeItem[] nativeCnopSettingsGetDataList(int param_index, Object object);

    /**
     * ネイティブパラメータ構造体の解放を行う
     * 
     * @param object ネイティブCNMLSettingオブジェクト
     */
    private static native void nativeCnopSettingsDestroy(Object object);

    /**
     * ネイティブパラメータ構造体の新規作成を行う
     * 
     * @return ネイティブCNMLSettingオブジェクト
     */
    private static native Object nativeCnopSettingsNew(String familyname, boolean isBdlJpg,
            String address, String queue, int lang_cd);

    /**
     * ネイティブSetting値のセットを行う
     * 
     * @param param_index 値のインデックス
     * @param param_setval 設定値
     * @param object ネイティブCNMLSettingオブジェクト
     * @return
     */
    private static native boolean nativeCnopSettingsSetValue(int param_index, String param_setval,
            Object object);

    /**
     * ネイティブの長尺紙フラグを設定する
     * 
     * @param object ネイティブCNMLSettingオブジェクト
     */
    private static native void nativeCnopSettingsSetLargePaper(Object object, boolean isBDLResv);

    /**
     * ネイティブ設定の更新を行う
     * 
     * @param object ネイティブCNMLSettingオブジェクト
     */
    private static native int nativeCnopSettingsUpdate(Object object);

    /**
     * ネイティブTypeの有効無効の取得
     * 
     * @param param_index TypeListインデックス
     * @param object ネイティブCNMLSettingオブジェクト
     * @return
     */
    private static native boolean nativeCnopSettingsGetEnabled(int param_index, Object object);

    /**
     * ネイティブのロケール(国コード)の設定
     * 
     * @param object ネイティブCNMLSettingオブジェクト
     */
    private static native void nativeCnopSettingsSetLocale(Object object, String country);

    /**
     * Receives the user-management level 0, 1 or 2 that the constructor derives from the printer's
     * authentication support type.
     */
    private static native void nativeCnopSettingsSetUsrManagement(Object object, int usrman);

    /**
     * Set from the printer's additional-update timestamp, true only when that timestamp is
     * positive.
     */
    private static native void nativeCnopSettingsSetIsAdditionalUpdated(Object object,
            boolean is_updated);

    /**
     * Inclusive bounds used by checkFineValue. USER_BOX_VALUE_MIN is also the value setValue
     * writes when a Store job has an invalid box.
     */
    public static final int USER_BOX_VALUE_MAX = 99;
    public static final int USER_BOX_VALUE_MIN = 0;
    public static final int COPIES_VALUE_MIN = 1;
    public static final int COPIES_VALUE_MAX = 99;
    public static final int PRINT_RANGE_VALUE_MIN = 1;

    /**
     * Marks the item selected only when select equals value; a null select leaves every item
     * unselected.
     */
    private static SearchParams createSettingItem(String key, String value, String select) {
        return new SearchParams(key, value, true, select != null ? select.equals(value) : false);
    }

    /* ネイティブの値を画面向けの値に変換する */
    private static String nativeToValue(String key, String value) {
        if ("JobExecMode".equals(key)) {
            if ("print".equals(value)) {
                value = "Print";
            } else if ("store".equals(value)) {
                value = "Store";
            } else if ("secured".equals(value)) {
                value = "Secured";
            } else {
                value = null;
            }
        } else if ("PageSize".equals(key)) {
            value = CNMLPrintSettingPageSizeType.nativeToValue(value);
        } else if ("InputSlot".equals(key)) {
            if ("Auto".equals(value)) {
                value = "Auto";
            } else if ("Manual".equals(value)) {
                value = "Manual";
            } else if ("Cas1".equals(value)) {
                value = "Cas1";
            } else if ("Cas2".equals(value)) {
                value = "Cas2";
            } else if ("Cas3".equals(value)) {
                value = "Cas3";
            } else if ("Cas4".equals(value)) {
                value = "Cas4";
            } else if ("Cas5".equals(value)) {
                value = "Cas5";
            } else if ("Cas6".equals(value)) {
                value = "Cas6";
            } else if ("Cas7".equals(value)) {
                value = "Cas7";
            } else if ("Cas8".equals(value)) {
                value = "Cas8";
            } else if ("Cas9".equals(value)) {
                value = "Cas9";
            } else if ("Cas10".equals(value)) {
                value = "Cas10";
            } else {
                value = null;
            }
        } else if ("ColorMode".equals(key)) {
            if ("color".equals(value)) {
                value = "Color";
            } else if ("mono".equals(value)) {
                value = "Mono";
            } else if ("Auto".equals(value)) {
                value = "AutoColor";
            } else {
                value = null;
            }
        } else if ("Duplex".equals(key)) {
            if ("DuplexNoTumble".equals(value)) {
                value = "DuplexLongEdge";
            } else if ("DuplexTumble".equals(value)) {
                value = "DuplexShortEdge";
            } else if ("None".equals(value)) {
                value = "DuplexNone";
            } else {
                value = null;
            }
        } else if ("Staple".equals(key)) {
            if ("True".equals(value)) {
                value = "True";
            } else if ("False".equals(value)) {
                value = "False";
            } else if ("Stapleless".equals(value)) {
                value = "Stapleless";
            } else {
                value = null;
            }
        } else if ("StapleLocation".equals(key)) {
            if ("TopLeft".equals(value)) {
                value = "TopLeft";
            } else if ("TopRight".equals(value)) {
                value = "TopRight";
            } else if ("BottomLeft".equals(value)) {
                value = "BottomLeft";
            } else if ("BottomRight".equals(value)) {
                value = "BottomRight";
            } else {
                value = null;
            }
        } else if ("AuthenticateWhenPrint".equals(key)) {
            if ("False".equals(value)) {
                value = "On";
            } else if ("True".equals(value)) {
                value = "Off";
            } else {
                value = null;
            }
        } else if ("UserManagement".equals(key)) {
            if ("Off".equals(value)) {
                value = "ManagementOff";
            } else if ("Dept".equals(value)) {
                value = "ManagementJobAccount";
            } else if ("User".equals(value)) {
                value = "ManagementUserAuthentication";
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Reverses nativeToValue for the same keys. For example, Duplex "DuplexLongEdge" becomes
     * "DuplexNoTumble" and AuthenticateWhenPrint "On" becomes "False". An unknown value for a
     * mapped key returns null, which setValue rejects for keys that may not be empty.
     */
    public static String valueToNative(String key, String value) {
        if ("JobExecMode".equals(key)) {
            if ("Print".equals(value)) {
                value = "print";
            } else if ("Store".equals(value)) {
                value = "store";
            } else if ("Secured".equals(value)) {
                value = "secured";
            } else {
                value = null;
            }
        } else if ("PageSize".equals(key)) {
            value = CNMLPrintSettingPageSizeType.valueToNative(value);
        } else if ("InputSlot".equals(key)) {
            if ("Auto".equals(value)) {
                value = "Auto";
            } else if ("Manual".equals(value)) {
                value = "Manual";
            } else if ("Cas1".equals(value)) {
                value = "Cas1";
            } else if ("Cas2".equals(value)) {
                value = "Cas2";
            } else if ("Cas3".equals(value)) {
                value = "Cas3";
            } else if ("Cas4".equals(value)) {
                value = "Cas4";
            } else if ("Cas5".equals(value)) {
                value = "Cas5";
            } else if ("Cas6".equals(value)) {
                value = "Cas6";
            } else if ("Cas7".equals(value)) {
                value = "Cas7";
            } else if ("Cas8".equals(value)) {
                value = "Cas8";
            } else if ("Cas9".equals(value)) {
                value = "Cas9";
            } else if ("Cas10".equals(value)) {
                value = "Cas10";
            } else {
                value = null;
            }
        } else if ("ColorMode".equals(key)) {
            if ("Color".equals(value)) {
                value = "color";
            } else if ("Mono".equals(value)) {
                value = "mono";
            } else if ("AutoColor".equals(value)) {
                value = "Auto";
            } else {
                value = null;
            }
        } else if ("Duplex".equals(key)) {
            if ("DuplexLongEdge".equals(value)) {
                value = "DuplexNoTumble";
            } else if ("DuplexShortEdge".equals(value)) {
                value = "DuplexTumble";
            } else if ("DuplexNone".equals(value)) {
                value = "None";
            } else {
                value = null;
            }
        } else if ("Staple".equals(key)) {
            if ("True".equals(value)) {
                value = "True";
            } else if ("False".equals(value)) {
                value = "False";
            } else if ("Stapleless".equals(value)) {
                value = "Stapleless";
            } else {
                value = null;
            }
        } else if ("StapleLocation".equals(key)) {
            if ("TopLeft".equals(value)) {
                value = "TopLeft";
            } else if ("TopRight".equals(value)) {
                value = "TopRight";
            } else if ("BottomLeft".equals(value)) {
                value = "BottomLeft";
            } else if ("BottomRight".equals(value)) {
                value = "BottomRight";
            } else {
                value = null;
            }
        } else if ("AuthenticateWhenPrint".equals(key)) {
            if ("On".equals(value)) {
                value = "False";
            } else if ("Off".equals(value)) {
                value = "True";
            } else {
                value = null;
            }
        } else if ("UserManagement".equals(key)) {
            if ("ManagementOff".equals(value)) {
                value = "Off";
            } else if ("ManagementJobAccount".equals(value)) {
                value = "Dept";
            } else if ("ManagementUserAuthentication".equals(value)) {
                value = "User";
            } else {
                value = null;
            }
        }
        return value;
    }

    public boolean isChangeStapleLocationFor2up() {
        return mChangeStapleLocationFor2up;
    }

    public void setChangeStapleLocationFor2up(boolean change) {
        mChangeStapleLocationFor2up = change;
    }

    /**
     * Returns the same handle that terminate destroys, so it is null after terminate and null for
     * a printerless setting.
     */
    public Object getNativeObject() {
        return mNativeObject;
    }

    /* 各設定項目の更新 */
    public void updateSettingSource(final CNMLPrinter printer) {
        Object settings = mNativeObject;
        if (settings != null) {
            nativeCnopSettingsUpdate(settings);
        }
        mLastKey = null;
        mLastValue = null;
        mLastItemList = null;
    }

    public int getSettingType() {
        return mSettingType;
    }
}
