package jp.co.fenrovex.android.genie;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java developper interface for cipher instance.
 */
public class GenieCrypto {
	/*
	 * Error List
	 */

	/** Success */
	public static final int GENIE_CRYPTO_SUCCESS = 0x000000;
	/** Encryption instance is not initialized */
	public static final int GENIE_CRYPTO_ERROR_NOTINITIALIZED = 0x80000001;
	/** Unsupported method */
	public static final int GENIE_CRYPTO_ERROR_INVALIDMETHOD = 0x80000003;
	/** Invalid arguments */
	public static final int GENIE_CRYPTO_ERROR_INVALIDARGUMENT = 0x80000002;
	/** Specified encryption algorithm has not been prepared in this environment */
	public static final int GENIE_CRYPTO_ERROR_NOSUCHALGORITHM = 0x80000010;
	/** Specified padding method is invalid or has not been prepared in this environment */
	public static final int GENIE_CRYPTO_ERROR_NOSUCHPADDING = 0x80000020;
	/** Invalid padding is detected during data decryption */
	public static final int GENIE_CRYPTO_ERROR_INVALIDPADDING = 0x80000060;
	/** Invalid data size during data decryption */
	public static final int GENIE_CRYPTO_ERROR_INVALIDSIZE = 0x80000050;
	/** Invalid argument array size */
	public static final int GENIE_CRYPTO_ERROR_SHORTBUFFER = 0x80000040;
	/** Invalid encryption key is specified */
	public static final int GENIE_CRYPTO_ERROR_INVALIDKEY = 0x80000030;

	/*
	 * Symmetric Key Encryption
	 */

	/** RC4 encryption */
	public static final int GENIE_CRYPTO_RC4 = 0x01;
	/** RC4 encryption (cumulative processing) */
	public static final int GENIE_CRYPTO_RC4_CN = 0x02;
	/** AES encryption */
	public static final int GENIE_CRYPTO_AES = 0x10;
	/** AES encryption (cumulative processing) */
	public static final int GENIE_CRYPTO_AES_CN = 0x11;

	/*
	 * One-way Hash
	 */

	/** MD5 */
	public static final int GENIE_CRYPTO_MD5 = 0x30;
	/** MD5 (cumulative processing) */
	public static final int GENIE_CRYPTO_MD5_CN = 0x31;
	/** SHA-256 */
	public static final int GENIE_CRYPTO_SHA256 = 0x25;
	/** SHA-256 (cumulative processing) */
	public static final int GENIE_CRYPTO_SHA256_CN = 0x26;
	/** SHA-384 */
	public static final int GENIE_CRYPTO_SHA384 = 0x27;
	/** SHA-384 (cumulative processing) */
	public static final int GENIE_CRYPTO_SHA384_CN = 0x28;
	/** SHA-512 */
	public static final int GENIE_CRYPTO_SHA512 = 0x29;
	/** SHA-512 (cumulative processing) */
	public static final int GENIE_CRYPTO_SHA512_CN = 0x2A;

	/*
	 * Encryption Operation Type
	 */

	/** Encryption */
	public static final int GENIE_CRYPTO_TYPE_ENCRYPT = 0x01;
	/** Decryption */
	public static final int GENIE_CRYPTO_TYPE_DECRYPT = 0x02;

	/*
	 * Padding types (Initial value: GENIE_CRYPTO_PADDING_ZERO)
	 */

	/** Zero byte padding */
	public static final int GENIE_CRYPTO_PADDING_ZERO = 0x00;
	/** PKCS#5 padding */
	public static final int GENIE_CRYPTO_PADDING_PKCS5 = 0x01;
	
	/*
	 * Control types
	 */

	/** AES mode */
	public static final int GENIE_CRYPTO_CTL_AESMODE = 0x05;
	/** Padding */
	public static final int GENIE_CRYPTO_CTL_PADDINGTYPE = 0x02;
	/** Initialization vector */
	public static final int GENIE_CRYPTO_CTL_INITIALVECTOR = 0x03;
	/** Encryption type */
	public static final int GENIE_CRYPTO_CTL_ALGTYPE = 0x00;

