/*
 * Resolves XML namespace prefixes to URIs and back through two hash maps that are kept as mirror
 * images of each other. Both maps start with the reserved xml prefix bound to its standard URI,
 * and each lookup method reads one map directly.
 */
package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * XMLノード用のネームスペースクラス。
 */
public class XmlNamespaceContext implements NamespaceContext {

	/** Prefix-URINamespace map */
	public final HashMap<String, String> prefixToUri;
	/** URINamespace-Prefix map */
	public final HashMap<String, String> uriToPrefix;

	/**
	 * コンストラクタ。
	 */
	public XmlNamespaceContext() {
		// プレフィクスとURIのマップを作成
		this.prefixToUri = new HashMap<>();
		this.uriToPrefix = new HashMap<>();
		// XML 名前空間で予約されている「xml」も登録（一応）
		this.prefixToUri.put("xml", "http://www.w3.org/XML/1998/namespace");
		// Both maps receive the binding, so a lookup in either direction gives matching answers.
		this.uriToPrefix.put("http://www.w3.org/XML/1998/namespace", "xml");
	}

	/**
	 * プレフィックスを指定して、名前空間URIを取得する。
	 * @param prefix プレフィックス名
	 * @return 名前空間URI
	 */
	@Override
	public String getNamespaceURI(final String prefix) {
		// A null prefix is rejected outright, while a prefix that is not registered simply yields
		// null.
		if (prefix == null) {
			throw new IllegalArgumentException();
		}
		String u = this.prefixToUri.get(prefix);
		return u;
	}

	/**
	 * 名前空間URIを指定して、プレフィクスを取得する。
	 * @param namespaceURI 名前空間URI
	 * @return プレフィクス
	 */
	@Override
	public String getPrefix(final String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException();
		}
		String u = this.uriToPrefix.get(namespaceURI);
		return u;
	}

	/**
	 * 名前空間URIを指定して、プレフィクスのリストを取得する。<br>
	 * このクラスでは一つのプレフィクスしか持たない仕様となっているので
	 * 取得できる配列は常に 0 or 1 個
	 * @param namespaceURI 名前空間URI
	 * @return プレフィクスのリスト
	 */
	@Override
	public Iterator<String> getPrefixes(final String namespaceURI) {
		// A null URI passes on the IllegalArgumentException thrown by getPrefix. The list is built
		// anew on each call, so removing through the iterator leaves the maps untouched.
		String prefix = this.getPrefix(namespaceURI);
		ArrayList<String> prefixes = new ArrayList<>();
		if (prefix != null) {
			prefixes.add(prefix);
		}
		return prefixes.iterator();
	}
}
