package com.peldavik.security;

import android.util.Base64;

import com.peldavik.aegis.PacifierInfo;
import com.peldavik.cloud.misc.CloudUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String[] decodedStrings;

    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "(\u0086§\u0014(\u0086§\u001f\u008eÒ\u0010U\u0085\u00ads\u0098 \u0002\u001b±\u0082Y¥ö";
        int length = packed.length();
        char chunkLength = '\u0003';
        int pos = -1;
        // every entry after the first is preceded by a char holding its length
        while (true) {
            pos++;
            decoded[index++] = decodeString(
                    decodeChars(packed.substring(pos, pos + chunkLength))
            );
            if ((pos += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        decodedStrings = decoded;
    }

    public static String rsaEncryptByPublicKey(String data,
            String padding, String pubKey) throws Exception {

        // base64 decode the base64 encoded string
        byte[] decoded = Base64.decode(pubKey, Base64.DEFAULT);

        // X.509 format
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(decoded);
        KeyFactory fact = KeyFactory.getInstance(decodedStrings[0]);
        PublicKey pubKeyRSA = fact.generatePublic(pubKeySpec);

        // cipher
        Cipher cipher = Cipher.getInstance(padding);
        cipher.init(Cipher.ENCRYPT_MODE, pubKeyRSA);
        byte[] plainBytes = data.getBytes();
        int blockSize = 117;
        int length = plainBytes.length;
        int offset = 0;
        int i = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] enc;
        boolean flag = SecurityUtils.flag;
        // with the flag set, the first block is processed before the end check
        boolean skipCheck = flag;

	try {
            do {	
                if(skipCheck || length - offset > 0) {
                        skipCheck = false;
                        byte[] cache;
                        if(length - offset > blockSize) {
                                cache = cipher.doFinal(plainBytes, offset, blockSize);
                                if(flag) {
                                        cache = cipher.doFinal(plainBytes, offset, length - offset);
                                }
                        } else {
                                cache = cipher.doFinal(plainBytes, offset, length - offset);
                        }
                        bout.write(cache, 0, cache.length);
                        i++;
                        offset = blockSize * i;
                } else {
                        enc = bout.toByteArray();
                        bout.close();
                        return SecurityUtils.toHex(enc);
                }
            } while(true); 	
        } catch(Exception e) {
            throw e;
        }
   }
   

    public static String rsaEncryptByPublicKey(String data, String pubKey) throws Exception {
        return rsaEncryptByPublicKey(data, decodedStrings[0], pubKey);
    }

    public static String rsaEncryptByPublicKey(String data) throws Exception {
        try {
            if (!CloudUtils.Verified) {
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
        return rsaEncryptByPublicKey(data, decodedStrings[1], SecurityUtils.getPrivateRSAPubKey());
    }

    public static String rsaDecryptByPublicKey(String data,
			String padding, String pubKey) throws Exception {		
		// base64 decoding the base64 string	
		byte[] decoded = Base64.decode(pubKey, Base64.DEFAULT);
		// generate an x.509 public key
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(decoded);
                boolean flag = SecurityUtils.flag;
                KeyFactory keyFactory = KeyFactory.getInstance(decodedStrings[0]);	
		PublicKey pubKeyRSA = keyFactory.generatePublic(pubKeySpec);		
		Cipher cipher = Cipher.getInstance(padding);
		cipher.init(Cipher.DECRYPT_MODE, pubKeyRSA);
		byte[] cipherText = SecurityUtils.toByte(data);
		int length = cipherText.length;
                int blockSize = 128;
                int offset = 0;
                int i = 0;
		ByteArrayOutputStream bout = null;
                byte[] enc;
                // with the flag set, the first block is processed before the end check
                boolean skipCheck = flag;
		try
                {
                        bout = new ByteArrayOutputStream();
                        do {
                               if(skipCheck || length - offset > 0) {
                                       skipCheck = false;
                                       byte[] cache;
                                       if(length - offset > blockSize) {
                                               cache = cipher.doFinal(cipherText, offset, blockSize);
                                               if(flag) {
                                                       cache = cipher.doFinal(cipherText, offset, length - offset);
                                               }
                                       } else {
                                               cache = cipher.doFinal(cipherText, offset, length - offset);
                                       }
                                       bout.write(cache, 0, cache.length);
                                       i++;
                                       offset = blockSize * i;
                                       continue;
                               } else {
                                       enc = bout.toByteArray();
                                       bout.close();
                                       String plainMessage = new String(enc);
                                       if(PacifierInfo.changeCount != 0) {
                                               SecurityUtils.flag = (flag ^ true);
                                       }
                                       return plainMessage;
                               }
                        } while(true);
                	
                }
		catch(Exception e)
		{
			throw e;
		}
	}

	public static String rsaDecryptByPublicKey(String data, String pubKey) throws Exception {
		return rsaDecryptByPublicKey(data, decodedStrings[0], pubKey);
	}

    public static String rsaEncryptByPrivateKey(String data,
                                                String padding, String priKey) throws Exception {

        // base64 decode the base64 encoded string
        byte[] decoded = Base64.decode(priKey, Base64.DEFAULT);
        // PKCS#8 format
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(decoded);
        boolean flag = SecurityUtils.flag;
        KeyFactory fact = KeyFactory.getInstance(decodedStrings[0]);
        PrivateKey priKeyRSA = fact.generatePrivate(pkcs8EncodedKeySpec);

        // cipher
        Cipher cipher = Cipher.getInstance(padding);
        cipher.init(Cipher.ENCRYPT_MODE, priKeyRSA);
        byte[] plainBytes = data.getBytes();
        int blockSize = 117;
        int length = plainBytes.length;
        int offset = 0;
        int i = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] enc;
        // with the flag set, the first block is processed before the end check
        boolean skipCheck = flag;

	try {
        	do {
			if(skipCheck || length - offset > 0) {
				skipCheck = false;
				byte[] cache;
				if(length - offset > blockSize) {
					cache = cipher.doFinal(plainBytes, offset, blockSize);
					if(flag) {
						cache = cipher.doFinal(plainBytes, offset, length - offset);
					}
				} else {
					cache = cipher.doFinal(plainBytes, offset, length - offset);
				}
				bout.write(cache, 0, cache.length);
				i++;
				offset = blockSize * i;
			} else {
				enc = bout.toByteArray();
				bout.close();
				return SecurityUtils.toHex(enc);
			}
		} while(true);	
	} catch(Exception e) {
		throw e;
	}

    }
    protected static String rsaEncryptByPrivateKey(String data, String padding) throws Exception {
        return rsaEncryptByPrivateKey(data, padding, SecurityUtils.getPrivateRSAPrivKey());
    }

    protected static String rsaEncryptByPrivateKey(String data) throws Exception {
        return rsaEncryptByPrivateKey(data, decodedStrings[0]);
    }


    public static String rsaDecryptByPrivateKey(String data,
                                                String padding, String priKey) throws Exception {
        // base64 decode the base64 encoded string
        byte[] decoded = Base64.decode(priKey, Base64.DEFAULT);
        boolean flag = SecurityUtils.flag;
        // PKCS#8 format
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(decoded);
        KeyFactory fact = KeyFactory.getInstance(decodedStrings[0]);
        PrivateKey priKeyRSA = fact.generatePrivate(pkcs8EncodedKeySpec);

        // cipher
        Cipher cipher = Cipher.getInstance(padding);
        cipher.init(Cipher.DECRYPT_MODE, priKeyRSA);
        byte[] cipherText = SecurityUtils.toByte(data);
        int length = cipherText.length;
        int blockSize = 128;
        int offset = 0;
        int i = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // with the flag set, the first block is processed before the end check
        boolean skipCheck = false;
	if(flag) {
		PacifierInfo.changeCount++;
		skipCheck = true;
	}	
        do {		
            if(skipCheck || length - offset > 0) {
			skipCheck = false;
			byte[] cache;
			if(length - offset > blockSize) {
				cache = cipher.doFinal(cipherText, offset, blockSize);
				if(flag) {
					cache = cipher.doFinal(cipherText, offset, length - offset);
	  			}	
	        	} else {
				cache = cipher.doFinal(cipherText, offset, length - offset);
			}
			bout.write(cache, 0, cache.length);
				
			i++;
			offset = blockSize * i;
		} else {
			byte[] enc = bout.toByteArray();
			bout.close();
			return new String(enc);
		}
	} while(true);
   }

    protected static String rsaDecryptByPrivateKey(String data, String padding) throws Exception {
        return rsaDecryptByPrivateKey(data, padding, SecurityUtils.getPrivateRSAPrivKey());
    }

    protected static String rsaDecryptByPrivateKey(String data) throws Exception {
        return rsaDecryptByPrivateKey(data, decodedStrings[0]);
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int x;
            switch (i % 7) {
                case 0:
                    x = 122;
                    break;
                case 1:
                    x = 213;
                    break;
                case 2:
                    x = 230;
                    break;
                case 3:
                    x = 48;
                    break;
                case 4:
                    x = 203;
                    break;
                case 5:
                    x = 145;
                    break;
                default:
                    x = 82;
                    break;
            }
            chars[i] ^= x;
        }
        return new String(chars).intern();
    }
}
