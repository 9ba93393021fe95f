/*
 * Checks a PDF file through the native "genie" library and exposes its page count, printable flag,
 * encryption details and per-page media boxes. The static block loads the library before any
 * native method can run. One constructor refuses files with password security; the other requires
 * a password that the native check accepts. Media boxes are fetched lazily: the getters call
 * calcMediaInchBox, which asks native code for all page sizes only while mediaInchBoxArray_ is
 * still null. Checked PDFException values from methods that do not declare them pass through
 * rethrow.
 */
package jp.co.fenrovex.android.genie.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import jp.co.fenrovex.android.genie.MediaInchBox;

public class PDFDocument {

    // Encrypted file
    private static final int IDX_ENCRYPTION_HQ_OK    = 0; // can output with high quality
    private static final int IDX_ENCRYPTION_LQ_LIMIT = 1; // can output with low quality
    private static final int IDX_ENCRYPTION_NOT_ALLOWED = 2; // can not output
    /**
     * Absent from PrintableFlagUtil's map, so passing -1 to setPrintableFlag throws.
     */
    private static final int IDX_ENCRYPTION_UNDEFINED = -1;

    private File file_; // Current file
    private String  password_; // Password
    /**
     * getMediaInchBox accepts page numbers from 1 up to this value.
     */
    private int numPages_ = 0;      // Number of pages
    private PrintableFlag printableFlag_ = null;
    private boolean aes256_;
    private boolean needUserPassword_;
    private List<MediaInchBox> mediaInchBoxArray_;

    static {
        System.loadLibrary("genie");
    }

    private PDFDocument() {
    }

