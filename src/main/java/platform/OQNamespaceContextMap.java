/*
 * Maps a single namespace prefix to its URI for XPath evaluation, answering lookups in both
 * directions and falling back to the reserved xml binding.
 */
package platform;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the one prefix a feed's XPath expressions use (OQFeed contextNamespacePrefix/Uri).
 */
public class OQNamespaceContextMap implements NamespaceContext {

	/**
	 * Both must be non-null, since each lookup calls equals on them.
	 */
	private final String prefix;
	private final String uri;

	public OQNamespaceContextMap(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	@Override
	public String getNamespaceURI(String aPrefix) {
		if (prefix.equals(aPrefix)) {
			return uri;
		}
		// Any other prefix resolves to the empty no-namespace URI rather than null, except xml,
		// which keeps its reserved URI.
		return XMLConstants.XML_NS_PREFIX.equals(aPrefix) ? XMLConstants.XML_NS_URI : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return uri.equals(namespaceURI) ? prefix : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return uri.equals(namespaceURI) ? Collections.singletonList(prefix).iterator()
				: Collections.<String>emptyIterator();
	}
}
