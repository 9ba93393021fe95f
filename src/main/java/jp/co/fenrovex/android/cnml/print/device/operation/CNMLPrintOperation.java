/*
 * Runs one print job as a cancelable task. run reads the n-up count and page range from the
 * setting, then calls printInit to check them and pass the connection, user, model, SNMP
 * community, charset and layout options to the native print library. It then dispatches by print
 * type to the image, PDF-direct or raw-data path. Each path writes spool files sheet by sheet and
 * sends them through printFile, which calls the native print and may sleep so each call lasts at
 * least a minimum time. After a successful init, nativeCnmlPrintTerm runs in a finally block, and
 * run reports one final code through CNMLPrintNotify; a cancel seen at the end overrides it.
 */
package jp.co.fenrovex.android.cnml.print.device.operation;

import app.image.ImageUtils;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;

import app.core.AppLifecycle;
import app.core.PrefsHolder;
import app.cache.CharsetLocale;
import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.plist.ArrayHolderI;
import app.plist.PlistParser;
import app.plist.PpdMatchingReader;
import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.device.discovery.DeviceSettings;
import app.device.discovery.KeyValueSource;
import app.file.FileUtils;
import app.device.detect.PrinterSession;
import app.device.option.values.NormalMinOptions;
import app.device.option.values.PageLayoutOptions;
import app.device.option.values.ResolutionOptions;
import app.print.cache.logical.CNMLPrintLayouter;
import app.print.cache.logical.Paper;
import lib.printing.sdk.base.core.job.render.layout.PageAnnotation;
import print.spool.PrintSpool;
import print.spool.PrintSpoolImpl;
import print.spool.ThumbnailInfo;
import app.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrintSetting;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;
import jp.co.fenrovex.android.cnml.print.device.notify.CNMLPrintNotify;
import jp.co.fenrovex.android.cnml.print.util.CNMLPrintLayoutInfo;

/**
 * All job inputs are held in final fields set by the constructor, so a job's parameters cannot
 * change after it is built; run consumes them.
 */
public class CNMLPrintOperation extends CancelableTask {
	private final CNMLPrinter mDevice;
	private final CNMLPrintSetting mSetting;

	private final int mPrintModeType;
	private final PrinterSession mPrintableDocument;
	private final String mSpoolPath;
	/**
	 * Passed unchanged to nativeCnmlPrintInit as the client job ID.
	 */
	private final byte[] mClientJobID;
	private final String mPanelMessage;
	/**
	 * When true, printFile returns as soon as the native print returns instead of padding the call
	 * to MINIMUM_PROCESS_TIME.
	 */
	private final boolean mIsSkipPrintInterval;
	private final DeviceSettings mSnmpSettingInfo;

	private static final String CHAR_SET_NAME = "UTF-8";
	/**
	 * Milliseconds. printFile pads each successful native print to at least this long; a call that
	 * took 600 ms is followed by a 1400 ms sleep.
	 */
	private static final long MINIMUM_PROCESS_TIME = 2000;
	/**
	 * Milliseconds between polls of CNMLUtil.getNativeExecMode in printInit.
	 */
	private static final long NATIVE_MODE_WAIT_INTERVAL = 100;
	/**
	 * Used in place of Build.MODEL when it is null or holds characters outside printable ASCII.
	 */
	private static final String MODEL_DEFAULT = "UNKNOWN";

	/**
	 * These are regular expressions, not literals: each is passed to String.replaceAll, so
	 * metacharacters such as $, (, |, ^ and backslash are escaped. Every match is removed from an
	 * auto-registered LPR queue name before URL encoding, so "lp 1#" becomes "lp1".
	 */
	private static final String[] LPRQUEUE_NAME_IGNORE_CHARACTERS = {
			"!", "\"", "#", "\\$", "%", "\\&", "\\(", "\\)", "=", "~", "\\^",
			"\\|", "\\\\", "@", "\\[", "\\]", "\\+", ";", "\\*", ":", "<", ",", ">", "\\?", "\\/", " "
	};

	/**
	 * Fraction of the shorter screen side used as the preview width target in getLayouter.
	 */
	public static final float PREVIEW_SCALE = 0.33f;
	/**
	 * Caps the preview resize rate so a preview is never larger than the rendering size.
	 */
	public static final float PREVIEW_SCALE_MAX = 1F;

	/**
	 * Static, so it applies to every job in the process. It is set through
	 * setUseSkipusePrintProgressPreview and read in createSpoolFileToImage.
	 */
	private static boolean isUseSkipusePrintProgressPreview = false;

	static{
		// Loads the native library behind the three native methods; it must be loaded before any
		// of them is called.
		System.loadLibrary("mprint");
	}

	/**
	 * コンストラクタ
	 * @param device 対象デバイス
	 * @param setting プリント設定
	 * @param printType プリントタイプ(0:画像 1:PDFダイレクト 2:RawData)
	 * @param printableDocument 編集したPrintableDocument
	 * @param basePath スプールファイルのパス
	 * @param clientJobID プリントジョブID
	 * @param panelMessage パネルに表示するメッセージ
	 * @param isSkipPrintInterval 最低処理時間の待機を省略するかどうか
	 * @param snmpSettingInfo SNMPの設定情報
	 */
	public CNMLPrintOperation( final CNMLPrinter device, final KeyValueSource setting, final int printType,
			final PrinterSession printableDocument, final String basePath, final byte[] clientJobID,
			final String panelMessage, final boolean isSkipPrintInterval, final DeviceSettings snmpSettingInfo) {
		mDevice = device;
		// A setting of any other KeyValueSource type leaves mSetting null, and run then reports
		// code 2 at once.
		mSetting = ( setting instanceof CNMLPrintSetting ? (CNMLPrintSetting)setting : null );
		mPrintModeType = printType;
		mPrintableDocument = printableDocument;
		mSpoolPath = basePath;
		mClientJobID = clientJobID;
		mPanelMessage = panelMessage;
		mIsSkipPrintInterval = isSkipPrintInterval;
		mSnmpSettingInfo = snmpSettingInfo;
	}

