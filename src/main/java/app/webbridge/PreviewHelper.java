/*
 * Decides whether a local file can be previewed and returns the answer as an ErrorCode. The MIME
 * type is derived from the file's extension and checked against supportedMimeTypes. Images are
 * probed by decoding only their bounds. PDFs must open in both the platform PdfRenderer and
 * PDFDocument. Office files are parsed with Apache POI only to detect protection and are never
 * reported as previewable. The results are NO_ERROR for a readable image or PDF and
 * OBJECT_NOT_FOUND for an unreadable image. OPEN_FILE covers a null path, an unsupported type, a
 * PDF that fails to open and a protected Office file. NOT_PREVIEW_AVAILABLE covers any other
 * Office file.
 */
package app.webbridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import app.cache.StorageDirs;

import jp.co.fenrovex.android.genie.pdf.PDFDocument;
import jp.co.fenrovex.android.genie.pdf.PDFException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.POIXMLException;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.usermodel.XSLFSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class PreviewHelper
{
    public static int previewWidth;
    public static int previewHeight;
    /**
     * Allow-list of MIME types for the preview check; both BMP spellings are accepted.
     */
    public static final String[] supportedMimeTypes = new String[]{
            "image/jpeg",
            "image/png",
            "image/x-ms-bmp",
            "image/bmp",
            "application/pdf",
            "application/msword",                                                       // DOC
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",  // DOCX
            "application/vnd.ms-excel",                                                 // XLS
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",        // XLSX
            "application/vnd.ms-powerpoint",                                            // PPT
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};// PPTX

    public static ErrorCode checkPreviewAvailable(String argDocumentPath)
    {
        // OPEN_FILE is the default, so a null MIME type or one outside the list ends with this
        // code.
        ErrorCode ret = ErrorCode.OPEN_FILE;

        if (argDocumentPath == null)
        {
            return ret;
        }

        final String OUTPATH = StorageDirs.getDirectory(9) + File.separator;
        final int THUM_WIDTH = 200;
        final int THUM_HEIGHT = 200;
        final String THUM_WIDTH_S = String.valueOf(THUM_WIDTH);
        final String THUM_HEIGHT_S = String.valueOf(THUM_HEIGHT);

        File file = new File(argDocumentPath);
        String fname = file.getName();
        // The type comes only from the extension, and the file content is never sniffed. For
        // example, "/data/report.docx" maps to the DOCX type.
        String mimetype = getMimeType(argDocumentPath);

        if (mimetype != null && Arrays.asList(supportedMimeTypes).contains(mimetype))
        {
            // These substring checks match exactly the four image entries in the list.
            if (mimetype.contains("bmp") || mimetype.contains("jpeg") || mimetype.contains("png"))
            {
                Boolean resultOK = true;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only the header is read and no pixels are
                // allocated. The bitmap is always null, and outWidth and outHeight are -1 when
                // decoding fails.
                options.inJustDecodeBounds = true;
                try
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    if (options.outWidth <= 0 || options.outHeight <= 0)
                    {
                        resultOK = false;
                    }
                }
                catch (OutOfMemoryError e)
                {
                    resultOK = false;
                }

                if (!resultOK)
                {
                    // An undecodable image reports OBJECT_NOT_FOUND rather than the OPEN_FILE used
                    // for other failures.
                    return ErrorCode.OBJECT_NOT_FOUND;
                }
            }
            else if (mimetype.contains("pdf"))
            {
                Boolean successful = false;
                ParcelFileDescriptor fileDescriptor = null;
                PdfRenderer renderer = null;
                PDFDocument pdfDoc = null;
                try
                {
                    // A missing or unreadable file throws here and is caught by the generic
                    // handler.
                    fileDescriptor = ParcelFileDescriptor.open(new File(argDocumentPath), ParcelFileDescriptor.MODE_READ_ONLY);
                    if (fileDescriptor != null)
                    {
                        // PdfRenderer throws IOException for a corrupt file and SecurityException
                        // for a password-protected one; both leave successful false.
                        renderer = new PdfRenderer(fileDescriptor);

                        // The file is opened a second time by PDFDocument, and both parsers must
                        // accept it for the preview to count as available.
                        pdfDoc = new PDFDocument(new File(argDocumentPath));

                        successful = true;
                    }
                }
                catch (PDFException e)
                {
                    successful = false;
                    e.getErrorCode().toString();
                }
                catch (SecurityException e2)
                {
                    successful = false;
                }
                catch (Exception e2)
                {
                    successful = false;
                }

                finally
                {
                    // The renderer is closed before the descriptor it reads from.
                    if (renderer != null)
                    {
                        renderer.close();
                    }
                    if (fileDescriptor != null)
                    {
                        try
                        {
                            fileDescriptor.close();
                        }
                        catch (IOException ioex)
                        {

                        }
                    }
                }

                if (!successful)
                {
                    return ret;
                }
            }
            else
            {
                // check office
                String ext = null;
                Boolean isProtected = false;
                // The extension is taken from the file name after the last dot and compared
                // case-sensitively. For example, "a.b.xlsx" gives "xlsx", while "A.XLSX" matches
                // no branch and yields NOT_PREVIEW_AVAILABLE.
                if (!file.isDirectory())
                {
                    String fn = file.getName();
                    int pos = fn.lastIndexOf(".");
                    if (pos != -1)
                    {
                        ext = fn.substring(pos + 1);
                    }
                }

                // These JVM-wide properties point POI's StAX lookups at the Aalto factories. They
                // are set on every call, before any OOXML parsing below.
                System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
                System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
                System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");

                try
                {
                    POIFSFileSystem fs = null;

                    // Each branch constructs the document only to see whether it opens, and the
                    // parsed object is discarded.
                    if ("xls".equals(ext))
                    {
                        try
                        {
                            // Legacy binary formats are read through POIFS, and an encrypted file
                            // throws EncryptedDocumentException.
                            fs = new POIFSFileSystem(new FileInputStream(file));
                            HSSFWorkbook wb1 = new HSSFWorkbook(fs);
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        }
                    }
                    else if ("xlsx".equals(ext))
                    {
                        try
                        {
                            // For OOXML, several exception types count as protected. A
                            // password-protected .xlsx is stored in an OLE2 container, so POI
                            // raises OLE2NotOfficeXmlFileException for it.
                            XSSFWorkbook wb2 = new XSSFWorkbook(new FileInputStream(file));
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        } catch (InvalidOperationException e) // protected
                        {
                            isProtected = true;
                        } catch (POIXMLException e)
                        {
                            isProtected = true;
                        } catch (OLE2NotOfficeXmlFileException e2)
                        {
                            isProtected = true;
                        }
                    }
                    else if ("doc".equals(ext))
                    {
                        try
                        {
                            fs = new POIFSFileSystem(new FileInputStream(file));
                            HWPFDocument document1 = new HWPFDocument(fs);
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        }
                    }
                    else if ("docx".equals(ext))
                    {
                        try
                        {
                            XWPFDocument document2 = new XWPFDocument(new FileInputStream(file));
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        } catch (InvalidOperationException e) // protected
                        {
                            isProtected = true;
                        } catch (POIXMLException e)
                        {
                            isProtected = true;
                        } catch (OLE2NotOfficeXmlFileException e1)
                        {
                            isProtected = true;
                        }
                    }
                    else if ("ppt".equals(ext))
                    {
                        try
                        {
                            fs = new POIFSFileSystem(new FileInputStream(file));
                            HSLFSlideShow document1 = new HSLFSlideShow(fs);
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        }
                    }
                    else if ("pptx".equals(ext))
                    {
                        try
                        {
                            XSLFSlideShow document2 = new XSLFSlideShow(file.toString());
                            // revert() closes the opened package without saving anything back to
                            // the file.
                            document2.getPackage().revert();
                        } catch (EncryptedDocumentException e) // protected
                        {
                            isProtected = true;
                        } catch (InvalidOperationException e1) // protected
                        {
                            isProtected = true;
                        } catch (POIXMLException e)
                        {
                            isProtected = true;
                        } catch (OLE2NotOfficeXmlFileException e2)
                        {
                            isProtected = true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any other failure, such as an I/O error or a corrupt file, counts as
                    // unprotected and so ends as NOT_PREVIEW_AVAILABLE.
                    isProtected = false;
                }

                // office files are never previewed; protected ones report OPEN_FILE
                if (isProtected)
                {
                    return ret;
                }
                return ErrorCode.NOT_PREVIEW_AVAILABLE;
            }

            // Only image and PDF files that passed their checks reach this line.
            ret = ErrorCode.NO_ERROR;
        }

        return ret;
    }

    /**
     * Maps the text after the last dot in the string to a MIME type through MimeTypeMap. For
     * example, "/sdcard/a.pdf" gives "pdf" and then "application/pdf". A string with no dot, or
     * whose only dot is at index 0, yields null. url must not be null.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        int pos = url.lastIndexOf('.');
        String ext = null;
        if (pos > 0)
        {
            ext = url.substring(pos + 1);
        }
        if (ext != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }
}
