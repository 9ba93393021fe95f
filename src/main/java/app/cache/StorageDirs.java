/*
 * Maps integer type indexes to full directory paths stored in sFilePath, whose slots follow the
 * order of TEMP_DIRS. resolveDirectory looks up a slot and either creates the directory or only
 * checks that it exists, and getDirectory is the form that creates it. Both clearFiles overloads
 * empty a directory, and the one taking a type index resolves it first without creating it.
 * getExternalCacheDirPath and ensureDirectory stand alone: the first returns the app's external
 * files directory as a canonical path, and the second creates a directory when it is absent.
 */
package app.cache;

import app.image.ImageUtils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import app.log.AppLog;

/**
 * 内部ストレージディレクトリ・クラス。
 */
public final class StorageDirs {

	// ========================= Member =========================
	/** ディレクトリが作成済みかチェック用フラグ true:作成済  false:未作成 */
	public static boolean sCreated = false;

	/**
	 * 保持するファイルディレクトリの種類を配列のインデックス番号で指定する。<br>
	 * 値はTEMP_DIRSのインデックス番号。
	 */
	public static final int[] sRetainedDirTypeArr = {
		5,
		6,
		7,
		8,
		10,
	};

	/**
	 * キャッシュ（ファイル）を削除したいディレクトリを指定する。<br>
	 * 値はTEMP_DIRSのインデックス番号。
	 */
	public static final int[] CACHES = {
		5,
		6,
		7,
		8,
		10,
	};

	// ------------------------- Const data -------------------------

	/**
	 * ストレージ初期ディレクトリ・リスト。
	 * 各値は、サブディレクトリ名を格納する。先頭の「/」区切り文字が必須。
	 */
	public static final String[] TEMP_DIRS =
	{
		null,
		null,
		"/Library",
		"/Library/Caches",
		"/temp",
		"/temp/thumbnail",
		"/temp/printsource",
		"/temp/.scan",
		"/temp/.temp",
		"/temp/.temp/preview",
		"/temp/.documents",
		"/CanonPB",
		"/CanonPB/CPBDownload",
	};

	/** 内部ストレージ・ストレージファイルディレクトリ総数 */
	public static final int mTEMP_DIRS_NUM = TEMP_DIRS.length;

	/**
	 * ディレクトリのフルパスを保持しておくための領域。<br>
	 * インデックスはTEMP_DIRSに対応する。
	 */
	public static final String[] sFilePath = new String[mTEMP_DIRS_NUM];

	/** 各アプリケーションのデータ保存用の親フォルダ名（先頭の区切り文字（/）が必須） */
	public static String sRootDirPath = "/oip";

	/** 指定タイプのディレクトリのキャッシュファイルを削除 */
	public static void clearFiles(final int nTypeCache, final boolean isDeleteDir) {
		// Resolving with nCreate false means a missing directory gives null, so the string
		// overload below returns at once and creates nothing.
		final String DirPath = StorageDirs.resolveDirectory(nTypeCache, false);
		StorageDirs.clearFiles(DirPath, isDeleteDir);
	}

	/**
	 * 指定ファイルパス以下のファイルを削除。<br>
	 * isDeleteDirがtrueの場合はサブディレクトリも削除する。
	 */
	public static void clearFiles(final String nstrFilePath, final boolean isDeleteDir) {
		AppLog.logClassMessage(2, StorageDirs.class, "clearFilese",
				"path = "+nstrFilePath+", removeSubDirs = "+isDeleteDir);
		if (ImageUtils.isEmptyString(nstrFilePath)) {
			return;
		}
		final File DistinationDir = new File(nstrFilePath);
		if (!DistinationDir.exists()) {
			return;
		}
		// listFiles returns null when the path is not a directory or cannot be read, which ends
		// the call with nothing deleted.
		final File[] DirFiles = DistinationDir.listFiles();
		if(DirFiles == null) {
			return;
		}
		for(File TempFile : DirFiles) {
			if(TempFile.isDirectory()) {
				if(isDeleteDir == true) {
					try {
						// The subdirectory is emptied first, because File.delete removes a
						// directory only when it is empty.
						StorageDirs.clearFiles(TempFile.getCanonicalPath(), isDeleteDir);
					} catch (IOException Ex) {
						AppLog.logThrowable(Ex);
					}
				} else {
					continue;
				}
				// 改名してから削除する
				final File SubDir = new File(TempFile.getAbsolutePath() + new Date().getTime());
				if(TempFile.renameTo(SubDir) == true) {
					SubDir.delete();
					continue;
				}
			} else if(TempFile.isFile()) {
				// nop
			} else {
				// Entries that are neither a file nor a directory are left in place.
				continue;
			}
			TempFile.delete();
		}
		return;
	}

