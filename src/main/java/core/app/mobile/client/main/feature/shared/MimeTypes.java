package core.app.mobile.client.main.feature.shared;

/**
 * MIME types of the kinds the app accepts (JPEG, BMP, PNG, GIF, WebP, TIFF, PDF, XLS(X), DOC(X),
 * PPT(X), XPS), handed to the document picker.
 */
public final class MimeTypes {

    public static final String[] SUPPORTED_MIME_TYPES = {
            "image/jpeg",
            "image/bmp",
            "image/x-ms-bmp",
            "image/png",
            "image/gif",
            "image/webp",
            "image/tiff",
            "application/pdf",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-xpsdocument",
    };

    private MimeTypes() {
    }
}
