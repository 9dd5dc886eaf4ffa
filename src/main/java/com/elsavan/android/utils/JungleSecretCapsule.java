/*
 * Wraps string encryption and decryption that are implemented in a native library, which the
 * static block loads when the class is first initialized. The public methods pass strings straight
 * through to the native calls.
 */
package com.elsavan.android.utils;

public class JungleSecretCapsule {
	static { System.loadLibrary("junglesecret_jni"); }
	
    private native String jSecretCapsuleEncryptNative(final String sourceString);
    private native String jSecretCapsuleDecryptNative(final String sourceString);
    private native String jSecretCapsuleDecryptHexStrNative(final String sourceString);
    
    public String encrypt(final String sourceString) {
        return jSecretCapsuleEncryptNative(sourceString);
    }
    
    public String decrypt(final String sourceString) {
        return jSecretCapsuleDecryptNative(sourceString);
    }
    
}
