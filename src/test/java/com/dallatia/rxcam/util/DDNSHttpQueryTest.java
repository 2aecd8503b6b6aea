/*
 * Checks that a device-ID lookup through DDNSHttpQuery, answered by the local DdnsServer, gives an
 * address and port, stores them in AppUtil's shared DDNS table, and keeps that entry when a later
 * lookup of an unknown ID returns null.
 */
package com.dallatia.rxcam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dallatia.rxcam.AppTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DdnsServer;

@RunWith(AppTestRunner.class)
public class DDNSHttpQueryTest {

	@Test
	public void knownIdGivesAddressAndPortAndIsCached() {
		DdnsServer.start();
		Map<String, List<String>> result = new DDNSHttpQuery().getQueryResult("100200300");
		assertEquals(Arrays.asList("192.168.1.10", "9000"), result.get("100200300"));
		// The returned map is the same object as AppUtil's table, so the caller and the cache
		// share one instance.
		assertSame(AppUtil.getDDNSHashtable(), result);
		// An unknown ID gives null. The next check shows that this failed lookup leaves the
		// earlier cached entry in place.
		assertNull(new DDNSHttpQuery().getQueryResult("999999999"));
		assertEquals(Arrays.asList("192.168.1.10", "9000"), AppUtil.getDDNSHashtable().get("100200300"));
	}
}