	/**
	 * プリント処理を実行します.
	 */
	@Override
	public void run() {
		AppLog.logAt( 3, this, "run", "start" );
		// The default 2 is kept when the print type matches none of the three branches.
		int result = 2;
		// Defaults are one page per sheet and a range of 1..1 when values are missing or not
		// numeric.
		int nupCount = 1;
		int printRangeFrom = 1;
		int printRangeTo = 1;

		if( mSetting == null ) {
			// Fails before printInit, so nativeCnmlPrintTerm is not called for this job.
			CNMLPrintNotify.firePrintNotify( 6, 2, null );
			AppLog.logAt( 2, this, "run", "param error : mSetting = " + mSetting );
			return;
		}
		String nupcntStr = mSetting.getValue( "NumberUpInDocument" );
		final ArrayList<String> numberUpValues = PageLayoutOptions.values;
		// Any value other than "2UP" or "4UP", including null, keeps one page per sheet.
		if("2UP".equals(nupcntStr)) {
			nupCount = 2;
		}
		else if("4UP".equals(nupcntStr)) {
			nupCount = 4;
		}

		try {
			// Integer.parseInt also throws NumberFormatException for null, so a missing key keeps
			// the default 1.
			printRangeFrom = Integer.parseInt( mSetting.getValue( "PrintRangeFrom" ) );
		}
		catch ( NumberFormatException tr ) {
			// 数値でない場合は初期値のまま
		}

		try {
			printRangeTo = Integer.parseInt( mSetting.getValue( "PrintRangeTo" ) );
		}
		catch ( NumberFormatException tr ) {
			// 数値でない場合は初期値のまま
		}

		final int initResult;
		// A job canceled before it starts skips native init and ends with code 1.
		if ( !super.isCanceled() ) {
			initResult = printInit( mSetting, mDevice, mPrintableDocument, mPanelMessage,
					mClientJobID, mPrintModeType, nupCount, printRangeFrom, printRangeTo, mSnmpSettingInfo );
		}
		else {
			initResult = 1;
		}

		// Only a successful init is paired with nativeCnmlPrintTerm; a failed init returns its own
		// code without a term call.
		if ( initResult == 0 ) {
			try {
				if( mPrintModeType == 0 ) {
					result = printImage( mSetting, mPrintableDocument, mSpoolPath, nupCount, printRangeFrom,
							printRangeTo );
				}
				else if( mPrintModeType == 1 ) {
					result = printPdfDirect( mSetting, mPrintableDocument, mSpoolPath, nupCount, printRangeFrom,
							printRangeTo );
				}
				else if( mPrintModeType == 2 ) {
					result = printRawData( mSetting, mPrintableDocument, mSpoolPath, nupCount, printRangeFrom,
							printRangeTo );
				}
				else {
					AppLog.logAt( 2, this, "run", "param error : mPrintType = " + mPrintModeType );
				}
			}
			catch ( Throwable tr ) {
				result = 2;
				AppLog.logThrowable( tr );
			}
			finally {
				final int termResult = nativeCnmlPrintTerm();
				if ( termResult != 0 ) {
					// A term error only replaces a success; an earlier failure is kept. Result 1
					// with term 5 stays 1, while result 0 with term 5 becomes 5.
					if ( result == 0 ) {
						result = termResult;
					}
					AppLog.logAt( 2, this, "run", "print Term err : " + termResult );
				}
			}
		}
		else {
			result = initResult;
		}

		// Checked last, so a cancel wins over every other outcome, including a term error.
		if( super.isCanceled() ) {
			result = 1;
		}
		CNMLPrintNotify.firePrintNotify( 6, result, null );

		AppLog.logAt( 2, this, "run", "result:" + result );
	}

