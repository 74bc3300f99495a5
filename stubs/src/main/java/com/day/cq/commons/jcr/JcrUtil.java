/*
 * Stand-in for the maker's JCR helpers, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.commons.jcr;

import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

public final class JcrUtil {

    /** Maps every ASCII character that is not a letter or digit to a hyphen. */
    public static final String[] HYPHEN_LABEL_CHAR_MAPPING = mapping("-");

    private static final String[] STANDARD_LABEL_CHAR_MAPPING = mapping("_");

    private JcrUtil() {
    }

    private static String[] mapping(String replacement) {
        String[] map = new String[128];
        for (char c = 0; c < 128; c++) {
            map[c] = Character.isLetterOrDigit(c) ? String.valueOf(c).toLowerCase(Locale.ENGLISH) : replacement;
        }
        return map;
    }

    public static String createValidName(String name) {
        return createValidName(name, STANDARD_LABEL_CHAR_MAPPING);
    }

    public static String createValidName(String name, String[] labelCharMapping) {
        return createValidName(name, labelCharMapping, "_");
    }

    /**
     * Lower-cased ASCII letters and digits are kept, other ASCII characters go through the mapping
     * and the rest become defaultReplacement. Runs of replacements collapse into one, and a
     * trailing one is dropped: "My Board!" gives "my-board".
     */
    public static String createValidName(String name, String[] labelCharMapping, String defaultReplacement) {
        StringBuilder result = new StringBuilder();
        String last = null;
        for (char c : name.toCharArray()) {
            String mapped = c < 128 ? labelCharMapping[c] : defaultReplacement;
            if (c < 128 && Character.isLetterOrDigit(c)) {
                last = null;
            } else if (mapped.equals(last)) {
                continue;
            } else {
                last = mapped;
            }
            result.append(mapped);
        }
        if (last != null && result.length() > last.length()) {
            result.setLength(result.length() - last.length());
        }
        return result.length() == 0 ? "_" : result.toString();
    }

    public static String escapeIllegalJcrChars(String name) {
        return Text.escapeIllegalJcrChars(name);
    }

    /** Adds a child named name, or name0, name1 ... when that name is taken. */
    public static Node createUniqueNode(Node parent, String name, String nodeType, Session session)
            throws RepositoryException {
        String unique = name;
        for (int i = 0; parent.hasNode(unique); i++) {
            unique = name + i;
        }
        return parent.addNode(unique, nodeType);
    }

    public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException {
        return createPath(absolutePath, nodeType, nodeType, session, false);
    }

    public static Node createPath(String absolutePath, String intermediateNodeType, String nodeType,
            Session session, boolean autoSave) throws RepositoryException {
        return JcrUtils.getOrCreateByPath(absolutePath, intermediateNodeType, nodeType, session, autoSave);
    }

    /** Copies source with its subtree below destParent, as name (or the source's name). Not saved. */
    public static Node copy(Node source, Node destParent, String name) throws RepositoryException {
        Node copy = destParent.addNode(name == null ? source.getName() : name,
                source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator pi = source.getProperties(); pi.hasNext();) {
            Property p = pi.nextProperty();
            if (p.getDefinition().isProtected()) {
                continue;
            }
            if (p.isMultiple()) {
                copy.setProperty(p.getName(), p.getValues(), p.getType());
            } else {
                copy.setProperty(p.getName(), p.getValue(), p.getType());
            }
        }
        for (NodeIterator ni = source.getNodes(); ni.hasNext();) {
            copy(ni.nextNode(), copy, null);
        }
        return copy;
    }
}
