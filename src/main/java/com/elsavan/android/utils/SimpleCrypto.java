/*
 * Declares an empty class with no fields or methods.
 */
package com.elsavan.android.utils;

public class SimpleCrypto {
}
