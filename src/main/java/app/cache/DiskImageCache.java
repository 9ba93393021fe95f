package app.cache;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.log.AppLog;
import jp.co.fenrovex.android.cnml.common.CNMLUtil;

/**
 * イメージキャッシュ
 */
public class DiskImageCache {

	/** 最大サイズ */
	public final int mMaxSize;
	/** 現在のサイズ */
	public int mCurrentSize;
	/** キャッシュ */
	public final HashMap<String, String> mCacheEntries;

	/** キャッシュディレクトリパス */
	public final String mCachePath;

	/**
	 * コンストラクタ
	 * @param path キャッシュパス
	 * @param maxSize 最大キャッシュサイズ（負の場合は無制限）
	 */
	public DiskImageCache(final String path, final int maxSize) {
		// A negative maxSize selects a plain HashMap, and addEntry then never trims, so the cache
		// grows without limit.
		if (maxSize < 0) {
			this.mCacheEntries = new HashMap<>();
		} else {
			// Access order (true) makes iteration start at the least recently used entry, so
			// trimToSize evicts that one first.
			this.mCacheEntries = new LinkedHashMap<>(maxSize, 0.75f, true);
		}
		this.mMaxSize = maxSize;
		this.mCurrentSize = 0;
		// Files are named path + separator + "cache_" + name, e.g. "/d" and "a.jpg" give
		// "/d/cache_a.jpg". Without a path, every lookup falls back to null.
		this.mCachePath = path != null
				? path + File.separator + "cache_" : null;
		AppLog.logCall(3, this,
				"mMaxCacheSize=" + this.mMaxSize + ", mCachePathName=" + this.mCachePath);
	}

	/**
	 * ビットマップを保存する。
	 * @param bmp ビットマップイメージ
	 * @param filepath ファイルパス
	 * @return ステータス (OK::true / 異常::false)
	 * @throws IOException ファイルに書き出せない場合
	 */
	public static boolean saveBitmap(final Bitmap bmp, final String filepath)
					throws IOException {
		boolean ret = false;
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(filepath), 1024);
			// The result reflects only whether compress succeeded; a failed close in the finally
			// block still turns it to false.
			ret = bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 指定名のキャッシュファイルの存在確認をする。
	 * @param name キャッシュファイルの名前（PATHを除く）
	 * @return ステータス (存在::true / 存在しない::false)
	 */
	public boolean contains(final String name) {
		synchronized (this) {
			boolean retval = this.mCacheEntries.containsKey(name);
			if (!retval) {
				// コンテンツ未受信でエントリーがない場合ファイルの存在確認をする
				String path = this.getFilePath(name);
				if (path != null) {
					File file = new File(path);
					if (file != null && file.exists()) {
						// ファイル存在ならエントリーに追加
						this.addEntry(name, path);
						retval = true;
					}
				}
			}
			return retval;
		}
	}

	/**
	 * Returns the cached image associated with the filename, or null if the
	 * cached image was not present.
	 * @param name キャッシュファイルの名前（PATHを除く）
	 * @return Bitmap ビットマップ
	 */
	public final Bitmap get(final String name) {
		// Nullチェック
		if (name == null) {
			return null;
		}

		Bitmap ret = null;

		synchronized (this) {
			String available;
			// In access-order mode this get also moves the entry to the most recently used end.
			available = this.mCacheEntries.get(name);
			if (available != null) {
				try {
					return CNMLUtil.decodeImage(available, null, false, null);
				} catch (OutOfMemoryError ex) {
					AppLog.logThrowable(ex);
				}
			} else {
				String path = this.getFilePath(name);
				if (path == null || !new File(path).exists()) {
					return ret;
				}
				// The entry is registered before decoding, so it stays even if decoding then runs
				// out of memory.
				this.addEntry(name, path);
				try {
					return CNMLUtil.decodeImage(path, null, false, null);
				} catch (OutOfMemoryError ex) {
					AppLog.logThrowable(ex);
				}
			}

			// デコードでメモリ不足となった場合
			AppLog.logAt(9, this, "get", null);

			return ret;
		}
	}

	/**
	 * Returns the cache file path for the given name, or null if no cache
	 * directory is set.
	 * @param name キャッシュファイルの名前（PATHを除く）
	 * @return パス名
	 */
	public String getFilePath(final String name) {
		String retFileName = null;
		if (this.mCachePath != null) {
			StringBuilder filePath = new StringBuilder();
			filePath.append(this.mCachePath).append(name);
			retFileName = filePath.toString();
		}
		return retFileName;
	}

	/**
	 * 自動リリース
	 * @param maxSize 最大サイズ
	 */
	public final void trimToSize(final int maxSize) {
		while (true) {
			synchronized (this) {
				if (this.mCurrentSize <= maxSize
						|| this.mCacheEntries.isEmpty()) {
					break;
				}
				final Map.Entry<String, String> eldest = this.mCacheEntries
						.entrySet().iterator().next();
				this.mCacheEntries.remove(eldest.getKey());
				// The size counts entries, not bytes: with maxSize 50, the cache keeps at most 50
				// files.
				this.mCurrentSize = this.mCacheEntries.size();
				if (eldest.getValue() != null) {
					File fOutFile = new File(eldest.getValue());
					if (fOutFile != null) {
						// The delete result is ignored, so a file may remain on disk after its
						// entry is gone.
						fOutFile.delete();
					}
				}
			}
		}
	}

	/**
	 * キャッシュファイルを書き込む
	 * @param name キャッシュファイルの名前（PATHを除く）
	 * @param image イメージ
	 */
	public void put(final String name, final Bitmap image) {
		synchronized (this) {
			String available = this.mCacheEntries.get(name);
			if (available == null) {
				final String path = this.getFilePath(name);
				if (path != null) {
					try {
						// An entry is added only when the save reports success; exceptions are
						// logged and swallowed.
						if (DiskImageCache.saveBitmap(image, path)) {
							this.addEntry(name, path);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		}
	}

	/**
	 * 新規キャッシュエントリを追加。<br>
	 * キャッシュが確保容量を超過している場合は、一部のファイル/エントリーを削除する。
	 * @param name キャッシュファイルの名前（PATHを除く）
	 * @param path キャッシュファイルのPATH
	 */
	public final void addEntry(final String name, final String path) {
		// This method does not lock by itself; the callers shown call it while holding the
		// monitor, and trimToSize re-enters it.
		this.mCacheEntries.put(name, path);
		this.mCurrentSize = this.mCacheEntries.size();
		// 最大サイズ[mMaxSize] を超えている場合は、一部ファイル/エントリーを削除する
		if (this.mMaxSize >= 0) {
			this.trimToSize(this.mMaxSize);
		}
	}
}
