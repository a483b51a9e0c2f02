/*
 * Checks two services of the application object: config lookups, which read a key from the remote
 * JSON before the local one, and a JSON fetch that keeps its answers in a cache. The config test
 * sets both JSONObjects directly. The fetch test counts the requests that reach the test server,
 * which shows which calls the cache answered.
 */
package com.zalvonex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class MainApplicationTest extends AppTest {
	@Test
	public void configLookupsPreferTheRemoteValueAndReadMissingIntsAsZero() throws Exception {
		app.localConfig = new JSONObject("{\"A\": \"local\", \"B\": \"only local\", \"N\": \"x\", \"M\": 3}");
		app.remoteConfig = new JSONObject("{\"A\": \"remote\", \"N\": 7}");
		assertEquals("remote", app.getConfig("A"));
		assertEquals("only local", app.getConfigString("B"));
		assertEquals("fallback", app.getConfigOrDefault("C", "fallback"));
		assertEquals(7, app.getConfigInt("N"));
		assertEquals(3, app.getConfigInt("M"));
		assertEquals(0, app.getConfigInt("C"));
		app.remoteConfig = null;
		// N is 7 remotely but "x" locally, so once remoteConfig is null the non-numeric local
		// value reads as 0 rather than throwing.
		assertEquals(0, app.getConfigInt("N"));
	}

	@Test
	public void fetchJsonKeepsAnswersInTheCacheAndGivesNullForFailures() throws Exception {
		app.cache = new HashMap<>();
		String url = "https://" + CDN + "categories.js";
		assertTrue(app.fetchJson(url, 2, 0).has("categories"));
		server.serve(CDN + "categories.js", "{\"categories\": []}");
		assertTrue(app.fetchJson(url, 2, 0).getJSONArray("categories").length() > 0);
		// The first fetch was answered before anything was served here, and the second call with
		// the same URL got a non-empty list rather than the newly served empty one, so it came
		// from the cache: one request in all.
		assertEquals(1, server.requests.size());
		server.serve(CDN + "broken.js", "not json");
		assertNull(app.fetchJson("https://" + CDN + "broken.js", 2, 0));
		assertNull(app.fetchJson("https://" + CDN + "missing.js", 2, 0));
		// The 1 cached success plus 4 requests for the two failing URLs make 5, so between them
		// the null answers reached the server more than once each time they were asked for.
		assertEquals(5, server.requests.size());
	}
}
