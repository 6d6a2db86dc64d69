/*
 * Checks data-source rules in isolation. Feeds and JSON sources get raw bytes directly, in the
 * same "data" entry that a resource load yields, and their parsed items are read before anything
 * is published. URL tests build query strings by method, then load through the resource manager
 * from a loopback HTTP server and from a file in the app's files directory.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import controllers.AppRunner;
import platform.OQApp;
import platform.OQURL;
import platform.OQUtil;

/** Rules the data sources rest on: feed item selection and namespaces, JSON conversion, URL building. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	private static Hashtable<String, Object> data(String text) {
		Hashtable<String, Object> result = new Hashtable<>();
		result.put("data", text.getBytes(StandardCharsets.UTF_8));
		return result;
	}

	/** The items a feed makes of a document (read before they are published on the main looper). */
	private static ArrayList<Object> feedItems(OQFeed feed, String xml) {
		// Items are read from workItems right after parsing, so the test needs no looper run to
		// see them.
		feed.onResourceLoaded(data(xml));
		return feed.workItems;
	}

	@Test
	public void feedSelectsItemsAndResolvesTheNamespacePrefix() {
		String rss = "<rss><channel><title>Channel</title><item id=\"7\"><title> One </title>"
				+ "<description><![CDATA[<b>bold</b>]]></description><link>l1</link></item>"
				+ "<item><title>Two</title></item></channel></rss>";
		ArrayList<Object> items = feedItems(new OQFeed(), rss);
		assertEquals(2, items.size());
		Hashtable<?, ?> one = (Hashtable<?, ?>) items.get(0);
		// The expected values show the id attribute, a trimmed title and the CDATA text kept as
		// markup.
		assertEquals(Arrays.asList("7", "One", "<b>bold</b>", "l1"),
				Arrays.asList(one.get("id"), one.get("title"), one.get("description"), one.get("link")));
		assertFalse(((Hashtable<?, ?>) items.get(1)).containsKey("pubDate"));

		String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>E</title><link href=\"h\"/></entry></feed>";
		// Without an item selector and a namespace binding, the Atom document yields no items.
		assertEquals(0, feedItems(new OQFeed(), atom).size());
		OQFeed feed = new OQFeed();
		feed.itemSelector = "//a:entry";
		// Binding the prefix to the Atom URI is what lets //a:entry and a:link match.
		feed.contextNamespacePrefix = "a";
		feed.contextNamespaceUri = "http://www.w3.org/2005/Atom";
		Hashtable<String, Object> link = new Hashtable<>();
		link.put("elementSelector", "a:link");
		link.put("valueSelector", "href");
		Hashtable<String, Object> missing = new Hashtable<>(link);
		missing.put("valueSelector", "rel");
		feed.propertyDefinitions = new Hashtable<>();
		feed.propertyDefinitions.put("link", link);
		feed.propertyDefinitions.put("rel", missing);
		Hashtable<?, ?> entry = (Hashtable<?, ?>) feedItems(feed, atom).get(0);
		// The title still comes from the default properties, and an attribute that the element
		// lacks yields an empty string rather than a missing key.
		assertEquals(Arrays.asList("E", "h", ""), Arrays.asList(entry.get("title"), entry.get("link"), entry.get("rel")));
	}

	@Test
	public void jsonBecomesTablesAndLists() {
		OQJsonSource json = new OQJsonSource();
		// Leading whitespace is accepted. A null member is left out of the table, while a null
		// array element stays in the list as null, and numbers keep their integer or decimal type.
		ArrayList<?> list = (ArrayList<?>) json.processData(" \n[{\"a\":null,\"b\":[1,2.5,true],\"c\":{\"d\":\"x\"}},null]".getBytes());
		Hashtable<?, ?> first = (Hashtable<?, ?>) list.get(0);
		assertFalse(first.containsKey("a"));
		assertEquals(Arrays.asList(1, 2.5, true), first.get("b"));
		assertEquals("x", ((Hashtable<?, ?>) first.get("c")).get("d"));
		assertNull(list.get(1));
		// Malformed JSON gives null rather than an exception.
		assertNull(json.processData("{oops".getBytes()));

		String answer = "{\"responseData\":{\"results\":[{\"title\":\"A\",\"phoneNumbers\":[{\"number\":\"1\"},{\"number\":\"2\"}]},"
				+ "{\"title\":\"B\"}]}}";
		ArrayList<?> results = (ArrayList<?>) new OQGoogleSearch().processData(answer.getBytes());
		assertEquals(2, results.size());
		// Only the first entry of phoneNumbers becomes phoneNumber, and a result without the list
		// gets no such key.
		assertEquals("1", ((Hashtable<?, ?>) results.get(0)).get("phoneNumber"));
		assertFalse(((Hashtable<?, ?>) results.get(1)).containsKey("phoneNumber"));
		assertNull(new OQGoogleSearch().processData("{\"responseData\":null}".getBytes()));
	}

	@Test
	public void keyPathsValuesAndSelectors() {
		assertFalse(OQUtil.hasValueForKeyPath(new Hashtable<String, Object>(), "title"));
		assertEquals("5", OQUtil.coerceValue(5, "String"));
		StringBuilder text = new StringBuilder();
		// The append is looked up by name and run on the main thread, and the idle lets it run
		// before the text is checked.
		OQUtil.performSelectorOnMainThreadWithObject(text, "append", "x");
		AppRunner.idle();
		assertEquals("x", text.toString());
	}

	@Test
	public void urlsCarryParametersByMethod() throws Exception {
		OQURL get = new OQURL("http://h/p?x=1");
		get.method = "GET";
		get.postParameters.put("q", "a b&c");
		// GET adds the parameters to the existing query with &, form-encoded: the space becomes +
		// and & becomes %26.
		assertEquals("http://h/p?x=1&q=a+b%26c", get.fullUrlString());
		OQURL post = new OQURL(get);
		post.method = "POST";
		assertEquals("http://h/p?x=1", post.fullUrlString());

		// Port 0 takes any free loopback port, and the echoed body carries the method, raw query,
		// request body and X-Key header, separated by spaces.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
					+ exchange.getRequestHeaders().getFirst("X-Key")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AppRunner.launch();
			get.urlString = post.urlString = "http://127.0.0.1:" + server.getAddress().getPort() + "/p?x=1";
			post.headers.put("X-Key", "k");
			// The GET body is empty, hence the two spaces, and the header it lacks echoes as null;
			// POST sends its parameters in the body instead.
			assertEquals("GET x=1&q=a+b%26c  null", load(get));
			assertEquals("POST x=1 q=a+b%26c k", load(post));
		} finally {
			server.stop(0);
		}

		File file = new File(OQApp.context().getFilesDir(), "local.txt");
		Files.write(file.toPath(), "on disk".getBytes());
		assertEquals(file.getPath(), OQURL.pathForFileUrlString("file://~/local.txt"));
		assertEquals("on disk", load("file://" + file.getPath()));
	}

	private static String load(Object url) {
		return new String((byte[]) OQApp.resourceManager().loadResourceDataSynchronous(url, false).get("data"), StandardCharsets.UTF_8);
	}
}