	/**
	 * スプールファイルのレイアウトを作成します。
	 * PDFダイレクト印刷以外の場合に使用します。
	 * @param printSetting CNMLPrintSetting
	 * @param printableDocument 編集したPrintableDocument
	 * @param numberUp 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ(1-[ページ数])
	 * @param printRangeTo 終了印刷ページ(1-[ページ数]
	 * @return CNMLPrintLayouter
	 */
	private static CNMLPrintLayouter getLayouter( final CNMLPrintSetting printSetting,
			final PrinterSession printableDocument, final int numberUp, final int printRangeFrom, final int printRangeTo ) {
		// Builds the layouter from the paper size, family name, resolution and the first page of
		// the range. It returns null when n-up is not positive, the document has no pages, the
		// setting type is 1, or no layout info exists for the family and paper combination. It
		// also returns null when any later step sets result to 2.
		AppLog.logClassCall( 3, CNMLPrintOperation.class, "getLayouter", null );
		int result = 0;
		CNMLPrintLayouter layouter = null;

		if( numberUp <= 0 ) {
			return null;
		}

		// 読み込んだドキュメント情報がない場合にnullを返す
		if( printableDocument.getPageCount() <= 0 ) {
			return null;
		}
		if( printSetting.getSettingType() == 1 ) {
			return null;
		}

		// Uses the shorter screen side so the preview scale is the same in portrait and landscape.
		int screenWidth = MediaFileUtils.getScreenWidth( AppLifecycle.context );
		final int screenHeight = MediaFileUtils.getScreenHeight( AppLifecycle.context );
		if ( screenHeight < screenWidth ) {
			screenWidth = screenHeight;
		}

		String paperSize = null;
		String pageFormat = null;

		paperSize = printSetting.getValue( "PageSize" );
		if( paperSize != null ) {
			StringBuilder buffer = StringUtil.newBuilder( paperSize );
			String marginType = printSetting.getValue( "MarginType" );
			final ArrayList<String> marginValues = NormalMinOptions.values;
			// PageSize "A4" with MarginType "Min" looks up "A4_MAX"; any other margin type looks
			// up "A4".
			paperSize = buffer.append( "Min".equals( marginType ) ? "_MAX" : "" ).toString();
		}
		pageFormat = printSetting.getFamilyName();

		String dpi = printSetting.getValue( "Resolution" );
		final ArrayList<String> resolutionValues = ResolutionOptions.values;
		// Only exactly "600dpi" gives 1; any other or missing resolution gives 0.
		int is600Dpi = "600dpi".equals( dpi ) ? 1 : 0;

		CNMLPrintLayoutInfo.Item layoutInfoItem = null;
		if ( paperSize != null && pageFormat != null ) {
			layoutInfoItem = CNMLPrintLayoutInfo
					.createLayoutOption( printSetting.getFamilyName(), paperSize, is600Dpi );
		}

		if( layoutInfoItem == null ) {
			return null;
		}

		int sizeX = layoutInfoItem.getRenderingSizeWidth();
		int sizeY = layoutInfoItem.getRenderingSizeHeight();
		int margin = layoutInfoItem.getMargin();
		boolean isReverse = false;
		String dup = printSetting.getValue( "Duplex" );
		// The reverse rotation from the layout info applies only to long-edge duplex; other duplex
		// values keep false.
		if( "DuplexLongEdge".equals( dup ) ) {
			isReverse = layoutInfoItem.isReversRotation();
		}
		int feedDir = layoutInfoItem.getFeedDir();

		float resizeRate = 1.0F;
		if( sizeX > 0 && sizeY > 0 ) {
			// A screen width of 1080 and a rendering width of 4960 give 1080 × 0.33 / 4960 ≈
			// 0.072. A small rendering width that would give more than 1.0 is capped at 1.0.
			resizeRate = screenWidth * CNMLPrintOperation.PREVIEW_SCALE / sizeX;
			if( resizeRate > CNMLPrintOperation.PREVIEW_SCALE_MAX ) {
				resizeRate = CNMLPrintOperation.PREVIEW_SCALE_MAX;
			}
		}
		else {
			// A non-positive rendering size marks failure; the steps below are skipped through
			// result, and null is returned.
			result = 2;
		}

		String basePath = null;
		if( result == 0 ) {
			if( MediaFileUtils.isExternalStorageAvailable( false ) ) {
				basePath = StorageDirs.getDirectory( 6 );
			}
			else {
				result = 2;
			}
		}

		SparseArray<Object> doc = null;
		if( result == 0 ) {
			// Only the first page of the range goes to the layouter constructor; printImage passes
			// the pages of each sheet later through layoutToPrint.
			if( printRangeFrom >= 1 && printRangeFrom <= printableDocument.getPageCount() ) {
				doc = printableDocument.getPage( printRangeFrom );
			}
			else {
				result = 2;
			}
		}

		String pageOrientation = printSetting.getValue( "PageOrientation" );
		// -1 is passed when PageOrientation is neither "Portrait" nor "Landscape".
		int pageTyp = -1;
		if( "Portrait".equals( pageOrientation ) ) {
			pageTyp = 0;
		}
		else if( "Landscape".equals( pageOrientation ) ) {
			pageTyp = 1;
		}

		if( result == 0 ) {
			if( doc != null ) {
				layouter = new CNMLPrintLayouter( sizeX, sizeY, margin, isReverse, feedDir, numberUp,
						pageTyp, doc, resizeRate, basePath );
			}
			else {
				result = 2;
			}
		}

		// Only the log shows the internal result; callers see only whether the returned layouter
		// is null.
		AppLog.logClassCall( 2, CNMLPrintOperation.class, "getLayouter",
				"result = " + result );
		return layouter;
	}

	/**
	 * 印刷のイメージを行います。
	 * @param printSetting CNMLPrintSetting
	 * @param printableDocument 編集したPrintableDocument
	 * @param spoolPath スプールファイルのパス
	 * @param numberUp 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ(1-[ページ数])
	 * @param printRangeTo 終了印刷ページ(1-[ページ数])
	 */
	private int printImage( final CNMLPrintSetting printSetting, final PrinterSession printableDocument,
			final String spoolPath, final int numberUp, final int printRangeFrom, final int printRangeTo ) {
		// Prints sheet by sheet: for each output sheet it gathers up to numberUp pages, lays them
		// out into the spool file, prints it and deletes the layouter's temporary files. It stops
		// at the first non-zero result.
		AppLog.logAt( 3, this, "printImage", null );

		int result = 0;
		final int readCount = printableDocument.getPageCount();
		// The range must lie within the loaded pages; printInit checks this too for image
		// printing.
		if( numberUp <= 0
				|| printRangeFrom < 1 || printRangeTo > readCount || printRangeFrom > printRangeTo ) {
			result = 2;
			AppLog.logAt( 2, this, "printImage", "param error" );
			return result;
		}

		CNMLPrintLayouter layouter
			= getLayouter( printSetting, printableDocument, numberUp, printRangeFrom, printRangeTo );
		if( layouter == null ) {
			result = 2;
			AppLog.logAt( 2, this, "printImage", "layouter == null" );
			return result;
		}
		// Returns 1 without printing anything if the job was canceled while the layouter was being
		// built.
		if( super.isCanceled() ) {
			result = 1;
			return result;
		}

		int start = 0;
		SparseArray<Object> printDoc = null;
		ArrayList<SparseArray<Object>> inList = new ArrayList<SparseArray<Object>>();

		double avg = (double)( printRangeTo - printRangeFrom + 1 );
		// Number of sheets, rounded up: pages 3 to 9 in 4-up are 7 pages, so ceil(7 / 4) = 2
		// sheets.
		int pages = (int)Math.ceil( avg / (double)( numberUp ) );

		for(int page = 0; page < pages; page++) {
			inList.clear();
			// start is a zero-based page index, and getPage takes 1-based numbers, hence start +
			// 1. The inner loop stops after numberUp pages or at printRangeTo. For range 3..9 in
			// 4-up, sheet 0 takes indices 2 to 5 (pages 3 to 6) and sheet 1 takes indices 6 to 8
			// (pages 7 to 9).
			for( start = page * numberUp + printRangeFrom - 1;
				( start - ( page * numberUp + printRangeFrom - 1) ) < numberUp && ( start < printRangeTo ); start++ ) {
				if ( readCount >= start ) {
					printDoc = printableDocument.getPage( start + 1 );
					inList.add( printDoc );
				}
			}

			if ( result == 0 && super.isCanceled() ) {
				result = 1;
			}

			if ( result == 0 ) {
				// The same spoolPath is used for every sheet; each sheet is printed before the
				// next one is laid out.
				result = createSpoolFileToImage( layouter, inList, spoolPath, page + 1, numberUp, printRangeFrom );
			}

			if ( result == 0 && super.isCanceled() ) {
				result = 1;
			}

			if ( result == 0 ) {
				result = printFile( spoolPath, mIsSkipPrintInterval );
			}

			// リソース解放
			layouter.deleteTemporaryFiles();

			if ( result == 0 && super.isCanceled() ) {
				result = 1;
			}

			// Stops on cancel or error; that sheet's temporary files were already deleted above.
			if( result != 0 ) {
				break;
			}
		}
		AppLog.logAt( 2, this, "printImage", "result = " + result );
		return result;
	}

