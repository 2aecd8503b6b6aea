/*
 * Calls every native method that MobileAPI declares, except destroy, with default arguments, and
 * fails if any call throws. Afterwards it releases everything and resets NativeRecorder. Arguments
 * are built from the parameter types: zero, an empty string, a four-element String array, a
 * two-element long array, or a new instance built by a no-argument constructor for any other type.
 */
package com.dallatia.rxcam;

import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.NativeRecorder;

@RunWith(AppTestRunner.class)
public class MobileAPITest {

	@Test
	public void everyNativeAnswers() throws Exception {
		MobileAPI api = MobileAPI.getInstance();
		int natives = 0;
		for (Method method : MobileAPI.class.getDeclaredMethods()) {
			if (!Modifier.isNative(method.getModifiers()) || method.getName().equals("destroy")) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				if (types[i] == int.class) {
					args[i] = 0;
				} else if (types[i] == long.class) {
					args[i] = 0L;
				} else if (types[i] == String.class) {
					args[i] = "";
				} else if (types[i] == String[].class) {
					args[i] = new String[] { "", "", "", "" };
				} else if (types[i] == long[].class) {
					args[i] = new long[2];
				} else {
					// Any other parameter type needs an accessible no-argument constructor;
					// otherwise the test itself throws here.
					args[i] = types[i].getDeclaredConstructor().newInstance();
				}
			}
			method.setAccessible(true);
			try {
				// Static natives are invoked with no receiver, and instance natives on the
				// singleton.
				method.invoke(Modifier.isStatic(method.getModifiers()) ? null : api, args);
			} catch (InvocationTargetException e) {
				// Only an exception raised by the native call itself becomes a failure, and its
				// cause is reported with the method name.
				fail(method.getName() + ": " + e.getCause());
			}
			natives++;
		}
		api.destroyAll();
		NativeRecorder.reset();
		// Fails if fewer than 49 natives were called, so the loop cannot pass by skipping methods
		// unnoticed.
		if (natives < 49) {
			fail("only " + natives + " natives found");
		}
	}
}
