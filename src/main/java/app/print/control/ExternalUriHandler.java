/*
 * Reads requests passed in from other apps. handleIntent turns a send, view or shortcut Intent
 * into a URI list stored in AppState.grantedUris and sets sourceType to 1. parsePbUri and
 * parseMprintUri copy the query parameters of a custom-scheme URI into params and leave status at
 * 100 or 101. getInstance creates one shared instance and calls reset on it; reset clears params
 * and status, trims the registered device list to ten entries, and picks a default device if none
 * is set. hasSourcePackage and isOwnPackageUri answer questions about the parsed parameters and
 * about incoming URIs.
 */
package app.print.control;

import app.cache.StorageDirs;
import app.device.discovery.DeviceInfo;
import app.device.discovery.DeviceManager;
import app.image.ImageUtils;
import app.log.AppLog;
import app.runtime.AppState;
import upload.check.UploadUriChecker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 外部アプリから渡されたIntent/URIを解析します。
 */
public class ExternalUriHandler extends UploadUriChecker {

	/** Singletonのインスタンス */
	public static ExternalUriHandler instance;
	
	/** サポートバージョン */
	public static final String[] supportedVersions = {"1.0"};
	
	/** パラメータ */
	public HashMap<String, String> params = new HashMap<>();
	
	/** ステータス(101:パラメーターエラー) */
	public int status = 0;
	
	/**
	 * Returns true only for the eleven listed codes: 101 gives true and 200 gives false. A new
	 * list is built on every call, and indexOf compares the boxed int by equals.
	 */
	@Override
	public boolean isAccepted(int code) {
		ArrayList<Integer> codes = new ArrayList<>();
		codes.add(100);
		codes.add(105);
		codes.add(101);
		codes.add(102);
		codes.add(103);
		codes.add(104);
		codes.add(201);
		codes.add(301);
		codes.add(300);
		codes.add(302);
		codes.add(400);
		return codes.indexOf(code) >= 0;
	}
	