	/**
	 * 印刷のPDFDirectを行います。
	 * @param printSetting CNMLPrintSetting
	 * @param printableDocument 編集したPrintableDocument
	 * @param spoolPath スプールファイルのパス
	 * @param numberUp 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ(1-[ページ数]
	 * @param printRangeTo 終了印刷ページ(1-[ページ数]
	 */
	private int printPdfDirect( final CNMLPrintSetting printSetting,
			final PrinterSession printableDocument, final String spoolPath, final int numberUp,
			final int printRangeFrom, final int printRangeTo ) {
		// Writes one spool file that lists the document's first page entry and prints it once.
		// n-up and range are only checked here; printInit passes the range itself to the native
		// side for PDF direct.
		AppLog.logAt( 3, this, "printPdfDirect", null );

		int result = 0;
		if( numberUp <= 0 || printRangeFrom < 1 || printRangeFrom > printRangeTo ) {
			result = 2;
			return result;
		}

		SparseArray<Object> doc = null;
		ArrayList<SparseArray<Object>> inList = new ArrayList<SparseArray<Object>>();
		// Page numbers are 1-based.
		doc = printableDocument.getPage( 1 );
		inList.add( doc );

		result = createSpoolFileToPDFDirect( spoolPath, inList );

		if ( ( result == 0 ) && super.isCanceled() ) {
			result = 1;
		}

		if( result == 0 ) {
			// スプールファイルを一つプリント
			result = printFile( spoolPath, this.mIsSkipPrintInterval );
		}

		// The spool file is removed whether printing succeeded, failed or was canceled.
		File spoolFile = new File( spoolPath );
		if ( spoolFile.exists() && spoolFile.isFile() ) {
			spoolFile.delete();
		}

		AppLog.logAt( 2, this, "printPdfDirect", "result = " + result );
		return result;
	}