	/*
	 * Constants
	 */

	/** AES Electronic Codebook mode */
	public static final int GENIE_CRYPTO_AESMODE_ECB = 0x05;

	/* 
	 * Cryptographic Device Interface
	 */
	public interface CryptoDevice {
		/** 
		 * Update Internal State
		 *
		 * @param controltype Type to be updated
		 * @param value Update value
		 * @return Success; 0<br>
		 *         Uninitialized; GENIE_CRYPTO_ERROR_NOTINITIALIZED<br>
		 *         Invalid method; GENIE_CRYPTO_ERROR_INVALIDMETHOD<br>
		 *         Invalid argument(s); GENIE_CRYPTO_ERROR_INVALIDARGUMENT<br>
		 */
		int setControlValue2(int controltype, byte[] value);
		/**
		 * Process Final Data
		 * 
		 * @return Processed data; if no more data can be processed or an error occurs, the function returns null.
		 */
		byte[] finish();
		/**
		 * Continuously Process Data
		 * 
		 * @param input Input data
		 * @return Processed data; if no data is available or an error occurs, the function returns null.
		 */
		byte[] transform2(byte[] input);
		/**
		 * Initialize This Object
		 * 
		 * @param key Encryption key to be used
		 * @return Success; 0<br>
		 *         Initialization failed; error code<br>
		 */
		int setUp2(byte[] key);
	}

	public int lastError = 0;

	/**
	 * Get the last error code.
	 */
	public int getLastError() {
		return lastError;
	}
	
	/**
	 * Update Internal State
	 *
	 * @param controltype Type to be updated
	 * @param value       Update value
	 * @return Success                       : 0<br>
	 *         Uninitialized                 : GENIE_CRYPTO_ERROR_NOTINITIALIZED<br>
	 *         Invalid method                : GENIE_CRYPTO_ERROR_INVALIDMETHOD<br>
	 *         Invalid argument(s)           : GENIE_CRYPTO_ERROR_INVALIDARGUMENT<br>
	 */
	public int setControlValue(int controltype, byte[] value) {
		int error;

		lastError = GENIE_CRYPTO_SUCCESS;
		if (this.device == null) {
			lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			return GENIE_CRYPTO_ERROR_NOTINITIALIZED;
		}

		error = this.device.setControlValue2(controltype, value);
		return error;
	}
	
	/**
	 * Initialize Object
	 * 
	 * @param algorithm Encryption algorithm
	 * @param key       Encryption key to use
	 * @return Success                           : 0<br>
	 *         Invalid argument(s)               : GENIE_CRYPTO_ERROR_INVALIDARGUMENT<br>
	 *         No such algorithm                 : GENIE_CRYPTO_ERROR_NOSUCHALGORITHM<br>
	 *         Initialization failed             : GENIE_CRYPTO_ERROR_INVALIDKEY<br>
	 */
	public int setUp(int algorithm, byte[] key) {
		int error = 0;
		CryptoDevice algorithmGenie;
		lastError = GENIE_CRYPTO_SUCCESS;
		switch (algorithm) {
		case GENIE_CRYPTO_RC4:
			algorithmGenie = new Rc4Device(false);
			break;
		case GENIE_CRYPTO_RC4_CN:
			algorithmGenie = new Rc4Device(true);
			break;
		case GENIE_CRYPTO_AES:
			algorithmGenie = new AesDevice(false);
			break;
		case GENIE_CRYPTO_AES_CN:
			algorithmGenie = new AesDevice(true);
			break;
		case GENIE_CRYPTO_MD5:
			algorithmGenie = new Md5Device(false);
			break;
		case GENIE_CRYPTO_MD5_CN:
			algorithmGenie = new Md5Device(true);
			break;
		case GENIE_CRYPTO_SHA256:
			algorithmGenie = new Sha256Device(false);
			break;
		case GENIE_CRYPTO_SHA256_CN:
			algorithmGenie = new Sha256Device(true);
			break;
		case GENIE_CRYPTO_SHA384:
			algorithmGenie = new Sha384Device(false);
			break;
		case GENIE_CRYPTO_SHA384_CN:
			algorithmGenie = new Sha384Device(true);
			break;
		case GENIE_CRYPTO_SHA512:
			algorithmGenie = new Sha512Device(false);
			break;
		case GENIE_CRYPTO_SHA512_CN:
			algorithmGenie = new Sha512Device(true);
			break;
		default:
			algorithmGenie = null;
			error = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
			break;
		}
		this.device = algorithmGenie;
		if (device != null) {
			error = this.device.setUp2(key);
		}
		lastError = error;
		return error;
	}
	
