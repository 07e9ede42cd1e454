package com.talriza.texasbbq.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with Apache's HTTP client taken whole from the class path. android-all
 * holds a few of the client's classes in Android's older form (org.apache.http.conn.ssl among
 * them); loaded in the sandbox, they stood in for the client's own, and an https request failed
 * with IncompatibleClassChangeError. The pom puts the client before android-all.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