	/**
	 * 状態を初期化し、登録機器を10件までに整理します。
	 */
	public void reset() {
		
		// Clears the source type, parameters and status so that a new request starts from status
		// 0.
		this.sourceType = 0;
		enabled = true;
		this.params.clear();
		this.status = 0;
		
		DeviceManager dm = DeviceManager.instance;
		
		// The loop walks a copy, so removing entries from DeviceManager.devices does not shift the
		// indices being read. len counts down from the copy's size, so entries past index 9 are
		// removed from the end: with 12 devices, index 11 goes first, then index 10.
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>(DeviceManager.devices);
		int len = deviceList.size();
		// 10件を超える分の機器を末尾から削除
		while (len > 10) {
			len--;
			DeviceInfo deviceInfo = deviceList.get(len);
			
			// A null entry still counts toward the ten but is only logged.
			if (deviceInfo == null) {
				AppLog.logClassCall(3, DeviceManager.class, "registerDevice"
						, "error : device is null");
			} else {

				List<DeviceInfo> devices = DeviceManager.devices;
				// The device is looked up by equals in the live list; if it is no longer there,
				// nothing is removed.
				int foundIdx = devices.indexOf(deviceInfo);
				if (foundIdx >= 0) {
					devices.remove(foundIdx);
				}

				// 行き先選択モデルをクリア
				if (deviceInfo.equals(DeviceManager.defaultDevice)) {
					// Clearing the default here lets the block below choose a replacement.
					DeviceManager.defaultDevice = null;
				}

				// The registered list is saved after each individual removal.
				DeviceManager.saveRegisteredDevices();
			}
		}
		
		// 選択中の機器がない場合は末尾の機器を選択
		if (DeviceManager.defaultDevice == null) {
			// After trimming, the entry at the highest index becomes the default. With an empty
			// list, no default is set.
			ArrayList<DeviceInfo> tmpDevices = new ArrayList<DeviceInfo>(DeviceManager.devices);
			if (tmpDevices.size() > 0) {
				
				DeviceInfo portraitDevice = tmpDevices.get(tmpDevices.size() - 1);

				DeviceInfo oldDevice = DeviceManager.defaultDevice;

				DeviceManager.registerDefaultDevice(portraitDevice);
			}
		}
	}
	

	
	/**
	 * Intentを解析し、各種イベントからactionとパスを取得してURIリストを編集します。
	 */
	public void handleIntent(Intent intent) {

		AppLog.logNamedCall(2, ExternalUriHandler.class.getName(), "saveImplicitIntentData"
				, "intent = " + intent.getAction());
		
		String action = intent.getAction();

		// The raw action string, which may be null, is stored in AppState.versionText.
		AppState.versionText = action;
		
		if (Intent.ACTION_SEND.equals(action) || 
				Intent.ACTION_VIEW.equals(action)) {

			// Without extras, only the data URI is used, and grantedUris keeps its previous value
			// when that URI is null.
			if(intent.getExtras() == null)
			{
				Uri data = intent.getData();
				if(data != null)
				{
					ArrayList<Uri> uris = new ArrayList<>() ;
					uris.add(data);
					AppState.grantedUris = uris;
				}

			}else
			{
				String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
				Uri 	extraStream = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				String type  = intent.getType();
				Uri data = intent.getData();

				if(extraText != null && extraText.contains("file://"))
				{
					Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri == null) {
						uri = intent.getData();
					}

					ArrayList<Uri> uris = new ArrayList<>() ;
					uris.add(uri);

					AppState.grantedUris = uris;
				}else if (extraText != null)
				{	
					URL url=null;
					try {
						// urlPattern is inherited from the parent class. Only its first match is
						// tried as a URL, and if that construction fails the exception is logged
						// and url stays null.
						Matcher matcher = urlPattern.matcher(extraText);
						String s ="";
						if(matcher.find() ) {
							// 一致したURL文字列を取得
							s = matcher.group(0);
						}
						url = new URL(s);
					} catch (MalformedURLException e) {
						AppLog.logThrowable(e);
					}
					
					/*URLのテキストのみの場合はUriを設定しない*/
					if(url != null && "text/plain".equals(type)
							&& extraStream == null && data == null){
						
					}else{
						// Reached unless the text holds a parseable URL, the type is text/plain,
						// and there is neither a stream nor data. In that URL-only case,
						// grantedUris is left unchanged.
						Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (uri == null) uri = intent.getData();
						ArrayList<Uri> uris = new ArrayList<>();
						uris.add(uri);
						AppState.grantedUris = uris;
					}
				}else {
					// Extras without text also prefer the stream extra, then the data URI.
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if(uri == null)
					{
						uri = intent.getData();
					}
				    
					ArrayList<Uri> uris = new ArrayList<Uri>();
					uris.add(uri);
					AppState.grantedUris = uris;
				}
			} // else not null

		} 
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// The stream list is stored as it arrives and is null if the extra is absent.
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			AppState.grantedUris = uris;

		}
		else {
			// Other actions are handled only when they contain "UFOMA_SHORTCUT". Otherwise, and for
			// an intent without action, the method returns before sourceType is set to 1.
			if (action == null || !action.contains("UFOMA_SHORTCUT")) {
				return;
			}
		}
		// Marks an accepted send, view, send-multiple or shortcut intent, even when no URI was
		// stored.
		sourceType = 1;
	}
	

	/**
	 * PB用<br>
	 * 与えられたURIのパラメーターを解析し、statusに結果を設定します。
	 * @param argsUri 解析するURI文字列
	 */
	public void parsePbUri(String argsUri) {

		AppLog.logNamedCall(3, ExternalUriHandler.class.getName(), "setPBParameter"
				, "command:" + argsUri);
		// Starts at 100, and each failed check below overwrites it with 101. Checking continues
		// after a failure, so params still receives every value: a bad Version plus an empty
		// SourcePackage gives 101 with all keys recorded.
		status = 100;
		Uri parsedUri = Uri.parse(argsUri);
		if(parsedUri != null) {
			// Schemeの確認
			String schema = parsedUri.getScheme();
			// The scheme itself is stored under the key "canonpb" before it is compared.
			params.put("canonpb", schema);
			if(schema != null) {
				// schemaがcanonpbの場合
				boolean b;
				if("canonpb".equals(schema)) {
					// Versionの確認
					String version = parsedUri.getQueryParameter("Version");
					params.put("Version", version);
					if(!ImageUtils.isEmptyString(version)) {
						b = false;
						// Version must equal an entry of supportedVersions, which holds only
						// "1.0".
						for(String targetVersion : supportedVersions) {
							if(targetVersion.equals(version)) {
								b = true;
								break;
							}
						}
						if(!b) {
							AppLog.logError(this, "setPBParameter", "version error (not supported).");
							status = 101;
						}
					} else {
						AppLog.logError(this, "setPBParameter", "version error.");
						status = 101;
					}
					// Commandの確認
					String command = parsedUri.getQueryParameter("Command");
					params.put("Command", command);
					// Only CaptureImage and Scan pass this check; the command-specific checks
					// below depend on which one it is.
					if(!("CaptureImage".equals(command) || "Scan".equals(command))) {
						AppLog.logError(this, "setPBParameter", "command error.");
						status = 101;
					}
					// SourcePackageの確認
					String sourcePackage = parsedUri.getQueryParameter("SourcePackage");
					params.put("SourcePackage", sourcePackage);
					if(ImageUtils.isEmptyString(sourcePackage)) {
						AppLog.logError(this, "setPBParameter", "package error.");
						status = 101;
					}
					// SourceClassの確認
					String sourceClass = parsedUri.getQueryParameter("SourceClass");
					params.put("SourceClass", sourceClass);
					if(ImageUtils.isEmptyString(sourceClass)) {
						AppLog.logError(this, "setPBParameter", "class error.");
						status = 101;
					}
					// CaptureImage also needs a non-empty DocumentPath. Scan needs a non-empty
					// DocumentFolder and at least one of IPAddress or MACAddress.
					if("CaptureImage".equals(command)) {
						// DocumentPathの確認
						String documentPath = parsedUri.getQueryParameter("DocumentPath");
						params.put("DocumentPath", documentPath);
						if(!ImageUtils.isEmptyString(documentPath)){
						}  else {
							AppLog.logError(this, "setPBParameter", "document path error.");
							status = 101;
						}
					} else if("Scan".equals(command)) {
						// DocumentFolderの確認
						String documentFolder = parsedUri.getQueryParameter("DocumentFolder");
						params.put("DocumentFolder", documentFolder);
						if(!ImageUtils.isEmptyString(documentFolder)){
						} else {
							AppLog.logError(this, "setPBParameter", "document folder error.");
							status = 101;
						}
						// IPAddress, MACAddressの確認
						String ipAddress = parsedUri.getQueryParameter("IPAddress");
						params.put("IPAddress", ipAddress);
						String macAddress = parsedUri.getQueryParameter("MACAddress");
						params.put("MACAddress", macAddress);
						if(ImageUtils.isEmptyString(ipAddress) && ImageUtils.isEmptyString(macAddress)) {
							AppLog.logError(this, "setPBParameter", "IPAddress and MACAddress error.");
							status = 101;
						}
						// その他キーの読み込み(条件なし)
						String autoExecute = parsedUri.getQueryParameter("AutoExecute");
						// These four are stored without checks, so their entries may be null.
						params.put("AutoExecute", autoExecute);
						String scanSelectColor = parsedUri.getQueryParameter("ScanSelectColor");
						params.put("ScanSelectColor", scanSelectColor);
						String scanResolution = parsedUri.getQueryParameter("ScanResolution");
						params.put("ScanResolution", scanResolution);
						String scanOriginalSize = parsedUri.getQueryParameter("ScanOriginalSize");
						params.put("ScanOriginalSize", scanOriginalSize);
					}
				} else {
					// Any scheme other than canonpb fails.
					status = 101;
				}
			} else {
				AppLog.logError(this, "setPBParameter", "schema is null.");
				status = 101;
			}
		} else {
			status = 101;
		}
	}

	/**
	 * Mprint用<br>
	 * 与えられたURIのパラメーターを解析し、statusに結果を設定します。
	 * @param argsUri 解析するURI文字列
	 */
	public void parseMprintUri(String argsUri) {

		AppLog.logNamedCall(3, ExternalUriHandler.class.getName(), "setParameter"
				, "command:" + argsUri);
		// Unlike parsePbUri, every key is read and stored first, and validation follows
		// afterwards.
		status = 100;
		Uri parsedUri = Uri.parse(argsUri);
		if(parsedUri != null) {
			// Schemeの確認
			String schema = parsedUri.getScheme();
			params.put("canonmprint", schema);
			if(schema != null) {
				// schemaがcanonmprintの場合
				boolean b;
				if("canonmprint".equals(schema)) {
					
					// Versionの確認
					String version = parsedUri.getQueryParameter("Version");					
					params.put("Version", version);
					
					// Commandの確認
					String command = parsedUri.getQueryParameter("Command");
					params.put("Command", command);
					
					// その他キーの読み込み(条件なし)
					String autoReturn = parsedUri.getQueryParameter("AutoReturn");
					params.put("AutoReturn", autoReturn);
					
					String sourcePackage = parsedUri.getQueryParameter("SourcePackage");
					params.put("SourcePackage", sourcePackage);
					
					String sourceClass = parsedUri.getQueryParameter("SourceClass");
					params.put("SourceClass", sourceClass);
					
					String sourceParam = parsedUri.getQueryParameter("SourceParam");
					params.put("SourceParam", sourceParam);
					
					String url = parsedUri.getQueryParameter("URL");
					params.put("URL", url);
					
					String documentPath = parsedUri.getQueryParameter("DocumentPath");
					params.put("DocumentPath", documentPath);
					
					String documentUrl = parsedUri.getQueryParameter("DocumentURL");
					params.put("DocumentURL", documentUrl);
					
					String ipAddress = parsedUri.getQueryParameter("IPAddress");
					params.put("IPAddress", ipAddress);
					
					String macAddress = parsedUri.getQueryParameter("MACAddress");
					params.put("MACAddress", macAddress);
					
					String autoPrint = parsedUri.getQueryParameter("AutoPrint");
					params.put("AutoPrint", autoPrint);
					
					// Version, Commandの必須条件判定
					if("1.0".equals(version)) {
						// Only version "1.0" together with ShowImageDir, ShowDocumentDir or
						// PrintDocumentData passes; any other combination gives 101.
						if("ShowImageDir".equals(command)) {
						} else if("ShowDocumentDir".equals(command)) {
						} else if("PrintDocumentData".equals(command)) {
						} else {
							status = 101;
						}
					} else {
						status = 101;
					}
					
					// Commandの必須条件判定
					if(status == 100) {
						// PrintDocumentData also needs DocumentPath. Only null is rejected, so an
						// empty value passes.
						if("PrintDocumentData".equals(command)) {
							if (documentPath == null) {
								status = 101;
							}
						}
					}
					
					// 受け取ったkeyがすべてnullであった場合はstatusを100とする
					b = true;
					// b stays true only when all twelve stored keys are null, meaning the URI
					// carried none of these parameters. status is then set back to 100, overriding
					// the 101 from the version check: a canonmprint URI with no query ends at 100.
					if(params.get("Version") != null) {
						b = false;
					}
					if(params.get("Command") != null) {
						b = false;
					}
					if(params.get("AutoReturn") != null) {
						b = false;
					}
					if(params.get("SourcePackage") != null) {
						b = false;
					}
					if(params.get("SourceClass") != null) {
						b = false;
					}
					if(params.get("SourceParam") != null) {
						b = false;
					}
					if(params.get("URL") != null) {
						b = false;
					}
					if(params.get("DocumentPath") != null) {
						b = false;
					}
					if(params.get("DocumentURL") != null) {
						b = false;
					}
					if(params.get("IPAddress") != null) {
						b = false;
					}
					if(params.get("MACAddress") != null) {
						b = false;
					}
					if(params.get("AutoPrint") != null) {
						b = false;
					}
					if(b) {
						status = 100;
					}
				} else {
					// Any scheme other than canonmprint fails.
					status = 101;
				}
			} else {
				status = 101;
			}
		} else {
			status = 101;
		}
	}
	
	/**
	 * インスタンスを取得します。
	 * @return インスタンス
	 */
	public static ExternalUriHandler getInstance() {
		// The first call creates and resets the instance; later calls return the same object
		// without resetting it.
		if (instance == null) {
			instance = new ExternalUriHandler();
			instance.reset();
		}
		
		return instance;
	}
	
	/**
	 * 保存ディレクトリのパスのうちパッケージ名以降の部分を含むUriがあるか判定します。
	 * @param context コンテキスト
	 * @param uris 判定対象のUri
	 * @return 自アプリが保存した場合true
	 */
	public boolean isOwnPackageUri(Context context, List<Uri> uris) {
		boolean result = false;
		
		if(uris == null || uris.size() == 0 || context == null)
		{
			return false;
		}
		
		// The StorageDirs path is cut at the first occurrence of the package name. For example,
		// ".../Android/data/pkg/files" with package "pkg" gives "pkg/files", and any URI whose
		// string contains that suffix counts as one of this app's own.
		String downloadDirectoryUri = StorageDirs.getDirectory(8);
		String packageName = context.getPackageName();

    	String basePackageUri = null;
		if (downloadDirectoryUri != null && packageName != null) {
			
			int ixPostion = downloadDirectoryUri.indexOf(packageName);
			if (ixPostion >= 0) {
				basePackageUri = downloadDirectoryUri.substring(ixPostion);	
			}
		}
		
		// If either value is missing, or the path does not contain the package name, no URI can
		// match.
		if(basePackageUri == null)
		{
			return false;
		}
		// Null URIs are skipped, and the method returns true at the first match.
		for (Uri uri: uris) {
			if(uri != null)
			{
				String s = uri.toString();
				if(s != null)
				{
					if(s.contains(basePackageUri))
					{
						return true;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * パッケージを含むか?
	 * SourcePackageとSourceClassが設定されているか判定します。
	 * @return 取得できた場合にtrue、しない場合false
	 */
	public boolean hasSourcePackage() {
		
		// Both SourcePackage and SourceClass must be non-null in params; empty strings still count
		// as set.
		if(this.params.get("SourcePackage") != null) {
			
			if(params.get("SourceClass") != null || params.get("SourceClass") != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Intentからキーに対応する文字列を取り出します。
	 * @param intent Intent
	 * @param key キー
	 * @return 対応するキーの値、キーが空の場合null
	 */
	public String getIntentExtra(Intent intent, String key) {
		String temp =null;
		// A null or empty key returns null without querying the intent.
		if(!ImageUtils.isEmptyString(key)){
			temp = intent.getStringExtra(key);

		}
		return temp;
	}

}