	/**
	 * 印刷のRawDataを行います。
	 * @param printSetting CNMLPrintSetting
	 * @param printableDocument 編集したPrintableDocument
	 * @param spoolPath スプールファイルのパス
	 * @param numberUp 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ(1-[ページ数]
	 * @param printRangeTo 終了印刷ページ(1-[ページ数]
	 */
	private int printRawData( final CNMLPrintSetting printSetting, final PrinterSession printableDocument,
			final String spoolPath,final int numberUp,
			final int printRangeFrom, final int printRangeTo ) {
		// For each sheet it writes one logical spool file per page plus a print spool file that
		// references them. It then prints the spool file and deletes all of these files before the
		// next sheet.
		AppLog.logAt( 3, this, "printRawData", null );

		int result = 0;
		final int readCount = printableDocument.getPageCount();
		if ( ( numberUp <= 0 ) || ( printRangeFrom < 1 )
				|| ( printRangeTo > readCount ) || ( printRangeFrom > printRangeTo ) ) {
			result = 2;
			return result;
		}

		String tmpPath = null;
		// Logical files go to the same StorageDirs directory that getLayouter uses; without
		// external storage the job fails with 2.
		if ( MediaFileUtils.isExternalStorageAvailable( false ) ) {
			tmpPath = StorageDirs.getDirectory( 6 );
		}
		if ( tmpPath == null ) {
			result = 2;
			return result;
		}

		if ( super.isCanceled() ) {
			result = 1;
			return result;
		}

		int start = 0;
		SparseArray<Object> printDoc = null;
		final ArrayList<String> inPageList = new ArrayList<String>();
		final ArrayList<SparseArray<Object>> inList = new ArrayList<SparseArray<Object>>();

		// Same sheet count as printImage: ceil(pages in range / numberUp).
		int pages = (int)Math.ceil( (double)( printRangeTo - printRangeFrom + 1 ) / ( double )( numberUp ) );
		for( int page = 0; page < pages; page++ ) {
			inList.clear();
			for( start = page * numberUp + printRangeFrom - 1;
				( start - ( page * numberUp + printRangeFrom - 1) ) < numberUp && ( start < printRangeTo ); start++ ) {
				if ( readCount >= start ) {
					printDoc = printableDocument.getPage( start + 1 );
					inList.add( printDoc );
				}
			}

			if ( ( result == 0 ) && super.isCanceled() ) {
				result = 1;
			}

			if ( result == 0 ) {
				AppLog.logClassCall( 3, PrintSpoolImpl.class, "createSpoolFileToRawData", null );
				if ( inList.size() > 0 ) {
					// ページごとに論理スプールファイルを作成し、まとめてスプールファイルに書き出す
					final ArrayList<String> logicalPathList = new ArrayList<String>();
					final ArrayList<Paper> pageList = new ArrayList<Paper>();
					int offsetY = 0;
					int index = 0;
					// Both flags drop to 0 once any page of the sheet carries a PageAnnotation at
					// key 99. They are then passed to writePrintSpoolFile.
					int isPlainPage = 1;
					int isPlainLayout = 1;
					for ( final SparseArray<Object> pageDoc : inList ) {
						boolean written = false;
						if ( pageDoc != null ) {
							// Image path, width, height and resolution come from keys 8, 5, 6 and
							// 7 of the page entry, with 600 passed as the resolution fallback.
							String imagePath = ImageUtils.getStringOrNull( pageDoc, 8 );
							int width = ImageUtils.loadImageSizeDefault( pageDoc, 5 );
							int height = ImageUtils.loadImageSizeDefault( pageDoc, 6 );
							int resolution = ImageUtils.getIntValue( pageDoc, 7, 600 );
							if ( pageDoc.get( 99 ) instanceof PageAnnotation ) {
								isPlainPage = 0;
								isPlainLayout = 0;
							}
							// The file name is built from index and offsetY. offsetY sums the
							// heights of earlier pages, so with heights 1000 and 1200 the second
							// page gets offset 1000.
							String logicalPath = PrintSpool.buildFilePath( tmpPath, "spool", "logical", index, offsetY );
							logicalPathList.add( logicalPath );
							offsetY += height;
							AppLog.logClassMessage( 2, PrintSpool.class, "writeLogicalSpoolFile", "method call" );
							if ( width > 0 && height > 0 ) {
								ArrayList<String> lines = new ArrayList<String>();
								// With an image path, the line carries resolution, size, a zero
								// origin and the path; without one, only the size key is written.
								lines.add( imagePath != null && imagePath.length() > 0
										? PrintSpool.joinKey( resolution, width, height, 0, 0, imagePath )
										: PrintSpool.buildKey( width, height ) );
								if ( lines.size() > 0 ) {
									written = FileUtils.writeLines( lines, logicalPath, false );
								}
							}
							if ( written ) {
								pageList.add( new ThumbnailInfo( logicalPath, width, height ) );
								// index counts only written pages, so file indexes stay
								// consecutive.
								index++;
							}
						}
						// A null page, a non-positive size or a failed write ends the sheet with
						// code 1.
						if ( !written ) {
							result = 1;
							break;
						}
					}
					if ( result == 0 ) {
						// Combines this sheet's logical files into the print spool file at
						// spoolPath.
						result = PrintSpool.writePrintSpoolFile( pageList, "none", 0, 0, isPlainPage, isPlainLayout, spoolPath );
					}
					if ( result == 0 ) {
						// On success the files are kept until after printing; on failure they are
						// deleted right away.
						inPageList.addAll( logicalPathList );
						inPageList.add( spoolPath );
					}
					else {
						for ( final String logicalPath : logicalPathList ) {
							FileUtils.deleteFile( logicalPath );
						}
						FileUtils.deleteFile( spoolPath );
					}
					AppLog.logClassMessage( 2, PrintSpoolImpl.class, "createSpoolFileToRawData", "result = " + result );
				}
				else {
					// A sheet that gathered no pages gives code 1.
					result = 1;
				}
			}

			if ( ( result == 0 ) && super.isCanceled() ) {
				result = 1;
			}

			if ( result == 0 ) {
				result = printFile( spoolPath, this.mIsSkipPrintInterval );
			}

			// スプールファイルを破棄
			for ( final String inPage : inPageList ) {
				FileUtils.deleteFile( inPage );
			}
			// Cleared so the next sheet starts with an empty list; the deletion above runs whether
			// or not printing succeeded.
			inPageList.clear();

			if ( ( result == 0 ) && super.isCanceled() ) {
				result = 1;
			}

			if( result != 0 ) {
				break;
			}
		}
		AppLog.logAt( 2, this, "printRawData", "result = " + result );
		return result;
	}

	/**
	 * スプールファイルを印刷します。
	 * 最低処理時間に満たない場合は残り時間を待機します。
	 * @param path スプールファイルのパス
	 * @param isSkipWait 待機を省略するかどうか
	 * @return リザルトコード(0:OK)
	 */
	private static int printFile( final String path, boolean isSkipWait ) {
		AppLog.logClassCall( 3, CNMLPrintOperation.class, "printFile", null );

		long startTime = System.currentTimeMillis();
		// The start time is taken before the native call, so the call's own duration counts toward
		// the minimum.
		int result = nativeCnmlPrintFile( path );
		if( result == 0 ) {
			if(!isSkipWait) {
				// A native print that returns after 600 ms waits 1400 ms more; one taking 2000 ms
				// or longer does not wait.
				long waitTime = MINIMUM_PROCESS_TIME - ( System.currentTimeMillis() - startTime );
				if( waitTime > 0 ) {
					// Code 7 is sent only when a wait actually happens.
					CNMLPrintNotify.firePrintNotify( 7, -1, null );
					try {
						Thread.sleep( waitTime );
					} catch (InterruptedException e) {
						// An interrupt ends the wait early but does not change the result.
						AppLog.logThrowable(e);
					}
				}
			}
		}

		AppLog.logClassMessage( 2, CNMLPrintOperation.class, "printFile", "result = " + result );
		return result;
	}