	/**
	 * Continuously Process Data
	 * 
	 * @param data Input data
	 * @return Processed data; if no data is available or an error occurs, the function returns null.
	 */
	public byte[] transform(byte[] data) {
		byte[] result = null;
		lastError = GENIE_CRYPTO_SUCCESS;
		if (this.device == null) {
			lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			return null;
		}
		if (data == null || data.length == 0) {
			lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
			return null;
		}
		result = this.device.transform2(data);
		return result;
	}
	
	/**
	 * Process Final Data
	 * 
	 * @return Processed data; if no more data can be processed or an error occurs, the function returns null.
	 */
	public byte[] transformFinal() {
		byte[] result;
		lastError = GENIE_CRYPTO_SUCCESS;
		if (this.device == null) {
			lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			return null;
		}
		result = this.device.finish();
		return result;
	}

	/*
	 * Rc4Device
	 */
	/**
	 * RC4 Encryption Device Class
	 */
	public class Rc4Device implements CryptoDevice {
		public Cipher cipher = null;
		public Boolean accumulate = false;
		/**
		 * Constructor 
		 * 
		 * @param isAccumulation Cumulative deciphering flag
		 */
		public Rc4Device(Boolean isAccumulation) {
			this.accumulate = isAccumulation;
		}

		@Override
		public int setControlValue2(int arg0, byte[] arg1) {
			lastError = GENIE_CRYPTO_SUCCESS;
			return GENIE_CRYPTO_SUCCESS;
		}

		@Override
		public byte[] finish() {
			byte[] result = null;
			int error;
			lastError = GENIE_CRYPTO_SUCCESS;
			if (!this.accumulate) {
				error = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
			} else if (this.cipher == null) {
				error = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			} else {
				try {
					result = this.cipher.doFinal();
					error = GENIE_CRYPTO_SUCCESS;
				} catch (IllegalBlockSizeException e) {
					error = GENIE_CRYPTO_ERROR_INVALIDSIZE;
				} catch (BadPaddingException e) {
					error = GENIE_CRYPTO_ERROR_INVALIDPADDING;
				}
			}
			lastError = error;
			return result;
		}

		@Override
		public byte[] transform2(byte[] arg0) {
			lastError = GENIE_CRYPTO_SUCCESS;
			if (this.cipher == null) {
				lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
				return null;
			}
			
			try {
				if (this.accumulate) {
					return this.cipher.update(arg0);
				} else {
					return this.cipher.doFinal(arg0);
				}
			} catch (IllegalStateException e) {
				lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
				return null;
			} catch (IllegalBlockSizeException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;
				return null;
			} catch (BadPaddingException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
				return null;
			}

		}

