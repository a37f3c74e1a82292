/*
 * Static helpers for reading and building WebDAV request bodies with DOM. The is-checks and
 * getPropfindProps inspect a parsed PROPFIND body. createPropertySet builds property elements for
 * a response document, and parseLockXml pulls the scope and type out of a LOCK body. Lookups try
 * both namespace-aware matching and plain tag-name matching.
 */
package com.calralia.tools.webdav;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlParseHelper {

    /**
     * Local names of standard DAV properties: createPropertySet puts these names in the DAV:
     * namespace and every other name in SLOX:.
     */
    private static final HashSet webdavprops = new HashSet();

    static{
        webdavprops.add("creationdate");
        webdavprops.add("displayname");
        webdavprops.add("getcontentlanguage");
        webdavprops.add("getcontentlength");
        webdavprops.add("getcontenttype");
        webdavprops.add("getetag");
        webdavprops.add("getlastmodified");
        webdavprops.add("lockdiscovery");
        webdavprops.add("resourcetype");
        webdavprops.add("source");
        webdavprops.add("supportedlock");
    }

    /**
     * Reads properties from a PROPFIND request like this:
     *
     * <D:propfind xmlns:D="DAV:">
     * <D:prop xmlns:R="http://www.foo.bar/boxschema/">
     * <R:bigbox/>
     * <R:author/>
     * <R:DingALing/>
     * <R:Random/>
     * </D:prop>
     * </D:propfind>
     */
    public static final HashSet getPropfindProps(final Document dom){
        final HashSet retval = new HashSet();

        // Looks up the plain tag name first, then the DAV: namespace; a body with zero or several
        // prop elements yields an empty set.
        NodeList proplist = dom.getElementsByTagName("prop");
        if(proplist.getLength() == 0){
            proplist = dom.getElementsByTagNameNS("DAV:", "prop");
        }
        if(proplist.getLength() == 1){
            final Node prop = proplist.item(0);
            final NodeList properties = prop.getChildNodes();
            final int length = properties.getLength();
            for(int i = 0; i < length; i++){
                // Only element children are kept, so whitespace text between them is skipped, and
                // the set holds the element nodes themselves rather than their names.
                if(properties.item(i) instanceof Element){
                    retval.add(properties.item(i));
                }
            }
            return retval;
        }
        return retval;
    }

    public static final boolean isAllprop(final Document dom){
        boolean found = false;
        // True only when exactly one matching element exists; the namespace-aware lookup is tried
        // before the plain name, and the two checks below work the same way.
        if(dom.getElementsByTagNameNS("DAV:", "allprop").getLength() == 1){
            found = true;
        }else if(dom.getElementsByTagName("allprop").getLength() == 1){
            found = true;
        }
        return found;
    }

    public static final boolean isPropname(final Document dom){
        boolean found = false;
        if(dom.getElementsByTagNameNS("DAV:", "propname").getLength() == 1){
            found = true;
        }else if(dom.getElementsByTagName("propname").getLength() == 1){
            found = true;
        }
        return found;
    }

    public static final boolean isProp(final Document dom){
        boolean found = false;
        if(dom.getElementsByTagNameNS("DAV:", "prop").getLength() == 1){
            found = true;
        }else if(dom.getElementsByTagName("prop").getLength() == 1){
            found = true;
        }
        return found;
    }

    public static final HashSet createPropertySet(final Document dom, final List props){
        final HashSet retval = new HashSet();
        for(final Iterator it = props.iterator(); it.hasNext(); ){
            final String name = (String)it.next();
            if(webdavprops.contains(name)){
                // For example, "getetag" becomes D:getetag in DAV:, while "foo" becomes S:foo in
                // SLOX:.
                retval.add(dom.createElementNS("DAV:", "D:"+name));
            }else{
                retval.add(dom.createElementNS("SLOX:", "S:"+name));
            }
        }
        return retval;
    }

    /**
     * <?xml version="1.0"?>
     * <D:lockinfo xmlns:D="DAV:">
     * <D:lockscope><D:shared/></D:lockscope>
     * <D:locktype><D:write/></D:locktype>
     * </D:lockinfo>
     */
    public static final String[] parseLockXml(final Document dom){
        String scope = null;
        String type = null;
        final Element lockinfo = dom.getDocumentElement();
        System.out.println(lockinfo.getLocalName());
        // getLocalName gives the name without a prefix and is null for nodes created without
        // namespace support; in that case nothing matches and both results stay null.
        if("lockinfo".equals(lockinfo.getLocalName())){
            final NodeList childs = lockinfo.getChildNodes();
            for(int i = 0; i < childs.getLength(); i++){
                final Node child = childs.item(i);
                final String name = child.getLocalName();
                // If several scope or type children appear, the last recognised one wins, and
                // unknown values leave the entry null.
                if("lockscope".equals(name)){
                    final NodeList lockChildren = child.getChildNodes();
                    for(int j = 0; j < lockChildren.getLength(); j++){
                        final String childName = lockChildren.item(j).getLocalName();
                        if("exclusive".equals(childName)){
                            scope = "exclusive";
                        }else if("shared".equals(childName)){
                            scope = "shared";
                        }
                    }
                }else if("locktype".equals(name)){
                    final NodeList lockChildren = child.getChildNodes();
                    for(int j = 0; j < lockChildren.getLength(); j++){
                        final String childName = lockChildren.item(j).getLocalName();
                        if("write".equals(childName)){
                            type = "write";
                        }
                    }
                }
            }

        }
        // Index 0 holds the scope and index 1 the type; either may be null.
        return new String[]{scope, type};
    }

    private XmlParseHelper(){
        super();
    }
}