	/**
	 * 印刷開始。
	 * @param printSetting CNMLPrintSetting
	 * @param device プリント対象デバイス
	 * @param printableDocument 編集したPrintableDocument
	 * @param panelMessage パネルに表示するメッセージ
	 * @param clientJobID プリントジョブID
	 * @param printType プリントタイプ
	 * @param numberUp 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ(1-[ページ数])
	 * @param printRangeTo 終了印刷ページ(1-[ページ数])
	 * @param snmpSettingInfo SNMPの設定情報
	 * @return リザルトコード(0:OK 1:キャンセル 2:パラメータエラー)
	 */
	private static int printInit( final CNMLPrintSetting printSetting, final CNMLPrinter device,
			final PrinterSession printableDocument, final String panelMessage,
			final byte[] clientJobID, final int printType,
			final int numberUp, final int printRangeFrom,
			final int printRangeTo, final DeviceSettings snmpSettingInfo ) {
		AppLog.logClassCall( 3, CNMLPrintOperation.class, "printInit", null );
		// Starts at 2, so a type mismatch or a failed LPR encoding reports a parameter error.
		int result = 2;

		int settingType = printSetting.getSettingType();
		// Setting type 1 is accepted only with PDF direct (print type 1), and setting type 0 only
		// with other print types; other setting types pass this check.
		if ( (settingType == 0 &&
				printType == 1) ||
				(settingType == 1 &&
				printType != 1) ) {
			AppLog.logClassMessage( 0, CNMLPrintOperation.class, "printInit",
					StringUtil.concat( "settingType or printType error : printType = ", printType,
							", settingType = ", settingType ) );
			return result;
		}

		String address = device.getAddress();
		String cupsQueue = device.getCupsQueueName();
		String lprQueue = device.getLPRQueueName();
		// Only auto-registered printers have their LPR queue names stripped and encoded; a
		// manually registered printer's name is passed as stored.
		if( !device.isManuallyRegister() ) {
			if ( ( lprQueue != null ) && ( lprQueue.length() > 0 ) ) {
				for ( final String strdata : LPRQUEUE_NAME_IGNORE_CHARACTERS ) {
					lprQueue = lprQueue.replaceAll( strdata, "" );
				}
			}
			// Checked again because stripping can empty the name; a null or empty name is passed
			// without encoding and still counts as success.
			if ( ( lprQueue != null ) && ( lprQueue.length() > 0 ) ) {
				try {
					// UTF-8 form encoding turns "queue é" into "queue+%C3%A9", although the space
					// would already have been stripped above.
					lprQueue = URLEncoder.encode( lprQueue, CHAR_SET_NAME );
					result = 0;
				}
				catch ( UnsupportedEncodingException tr ) {
					AppLog.logThrowable(tr);
				}
			}
			else {
				result = 0;
			}
		}
		else {
			result = 0;
		}

		String familyName = printSetting.getFamilyName();
		
		String userName = printSetting.getValue( "UserName" );
		String domainName = printSetting.getValue( "DomainName" );

		String modelName = Build.MODEL;
		// A Build.MODEL that holds any character outside space to tilde is replaced with
		// MODEL_DEFAULT.
		if ( modelName == null || !ImageUtils.matchesCharSet( modelName, "\\u0020-\\u007E" ) ) {
			modelName = MODEL_DEFAULT;
		}

		String sessionUserName = printableDocument.getUserName();
		String passward = printableDocument.getPassword();
		// panelMessage is sent only if it passes the same printable-ASCII check; otherwise null
		// goes to native init.
		String printSourceName =
				ImageUtils.matchesCharSet( panelMessage, "\\u0020-\\u007E" ) ? panelMessage : null;

		// Read from preferences with "public" as the fallback; a stored null becomes an empty
		// string.
		String communityName = "public";
		final SharedPreferences preferences = PrefsHolder.prefs;
		if ( preferences != null ) {
			communityName = preferences.getString( "SnmpCommunityName", "public" );
		}

		if ( ( communityName == null ) ) {
			communityName = "";
		}

		// A null snmpSettingInfo throws NullPointerException here; the object is not otherwise
		// read in this method.
		Objects.requireNonNull( snmpSettingInfo );

		int charSetId = getPrintLocaleForPrint( familyName, device.getModelName() );

		// Only PDF direct passes the real range to the native side; other types select pages on
		// the Java side, one spool file per sheet, so 1..1 is sent.
		int pageRangeFrom =
				( printType == 1 ? printRangeFrom : 1 );

		int pageRangeTo =
				( printType == 1 ? printRangeTo : 1 );

		boolean isUnusedPageRange =
				( printType == 1 ) ?
						Boolean.parseBoolean( printSetting.getValue( "UnusedPageRange" ) ) :
						false;

		// Port "1" gives 1; any other value, including null, gives 0.
		int printPortType = "1".equals( device.getPrintPort() ) ? 1 : 0;

		// ページ数を計算
		int pageCount = printRangeTo - printRangeFrom + 1;

		// Byte counting applies only to manually registered printers on port "0" that have the
		// device flag set.
		boolean isPdfDirectByteCount = device.isManuallyRegister() && "0".equals( device.getPrintPort() )
				&& device.isUseByteCount();

		Object nativeObject = printSetting.getNativeObject();
		// A missing native object forces 2 even after the queue handling succeeded. The remaining
		// values are still computed, but native init is skipped.
		if ( nativeObject == null ) {
			result = 2;
		}

		boolean stapleLocationChangeFor2up =
				printSetting.isChangeStapleLocationFor2up();
		boolean marginMinimum = false;
		marginMinimum = "Min".equals( printSetting.getValue( "MarginType" ) );
		String resolution = printSetting.getValue( "Resolution" );
		final ArrayList<String> resolutionValues = ResolutionOptions.values;
		int resolution600dpi = "600dpi".equals( resolution ) ? 1 : 0;

		int pdlDebugMode = printSetting.getPdlDebugMode().value;

		if ( result == 0 ) {
			// Upper bounds against the loaded page count apply only to image printing (type 0).
			// The other types are checked here only against 1 and for order; printRawData does its
			// own upper-bound check.
			final int readCount = printableDocument.getPageCount();
			if ( printRangeFrom < 1
					|| ( printType == 0 && printRangeFrom > readCount ) ) {
				result = 2;
			}
			if ( printRangeTo < 1 ||
					( printType == 0 && printRangeTo > readCount ) ) {
				result = 2;
			}
			if ( printRangeTo < printRangeFrom ) {
				result = 2;
			}
			if ( pageRangeFrom < 1 ||
					( printType == 0 && pageRangeFrom > readCount ) ) {
				result = 2;
			}
			if ( pageRangeTo < 1 ||
					( printType == 0 && pageRangeTo > readCount ) ) {
				result = 2;
			}
			if ( pageRangeTo < pageRangeFrom ) {
				result = 2;
			}
			if ( pageCount < 1 ||
					( printType == 0 && pageCount > readCount ) ) {
				result = 2;
			}
		}

		if( result == 0 ) {
			// Polls every 100 ms until the native exec mode is 0 or the task is interrupted.
			while ( CNMLUtil.getNativeExecMode() != 0 ) {
				try {
					Thread.sleep( NATIVE_MODE_WAIT_INTERVAL );
				}
				catch ( InterruptedException tr ) {
					// An interrupt while waiting becomes code 1, the cancel code.
					result = 1;
					break;
				}
			}
		}

		if( result == 0 ) {
			// The trailing literal arguments are fixed values for the reserved parameters.
			result = nativeCnmlPrintInit( nativeObject, pdlDebugMode, address, cupsQueue, lprQueue,
					familyName, userName, domainName, modelName, sessionUserName,
					printSourceName, passward, communityName, charSetId, pageRangeFrom,
					pageRangeTo, numberUp, printPortType, pageCount, stapleLocationChangeFor2up,
					isPdfDirectByteCount, clientJobID, marginMinimum, resolution600dpi, isUnusedPageRange,
					0L, null, 2L, 1L, null, 1L, null );
		}

		AppLog.logClassMessage( 2, CNMLPrintOperation.class, "printInit",
				"result = " + result );
		return result;
	}

