package jp.co.fenrovex.android.genie.pdf;

/**
 * Checked exception that carries an ErrorCode.
 */
public class PDFException extends Exception {

    /**
     * Exception is Serializable; a fixed id keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    private ErrorCode errorCode_;

    @SuppressWarnings("unused")
    private PDFException() {
    }

    @SuppressWarnings("unused")
    private PDFException(String detailMessage){
        super(detailMessage);
    }

    @SuppressWarnings("unused")
    private PDFException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    @SuppressWarnings("unused")
    private PDFException(Throwable throwable) {
        super(throwable);
    }

    /**
     * The only public constructor, so every instance created outside this class is given an
     * ErrorCode.
     */
    public PDFException(ErrorCode errorCode, String detailMessage) {
        super(detailMessage);

        this.errorCode_ = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode_;
    }

    /**
     * In this package, errors are raised with INVALID_ARGUMENT, PRINT_NOT_ALLOWED,
     * OPEN_PASSWORD_NEEDED, PASSWORD_WRONG and GENERAL.
     */
    public enum ErrorCode {
        CNPL_SUCCESS,                    // Succeeded in processing

        CNPL_ERROR_ENCRYPTED_FILE,       // Specified file is encrypted
        CNPL_ERROR_NO_FILE_OR_DIRECTORY, // Specified file is not found
        CNPL_ERROR_OPENING_FILE,         // Specified file fail open
        CNPL_ERROR_NO_PAGE_PDF,          // Specified page is not exist
        CNPL_ERROR_PRINT_NOT_ALLOWED,
        CNPL_ERROR_OPEN_PASSWORD_NEEDED, // password needed error
        CNPL_ERROR_PASSWORD_WRONG,       // wrong password error
        CNPL_ERROR_UNSUPPORTED_SECURITY_HANDLER, // Unsupported security handler error
        CNPL_ERROR_UNSUPPORTED_SECURITY_HANDLER_AES256, // Unsupported security handler error except aes-256
        CNPL_ERROR_PDF_ENCRYPTION_FAILED, // file can not security handler

        CNPL_ERROR_ILLEGAL_PDFFILE,      // Illegal PDFFile(including file not exist)
        CNPL_ERROR_DOC_ALREADY_OPENED,   // Doc already opened
        CNPL_ERROR_DOC_NOT_OPENED,       // Doc not opened

        CNPL_ERROR_INVALID_ARGUMENT,     // illegal argument

        CNPL_ERROR_GENERAL,
    }
}
