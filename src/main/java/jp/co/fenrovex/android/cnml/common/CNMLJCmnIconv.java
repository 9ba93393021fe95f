/*
 * Converts a byte buffer from one character encoding to another by decoding it into a Java String.
 * Along the way it can cut the text at a delimiter and trim it to a maximum byte length in the
 * output encoding. A null encoding name falls back to the file.encoding system property. Any
 * encoding failure is logged, and the conversion result becomes null.
 */
package jp.co.fenrovex.android.cnml.common;

import app.image.ImageUtils;

import app.log.AppLog;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused")
public final class CNMLJCmnIconv {
    public static byte[] encodeString(byte[] inBuff, String inCode, String outCode, long maxLength,
                                      String delim) {

        String retString = null;

        if (null == inBuff || inBuff.length == 0) {
            // Null or empty input is returned as the very same reference, with no conversion,
            // cutting or trimming.
            return inBuff;
        }

        String mCode = System.getProperty("file.encoding");

        if (null == inCode) {
            inCode = mCode;
        }
        if (null == outCode) {
            outCode = mCode;
        }

        try {
            // 一度内部文字コード(Java=Unicode)に変換
            retString = new String(inBuff, inCode);
        } catch (UnsupportedEncodingException e) {
            AppLog.logThrowable(e);
            // An unknown inCode ends the call with null.
            return null;
        }
        try {
            // 変換前後で差異があれば変換(inCode <-> outCode)
            if (!ImageUtils.equalsNullable(inCode, outCode)) {
                // Round-tripping through outCode replaces characters that outCode cannot represent
                // with the charset's replacement bytes. The trimming below then measures the text
                // as it will actually be written.
                byte[] retBuff = retString.getBytes(outCode);
                retString = new String(retBuff, outCode);
            }
        } catch (UnsupportedEncodingException e) {
            AppLog.logThrowable(e);
            retString = null;
        }

        if (null != retString) {
            try {
                // delim以降を切り捨て
                if (null != delim) {
                    // Keeps only the text before the first occurrence of delim, with the delimiter
                    // excluded. An empty delim matches at position 0 and leaves an empty string.
                    int len = retString.indexOf(delim);
                    if (0 <= len) {
                        retString = retString.substring(0, len);
                    }
                }

                // 指定サイズに切り詰め
                long len;
                // A maxLength of zero or less means no limit. Otherwise, whole characters are
                // dropped from the end until the encoded length fits, so a multibyte character is
                // never split. For example, with UTF-8 and maxLength 7, the 9-byte text of three
                // Japanese kana loses its last kana and ends at 6 bytes.
                if (0 < maxLength) {
                    String work = retString;
                    len = work.getBytes(outCode).length;
                    while (len > maxLength) {
                        work = retString.substring(0, retString.length() - 1);
                        len = work.getBytes(outCode).length;
                        retString = work;
                    }
                }

            } catch (UnsupportedEncodingException e) {
                AppLog.logThrowable(e);
            }
        }

        // 出力する文字コードに変換
        byte[] retBuff = null;
        if (null != retString) {
            try {
                retBuff = retString.getBytes(outCode);
            } catch (UnsupportedEncodingException e) {
                AppLog.logThrowable(e);
            }
        }

        return retBuff;
    }
    
    /**
     * Returns the same file.encoding value that encodeString uses for null encoding names; this is
     * null if the property is unset.
     */
    public static String getDefaultEncode() {
    	String mCode = System.getProperty("file.encoding");
    	
    	return mCode;
    }
    
    private CNMLJCmnIconv() {
        // インスタンス化しない（隠蔽コンストラクタ）
    }
}
