/*
 * Binds once, at class initialization, to a public class loaded by name and four of its public
 * methods, then exposes them as static wrappers that invoke the shared instance and unbox the
 * Integer result. If loading or lookup throws, the stack trace is printed and the fields remain
 * null, so every wrapper then fails with NullPointerException.
 */
package com.fennenex.lib.sync;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Calls the cipher class "xy" through reflection.
public class ReflectiveCipher {
	private static Method blockMethod;
	private static Method decryptMethod;
	private static Method hashMethod;
	private static Method lengthMethod;
	private static Object target;

	static {
		// Signatures the reflected class must match exactly: xx, yx and yy take (byte[], int,
		// byte[]), zz takes a primitive int.
		Class<?> holder = byte[].class;
		Class<?> clazz;

		try {
			clazz = Class.forName("xy");
			
			// Needs an accessible no-argument constructor; this one instance serves every later
			// call.
			target = clazz.newInstance();			

			Class<?>[] params;

			params = new Class<?>[] { holder, int.class, holder };
			blockMethod = clazz.getMethod("xx", params);

			params = new Class<?>[] { holder, int.class, holder };
			decryptMethod = clazz.getMethod("yx", params);
			
			params = new Class<?>[] { holder, int.class, holder };
			hashMethod = clazz.getMethod("yy", params);
			
			params = new Class<?>[] { Integer.TYPE };
			lengthMethod = clazz.getMethod("zz", params);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static int wrapLength(int count) throws IllegalAccessException, InvocationTargetException {
		// Arguments are autoboxed for invoke, and an exception thrown inside the target surfaces
		// as InvocationTargetException.
		return ((Integer) lengthMethod.invoke(target, count)).intValue();
	}
	
	public static int encryptBlock(byte[] block, int length, byte[] result) throws IllegalAccessException, InvocationTargetException {
		return ((Integer) blockMethod.invoke(target, block, length, result)).intValue();
	}
	
	public static int decryptBlock(byte[] block, int length, byte[] result) throws IllegalAccessException, InvocationTargetException {
		return ((Integer) decryptMethod.invoke(target, block, length, result)).intValue();
	}
	
	public static int computeHash(byte[] password, byte[] result) throws IllegalAccessException, InvocationTargetException {
		// The full length of the password array is passed as the count argument.
		return ((Integer) hashMethod.invoke(target, password, password.length, result)).intValue();
	}
	
}