    public PDFDocument(File file) throws PDFException {
        try {
            // Rejects null, directories, empty files and unreadable files before any native call.
            if (file == null || !file.isFile() || file.length() <= 0 || !file.canRead()) {
                throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT, "Invalid file.");
            }

            numPages_ = 0;

            try {
                if (jniHasPasswordSecurity(file.getAbsolutePath())) {
                    // When password security is found, the printable flag only chooses which error
                    // is raised; construction never completes for such a file, so objects from
                    // this constructor always have a null password.
                    if (isPrintNotAllowed()) {
                        throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_PRINT_NOT_ALLOWED,
                                "Print not allowed without owner password.");
                    } else {
                        throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_OPEN_PASSWORD_NEEDED,
                                "need user password for open.");
                    }
                }
            } catch (PDFException e) {
                throw e;
            }

            file_ = file;
            password_ = null; // when no open password and no print not allowed: no password.
        } catch (PDFException e) {
            // rethrow lets the declared PDFException escape unchanged.
            throw rethrow(e);
        }
    }

    public PDFDocument(File file, String password) throws PDFException {
        try {
            if (file == null || !file.isFile() || file.length() <= 0 || !file.canRead()) {
                throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT, "Invalid file.");
            }
            // Only null is rejected here; an empty string goes on to the native check.
            if (password == null) {
                throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT, "Invalid password.");
            }

            numPages_ = 0;

            try {
                // A wrong password ends construction, so file_ and password_ are set only after
                // the native check accepts them.
                if (!jniIsCorrectPassword(file.getAbsolutePath(), password)) {
                    throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_PASSWORD_WRONG, "Wrong password.");
                }
            } catch (PDFException e) {
                throw e;
            }

            file_ = file;
            password_ = password;
        } catch (PDFException e) {
            throw rethrow(e);
        }
    }

    private void calcMediaInchBox() {
        try {
            // Page sizes are requested only once; later calls return at once when the list exists.
            if (mediaInchBoxArray_ == null) {
                try {
                    // A false result becomes CNPL_ERROR_GENERAL, which rethrow lets escape
                    // although this method declares no checked exception.
                    if (!jniCalcAllPageSize(file_.getAbsolutePath(), this.password_)) {
                        throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_GENERAL, "Can't get page info");
                    }
                } catch (PDFException e) {
                    throw e;
                }
            }
        } catch (PDFException e) {
            throw rethrow(e);
        }
    }

    private boolean isAes256() {
        return aes256_;
    }

    private native boolean jniCalcAllPageSize(String targetFilePath, String password);

    private native boolean jniHasPasswordSecurity(String filepath);

    private native boolean jniIsCorrectPassword(String filepath, String password);

    private void setAes256(boolean aes256) {
        aes256_ = aes256;
    }

    private void setMediaInchBoxArrayNative(MediaInchBox[] mediaInchBoxArray) {
        // Copies in order, so list index i holds page i+1, matching the pageNum - 1 lookup in
        // getMediaInchBox.
        this.mediaInchBoxArray_ = new ArrayList<MediaInchBox>(mediaInchBoxArray.length);
        for(int i=0; i<mediaInchBoxArray.length; i++){
            this.mediaInchBoxArray_.add(i, mediaInchBoxArray[i]);
        }
    }

    private void setNeedUserPassword(boolean needUserPassword) {
        this.needUserPassword_ = needUserPassword;
    }

    private void setNumPages(int numPages) {
        this.numPages_ = numPages;
    }

    /**
     * Sets the four document fields together; an unknown printableFlag makes setPrintableFlag
     * throw after numPages has already been stored.
     */
    private void setPdfInfoByNative(int numPages, int printableFlag, boolean aes256, boolean needUserPassword) {
        setNumPages(numPages);
        setPrintableFlag(printableFlag);
        setAes256(aes256);
        setNeedUserPassword(needUserPassword);
    }

    private void setPrintableFlag(int printableFlag) {
        if(!PrintableFlagUtil.containsValue(printableFlag)){
            throw new IllegalArgumentException("Invalid printableFlag");
        }
        printableFlag_ = PrintableFlagUtil.enumOf(printableFlag);
    }

    /**
     * Get file
     * @return the file
     */
    public File getFile() {
        return this.file_;
    }

    /**
     * Get media inch box of the page
     * @param pageNum page num
     * @return the mediaInchBox of the page
     */
    public MediaInchBox getMediaInchBox(int pageNum) throws PDFException {
        // With 3 pages, 1 to 3 pass and 3 maps to index 2; 0 or 4 throws, and with 0 pages every
        // value throws.
        if(pageNum <= 0 || this.numPages_ < pageNum) {
            throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT, "Invalid page num.");
        }
        calcMediaInchBox();
        return mediaInchBoxArray_.get(pageNum - 1);
    }

    /**
     * Get array of media inch box of all page
     * @return the array of media inch box of all page
     */
    public List<MediaInchBox> getMediaInchBoxAllPages() {
        calcMediaInchBox();
        // Returns the stored list itself, so changes made by the caller affect later
        // getMediaInchBox results.
        return mediaInchBoxArray_;
    }

    /**
     * Get number of pages
     * @return the number of pages
     */
    public int getNumPages() {
        return this.numPages_;
    }

    /**
     * Get password
     * @return password
     */
    public String getPassword() {
        return this.password_;
    }

    public PrintableFlag getPrintableFlag() {
        return printableFlag_;
    }

    public boolean isNeedUserPassword() {
        return needUserPassword_;
    }

    /**
     * Check whether printing is not allowed
     */
    public boolean isPrintNotAllowed() {
        // Only ENCRYPTION_NOT_ALLOWED counts; null, ENCRYPTION_HQ_OK and ENCRYPTION_LQ_LIMIT all
        // give false.
        if(printableFlag_ == PrintableFlag.ENCRYPTION_NOT_ALLOWED) {
            return true;
        }
        return false;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original checked exception is thrown unchanged; the RuntimeException return type lets
        // callers write "throw rethrow(e)" so the compiler sees that path end.
        throw (T) thrown;
    }

    public enum PrintableFlag {
        ENCRYPTION_HQ_OK,
        ENCRYPTION_LQ_LIMIT,
        ENCRYPTION_NOT_ALLOWED;
    }

    public static class PrintableFlagUtil {
        /**
         * Links each flag to the integer codes 0, 1 and 2 that setPrintableFlag accepts.
         */
        private static EnumMap<PrintableFlag,Integer> PrintableFlagMap;
        static
        {
            PrintableFlagMap = new EnumMap<PrintableFlag,Integer>(PrintableFlag.class);
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_HQ_OK   ,IDX_ENCRYPTION_HQ_OK);
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_LQ_LIMIT,IDX_ENCRYPTION_LQ_LIMIT);
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_NOT_ALLOWED,IDX_ENCRYPTION_NOT_ALLOWED);
        }
        public static boolean containsValue(Integer printableFlag) {
            return PrintableFlagMap.containsValue(printableFlag);
        }

        public static PrintableFlag enumOf(Integer printableFlag) {
            for (PrintableFlag flag : PrintableFlag.values()) {
                // Linear search over the three flags; 1 yields ENCRYPTION_LQ_LIMIT, and a code
                // with no match falls through to the exception.
                if (PrintableFlagMap.get(flag).equals(printableFlag)) {
                    return flag;
                }
            }
            throw new IllegalArgumentException("Input Value not found in PrintableFlag.");
        }
    }
}
