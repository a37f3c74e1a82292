/*
 * Tests how XmlParseHelper reads WebDAV request bodies parsed into a DOM. It covers telling prop,
 * allprop and propname propfind requests apart, listing the requested property elements, and
 * building property elements from plain names. It also covers reading the lock scope and type from
 * a lockinfo body.
 */
package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlParseHelperTest {

	/**
	 * Namespace awareness is needed because, without it, DOM elements return null from
	 * getLocalName and getNamespaceURI, and the assertions compare both.
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsPropfindBodies() throws Exception {
		// The two properties are in different namespaces, and R is declared on prop itself, so the
		// helper must match the DAV: elements by namespace, not by prefix.
		Document prop = parse("<D:propfind xmlns:D=\"DAV:\"><D:prop xmlns:R=\"urn:r\"><R:author/><D:getetag/></D:prop></D:propfind>");
		assertTrue(XmlParseHelper.isProp(prop));
		assertFalse(XmlParseHelper.isAllprop(prop));
		HashSet names = new HashSet();
		for (Iterator it = XmlParseHelper.getPropfindProps(prop).iterator(); it.hasNext();)
			names.add(((Element) it.next()).getLocalName());
		assertEquals(new HashSet(Arrays.asList(new String[] { "author", "getetag" })), names);

		// The same request written with a default namespace and no prefix; allprop names no
		// properties, so the list is empty.
		Document all = parse("<propfind xmlns=\"DAV:\"><allprop/></propfind>");
		assertTrue(XmlParseHelper.isAllprop(all));
		assertFalse(XmlParseHelper.isPropname(all));
		assertTrue(XmlParseHelper.getPropfindProps(all).isEmpty());
		assertTrue(XmlParseHelper.isPropname(parse("<D:propfind xmlns:D=\"DAV:\"><D:propname/></D:propfind>")));
	}

	@Test
	public void createsPropertiesInDavOrSloxNamespace() throws Exception {
		Document dom = parse("<a/>");
		HashSet namespaces = new HashSet();
		// Each name gets its element in DAV: or SLOX:, as the expected set shows: getlastmodified
		// in DAV:, objectmode in SLOX:.
		for (Iterator it = XmlParseHelper.createPropertySet(dom, Arrays.asList(new String[] { "getlastmodified", "objectmode" })).iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			namespaces.add(e.getLocalName() + "@" + e.getNamespaceURI());
		}
		assertEquals(new HashSet(Arrays.asList(new String[] { "getlastmodified@DAV:", "objectmode@SLOX:" })), namespaces);
	}

	@Test
	public void readsLockScopeAndType() throws Exception {
		String[] lock = XmlParseHelper.parseLockXml(parse("<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockinfo>"));
		assertArrayEquals(new String[] { "shared", "write" }, lock);
		// Without a locktype, the second array slot is null.
		lock = XmlParseHelper.parseLockXml(parse("<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope></D:lockinfo>"));
		assertArrayEquals(new String[] { "exclusive", null }, lock);
		// A root that is not lockinfo yields two nulls, not an exception.
		assertArrayEquals(new String[] { null, null }, XmlParseHelper.parseLockXml(parse("<other/>")));
	}
}