	/**
	 * 指定タイプのディレクトリを取得。不足時は作成する。<br>
	 * @param nType TEMP_DIRSのインデックス番号(0～)。
	 * @return nType種別ディレクトリのパス。失敗時はnullを返す。
	 */
	public static String getDirectory(final int nType) {
		return StorageDirs.resolveDirectory(nType, true);
	}

	/**
	 * sFilePath配列に保持されたディレクトリのパスを取得する。<br>
	 * @param nType sFilePath配列のインデックス
	 * @param nCreate trueの場合ディレクトリ生成を行い、falseの場合は存在確認のみ行う
	 * @return ディレクトリのパス。範囲外、作成失敗、存在しない場合はnull。
	 */
	public static String resolveDirectory(final int nType, final boolean nCreate) {
		// 引数チェック
		if (nType < 0 || nType >= mTEMP_DIRS_NUM) {
			return null;
		}

		String reSetPath = sFilePath[nType];
		// A null or empty stored path skips both the create and the exists checks and is returned
		// unchanged.
		if (!ImageUtils.isEmptyString(reSetPath)) {
			File file = new File(reSetPath);
			if (nCreate) {
				try {
					// A path that does not exist after mkdirs, or a SecurityException, yields null.
					if (!file.mkdirs() && !file.exists()) {
						AppLog.logClassMessage(2, StorageDirs.class, "getPath",
								reSetPath + " could not be created");
						return null;
					}
				} catch (SecurityException se) {
					// 作成できなかった場合はnullを返す
					AppLog.logThrowable(se);
					return null;
				}
			} else {
				if (!file.exists()) {
					AppLog.logClassMessage(2, StorageDirs.class, "getPath",
							reSetPath + " is not exists");
					return null;
				}
			}
		}

		return reSetPath;
	}

	/**
	 * Returns the canonical path of the app's external files directory.
	 * @param c A valid Context object.
	 * @return A String containing the absolute path or
	 *  null if the directory is not available.
	 */
	public static String getExternalCacheDirPath(final Context c) {
		// getExternalFilesDir returns null when external storage is unavailable, and the method
		// then returns null.
		File directory = c.getExternalFilesDir(null);
		String nPackagePath = null;
		if (directory != null) {
			try {
				nPackagePath = directory.getCanonicalPath();
			} catch (IOException ex) {
				AppLog.logThrowable(ex);
				// If canonicalization fails, the plain path is used so that a usable value is
				// still returned.
				nPackagePath = directory.getPath();
			}
		}

		if (nPackagePath != null) {
			File temp = new File(nPackagePath);
			try {
				nPackagePath = temp.getCanonicalPath();
			} catch (IOException ex) {
				AppLog.logThrowable(ex);
			}
		}

		return nPackagePath;
	}

	/**
	 * 指定のパスのファイルが無い場合はディレクトリを作成する。
	 * @param nstrFilePath ディレクトリのフルパス
	 * @return true : 成功、false : パス無しまたは、フォルダ生成エラー
	 */
	public static boolean ensureDirectory(final String nstrFilePath) {
		if(ImageUtils.isEmptyString(nstrFilePath)) {
			return false;
		}
		final File CreateDir = new File(nstrFilePath);
		boolean isResult = false;
		// An existing path counts as success even if it is a regular file, because only its
		// existence is checked.
		if (!CreateDir.exists()) {
			//ディレクトリが存在しない場合新規作成
			try {
				isResult = CreateDir.mkdirs();
			} catch (SecurityException Ex) {
				isResult = false;
				AppLog.logThrowable(Ex);
			}
		} else {
			isResult = true;
		}
		return isResult;
	}

}