	/**
	 * 機種によって印刷に使用する文字コードを決定します。
	 * @param familyName ファミリー名
	 * @param modelName 機種名
	 * @return 文字コードID
	 */
	private static int getPrintLocaleForPrint ( final String familyName, final String modelName ) {
		// Returns the locale's charset id unless the locale id is 12 and the family is one of the
		// listed ones. In that case it returns 99 for models not found in the plist list.
		int charSetId = 0;

		// Vector系・BDLJPEG系・PDFダイレクト系のファミリーで、UTF-8非対応機種リストにない機種は 99 を使用する
		if ( familyName != null &&
				CharsetLocale.getCharsetId() == 12 ) {
			boolean isConditionFamilyName = false;
			final String[] vectorArray = {
					PpdMatchingReader.findPpd( "VECTOR" ),
					PpdMatchingReader.findPpd( "VECTORNCA" ),
					PpdMatchingReader.findPpd( "VECTORNCAIJ" ),
					PpdMatchingReader.findPpd( "VECTORXPT2LITE" ),
					PpdMatchingReader.findPpd( "BDLJPEG" ),
					PpdMatchingReader.findPpd( "BDLJPEGRESEND" ),
					PpdMatchingReader.findPpd( "BDLJPEGRESENDBIDI" ),
					PpdMatchingReader.findPpd( "PDFDIRECT" ),
					PpdMatchingReader.findPpd( "PDFDIRECTBDLJPEGRESEND" ),
					PpdMatchingReader.findPpd( "PDFDIRECTNCA" ),
					PpdMatchingReader.findPpd( "PDFDIRECTNCAIJ" ),
					PpdMatchingReader.findPpd( "PDFDIRECTXPT2LITE" )
			} ;
			for ( String strFamilyName : vectorArray ) {
				if ( familyName.equals( strFamilyName ) ) {
					isConditionFamilyName = true;
					break;
				}
			}

			if( isConditionFamilyName ) {
				boolean isConditionModelName = false;
				// The plist is loaded once into the static ArrayHolderI.rootArray and reused. If
				// loading does not yield an array, it is retried on the next call, and the model
				// counts as unlisted, giving 99.
				if( ArrayHolderI.rootArray == null ) {
					PlistParser.PlistNode retval =
							PlistParser.loadPlist( "driver/plist/UnSupportUTF8DeviceList.plist" );
					if( retval instanceof PlistParser.PlistArray ) {
						ArrayHolderI.rootArray = (PlistParser.PlistArray)retval;
					}
				}
				if( ArrayHolderI.rootArray != null ) {
					if ( modelName != null && ArrayHolderI.rootArray.indexOf( modelName ) >= 0 ) {
						isConditionModelName = true;
					}
				}

				if( isConditionModelName ) {
					charSetId = 0;
				}
				else {
					charSetId = 99;
				}
			}

		}

		// 0 means no override was chosen, so the locale's own id is used.
		if ( charSetId == 0 ) {
			charSetId = CharsetLocale.getCharsetId();
		}

		return charSetId;
	}