		@Override
		public int setUp2(byte[] arg0) {
			int error = GENIE_CRYPTO_SUCCESS;
			lastError = GENIE_CRYPTO_SUCCESS;
			if ((arg0 == null) || (arg0.length == 0)) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				return GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
			}
			try {
				cipher = Cipher.getInstance("ARC4");
				SecretKeySpec sks = new SecretKeySpec(arg0, "ARC4");
				cipher.init(Cipher.DECRYPT_MODE, sks);
			} catch (NoSuchAlgorithmException e) {
				error = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
			} catch (NoSuchPaddingException e) {
				error = GENIE_CRYPTO_ERROR_NOSUCHPADDING;
			} catch (InvalidKeyException e) {
				error = GENIE_CRYPTO_ERROR_INVALIDKEY;
			}
			lastError = error;
			return error;
		}
	};

	/*
	 * AesDevice
	 */
	/**
	 * AES Encryption Device Class
	 */
	public class AesDevice implements CryptoDevice {
		/** Cipher */
		public Cipher cipher = null;
		/** Cumulative deciphering flag */
		public Boolean accumulate = false;
		/** Operation mode classification */
		public int opMode = 2; // Cipher.DECRYPT; = 2
		/** Block cipher mode */
		public String blockMode = "CBC";
		/** Padding method */
		public String padding = "ZeroBytePadding";
		/** Encryption key */
		public byte[] key = null;
		/** AES IV (Initial value: all zero) */
		public byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		/** Initialization complete */
		public Boolean initialized = false;

		/**
		 * Constructor
		 * 
		 * @param isAccumulation Cumulative deciphering flag
		 */
		public AesDevice(Boolean isAccumulation) {
			this.accumulate = isAccumulation;
		}

		@Override
		public int setControlValue2(int arg0, byte[] value) {
			int error = GENIE_CRYPTO_SUCCESS;
			lastError = GENIE_CRYPTO_SUCCESS;
			if (this.key == null) {
				lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
				return GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			}
			if ((value == null) || (value.length == 0)) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				return GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
			}
			this.initialized = false;
			switch (arg0) {
			case GENIE_CRYPTO_CTL_AESMODE:
				final int GENIE_CRYPTO_AES_MODE_ECB = 0x05;
				if (value[0] == GENIE_CRYPTO_AES_MODE_ECB) {
					this.blockMode = "ECB";
				} else {
					error = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				}
				break;
			case GENIE_CRYPTO_CTL_PADDINGTYPE:
				switch (value[0]) {
				case GENIE_CRYPTO_PADDING_ZERO:
					this.padding = "ZeroBytePadding";
					break;
				case GENIE_CRYPTO_PADDING_PKCS5:
					this.padding = "PKCS5Padding";
					break;
				default:
					error = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
					break;
				}
				break;
			case GENIE_CRYPTO_CTL_INITIALVECTOR:
				final int IV_LENGTH = 16;
				if (value.length != IV_LENGTH) {
					error = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				} else {
					iv = value;
				}
				break;
			case GENIE_CRYPTO_CTL_ALGTYPE:
				switch (value[0]) {
				case GENIE_CRYPTO_TYPE_DECRYPT:
					this.opMode = Cipher.DECRYPT_MODE;
					break;
				case GENIE_CRYPTO_TYPE_ENCRYPT:
					this.opMode = Cipher.ENCRYPT_MODE;
					break;
				default:
					error = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
					break;
				}
				break;
			}
			lastError = error;
			return error;
		}

		@Override
		public byte[] finish() {
			int error;
			byte[] result = null;
			lastError = GENIE_CRYPTO_SUCCESS;
			if (this.cipher == null) {
				error = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			} else if (!this.accumulate) {
				error = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
			} else {
				try {
					result = cipher.doFinal();
					error = GENIE_CRYPTO_SUCCESS;
				} catch (IllegalBlockSizeException e) {
					error = GENIE_CRYPTO_ERROR_INVALIDSIZE;
				} catch (BadPaddingException e) {
					error = GENIE_CRYPTO_ERROR_INVALIDPADDING;
				}
			}
			lastError = error;
			return result;
		}

		@Override
		public byte[] transform2(byte[] arg0) {
			int error = GENIE_CRYPTO_SUCCESS;
			byte[] result = null;
			lastError = GENIE_CRYPTO_SUCCESS;
			
			try {

				if (!this.initialized) {
					if (this.key == null) {
						lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
						return null;
					}
					this.cipher = Cipher.getInstance(String.format(
							"%s/%s/%s", "AES", this.blockMode,
							this.padding));
					SecretKeySpec sks = new SecretKeySpec(key, "AES");
					if (!this.blockMode.equals("ECB")) {
						IvParameterSpec ips = new IvParameterSpec(iv);
						this.cipher.init(this.opMode, sks, ips);
					} else {
						this.cipher.init(this.opMode, sks);
					}
					this.initialized = true;
				}
				if (this.accumulate) {
					result = this.cipher.update(arg0);
				} else {
					result = this.cipher.doFinal(arg0);
				}
			} catch (IllegalStateException e) {
				lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
				return null;
			} catch (IllegalBlockSizeException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;
				return null;
			} catch (BadPaddingException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
				return null;
			} catch (InvalidKeyException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDKEY;
				return null;
			} catch (InvalidAlgorithmParameterException e) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				return null;
			} catch (NoSuchAlgorithmException e) {
				lastError = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
				return null;
			} catch (NoSuchPaddingException e) {
				lastError = GENIE_CRYPTO_ERROR_NOSUCHPADDING;
				return null;
			} 
			lastError = error;
			return result;
		}

		@Override
		public int setUp2(byte[] arg0) {
			int error;
			lastError = GENIE_CRYPTO_SUCCESS;
			if ((arg0 == null) || (arg0.length == 0)) {
				lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
				return GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
			}
			this.key = arg0;
			error = 0;
			lastError = error;
			return error;
		}
	};

	/*
	 * MD5Device
	 */
	/**
	 * Md5 Device
	 */
	public class Md5Device extends DigestDevice {

		public Md5Device(Boolean isAccumulate) {
			super(isAccumulate);
		}

		@Override
		public String algorithmName() {
			return "MD5";
		}
	};

	/*
	 * Sha256Device
	 */
	/**
	 * Sha256 Device
	 */
	public class Sha256Device extends DigestDevice {

		public Sha256Device(Boolean isAccumulate) {
			super(isAccumulate);
		}

		@Override
		public String algorithmName() {
			return "SHA-256";
		}
	};

	/*
	 * Sha384Device
	 */
	/**
	 * Sha384Device
	 */
	public class Sha384Device extends DigestDevice {
		/**
		 * @param aIsAccumulate Cumulative deciphering flag
		 */
		public Sha384Device(Boolean aIsAccumulate) {
			super(aIsAccumulate);
		}

		@Override
		public String algorithmName() {
			return "SHA-384";
		}
	};

	/*
	 * Sha512Device
	 */
	/**
	 * Sha512Device
	 */
	public class Sha512Device extends DigestDevice {
		/**
		 * @param isAccumulate Cumulative deciphering flag
		 */
		public Sha512Device(Boolean isAccumulate) {
			super(isAccumulate);
		}

		@Override
		public String algorithmName() {
			return "SHA-512";
		}
	};

	/*
	 *  DigestDevice
	 */
	/**
	 * Digest Device Base Class
	 */
	public abstract class DigestDevice implements CryptoDevice {
		/** MessageDigest Instance */
		public MessageDigest digest = null;
		/** Cumulative Decryption Flag */
		public Boolean accumulate = false;

		/**
		 * Algorithm Name Request
		 * 
		 * @return Algorithm name
		 */
		public abstract String algorithmName();

		/**
		 * Constructor
		 * 
		 * @param aAccumulate Cumulative Decryption Flag
		 */
		public DigestDevice(final Boolean aAccumulate) {
			this.digest = null;
			this.accumulate = aAccumulate;
		}

		@Override
		public int setControlValue2(int arg0, byte[] arg1) {
			lastError = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
			return GENIE_CRYPTO_ERROR_INVALIDMETHOD;
		}

		@Override
		public byte[] finish() {
			byte[] result = null;
			lastError = GENIE_CRYPTO_SUCCESS;
			result = digest.digest();
			return result;
		}

		@Override
		public byte[] transform2(byte[] arg0) {
			byte[] result = null;
			lastError = GENIE_CRYPTO_SUCCESS;
			if (digest == null) {
				lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
			} else {
				if (this.accumulate) {
					digest.update(arg0);
				} else {
					result = digest.digest(arg0);
				}
			}
			return result;
		}

		@Override
		public int setUp2(byte[] arg0) {
			int error = GENIE_CRYPTO_SUCCESS;
			lastError = GENIE_CRYPTO_SUCCESS;
			try {
				digest = MessageDigest.getInstance(this.algorithmName());
			} catch (NoSuchAlgorithmException e) {
				error = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
			}
			lastError = error;
			return error;
		}
	}

	/** Cryptographic Device Declaration */
	public CryptoDevice device;
}