	/**
	 * スプールファイルに印刷ジョブを作成します。
	 * PDFダイレクト印刷以外の場合に使用します。
	 * @param layouter レイアウター
	 * @param srcPrintDoc 印刷対象ドキュメント(SparseArray<Object>のArrayList)
	 * @param spoolBasePath スプールファイルのパス
	 * @param pageNo ページ（1枚の用紙単位)
	 * @param nUpType 1枚につき印刷するページ数
	 * @param printRangeFrom 開始印刷ページ
	 * @return リザルトコード(0:OK 2:パラメータエラー)
	 */
	private static int createSpoolFileToImage( final CNMLPrintLayouter layouter,
			final ArrayList<SparseArray<Object>> srcPrintDoc, final String spoolBasePath,
			final int pageNo, final int nUpType, final int printRangeFrom ) {
		AppLog.logClassCall( 3, CNMLPrintOperation.class, "createSpoolFileToImage",
				null );
		int result = 0;
		// An empty page list or a non-positive sheet number gives 2 and skips the layouter.
		if ( srcPrintDoc.size() <= 0 || pageNo <= 0 ) {
			result = 2;
		}
		// Preview is skipped only when the flag is set and this is sheet 1 of a 1-up job whose
		// range starts at page 1. With the flag set, pageNo 1 and 2-up, a preview is still made.
		boolean isPreview = !isUseSkipusePrintProgressPreview || pageNo != 1 || nUpType != 1 || printRangeFrom != 1;
		if( result == 0 ) {
			result = layouter.layoutToPrint( srcPrintDoc, pageNo, spoolBasePath, isPreview );
		}

		AppLog.logClassMessage( 2, CNMLPrintOperation.class, "createSpoolFileToImage",
				"result = " + result );
		return result;
	}

	/**
	 * スプールファイルに印刷ジョブを作成します。
	 * PDFダイレクトの場合に使用します.
	 * @param outSpoolFile スプールファイル
	 * @param srcPrintDoc スプールファイルに変換する処理内容(PrintableDocument)
	 */
	private static int createSpoolFileToPDFDirect( final String outSpoolFile,
			final ArrayList<SparseArray<Object>> srcPrintDoc ) {
		AppLog.logClassCall( 3, CNMLPrintOperation.class, "createSpoolFileToPDFDirect",
				null );
		// Starts at 1, so an empty list or a null output path returns 1.
		int result = 1;
		if ( srcPrintDoc.size() <= 0 ) {
			return result;
		}

		AppLog.logClassMessage( 2, PrintSpoolImpl.class, "writeSpoolFileToPDFDirect", "[IN]path = " + outSpoolFile );
		if ( outSpoolFile != null ) {
			// 先頭行はバージョン、以降は「数値|パス」の形式で1行ずつ書き出す
			final ArrayList<String> lines = new ArrayList<String>();
			lines.add( "3.00" );
			AppLog.logClassMessage( 2, PrintSpoolImpl.class, "appendSources", "[IN]method call" );
			int appendResult;
			if ( srcPrintDoc.size() > 0 ) {
				appendResult = 0;
				for ( final SparseArray<Object> doc : srcPrintDoc ) {
					int resolution = 0;
					String path = null;
					if ( doc != null ) {
						// An entry without key 7 gives resolution 0; a null entry or one without
						// key 8 ends the loop with 1.
						resolution = (Integer) doc.get( 7, Integer.valueOf( 0 ) );
						path = (String) doc.get( 8, null );
					}
					if ( path == null ) {
						appendResult = 1;
						break;
					}
					// Resolution 600 with path "/x/a.pdf" gives the line "600|/x/a.pdf".
					lines.add( resolution + "|" + path );
				}
				AppLog.logClassMessage( 2, PrintSpoolImpl.class, "appendSources", "[OUT]ret = " + appendResult );
			}
			else {
				appendResult = 1;
			}
			// The file is written only when every entry had a path. A successful write gives 0, a
			// failed write leaves 1, and a missing path returns 1 without writing.
			if ( appendResult != 0 || FileUtils.writeLines( lines, outSpoolFile, false ) ) {
				result = appendResult;
			}
			AppLog.logClassMessage( 2, PrintSpoolImpl.class, "writeSpoolFileToPDFDirect", "[OUT]ret = " + result );
		}

		AppLog.logClassMessage( 2, CNMLPrintOperation.class, "createSpoolFileToPDFDirect",
				"result = " + result );
		return result;
	}

    /**
     * プリント実行を終了します。
     * @return リザルトコード(0:OK)
     */
    private native static int nativeCnmlPrintTerm();

    /**
     * プリント処理を実行します。
     * @param path プリントするファイルのパス
     * @return リザルトコード(0:OK)
     */
    private native static int nativeCnmlPrintFile( final String path );

	/**
	 * プリント処理を初期化します。
	 * @return リザルトコード(0:OK)
	 */
	private native static int nativeCnmlPrintInit( Object nativeObject, int pdlDebugMode, String address,
			String cupsQueue, String lprQueue, String familyName, String userName, String domainName,
			String modelName, String sessionUserName, String printSourceName, String password,
			String communityName, int charSetId, int pageRangeFrom, int pageRangeTo, int numberUp,
			int printPortType, int pageCount, boolean stapleLocationChangeFor2up, boolean isUseByteCount,
			byte[] clientJobID, boolean marginMinimum, int resolution600dpi, boolean isUnusedPageRange,
			long reservedOption, String reservedPath, long reservedCount, long reservedLevel,
			String reservedName, long reservedFlag, String reservedFolder );

	/**
	 * 印刷進行中プレビュー用に、1UPで先頭ページから印刷する場合の1枚目のプレビュー作成を省略するかを設定します。
	 * @param isSkipuse 省略する場合はtrue
	 */
	static public void setUseSkipusePrintProgressPreview(boolean isSkipuse){
		// The field is static, so the value applies to every job that reads it afterwards, not
		// only the caller's.
		isUseSkipusePrintProgressPreview = isSkipuse;
	}
}
