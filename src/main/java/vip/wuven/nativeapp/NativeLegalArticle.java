/*
 * Turns an HTML page body into a structured legal article. A regex finds the first article tagged
 * legal-document, the XML parser reads that fragment, and the private Element tree flattens each
 * block into typed Row values. parse walks the article's visible children in separate passes: the
 * header gives the title and introduction, a details legal-toc block gives the contents, and every
 * other child gives sections or the back link. Cross-references between contents links and section
 * anchors are then checked, so a caller gets either a complete article or InvalidDocument.
 */
package vip.wuven.nativeapp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NativeLegalArticle {
    /**
     * The lookahead requires a class attribute listing legal-document inside the opening tag. The
     * lazy body, with (?s) so it spans newlines, ends at the first closing article tag after the
     * match start.
     */
    private static final Pattern ARTICLE = Pattern.compile(
            "(?s)<article\\b(?=[^>]*\\bclass\\s*=\\s*[\"'][^\"']*\\blegal-document\\b)[^>]*>.*?</article\\s*>");

    final String title;
    final List<Row> introduction;
    final Contents contents;
    /**
     * Holds only non-empty sections, in document order; contents and back stay null when the page
     * has no table of contents or no usable back link.
     */
    final List<Section> sections;
    final Link back;

    private NativeLegalArticle(String title, List<Row> introduction, Contents contents,
            List<Section> sections, Link back) {
        this.title = title;
        this.introduction = introduction;
        this.contents = contents;
        this.sections = sections;
        this.back = back;
    }

    static NativeLegalArticle parse(String body) throws InvalidDocument {
        Matcher matcher = body == null ? null : ARTICLE.matcher(body);
        if (matcher == null || !matcher.find()) throw new InvalidDocument();
        // Element.read returns null when the fragment is not well-formed XML or declares a DOCTYPE
        // or entity, so both cases end here as InvalidDocument.
        Element article = Element.read(matcher.group());
        if (article == null || !"article".equals(article.name) || !article.hasClass("legal-document")) {
            throw new InvalidDocument();
        }
        Element header = null;
        // elements() skips hidden children, so only the first visible header counts.
        for (Element child : article.elements()) if ("header".equals(child.name)) { header = child; break; }
        if (header == null) throw new InvalidDocument();

        String title = "";
        for (Element child : header.elements()) if ("h1".equals(child.name)) { title = child.text(); break; }
        if (title.isEmpty()) throw new InvalidDocument();

        List<Row> introduction = new ArrayList<>();
        // Every non-h1 header child adds rows; for example, a p with class legal-updated becomes a
        // METADATA row.
        for (Element child : header.elements()) if (!"h1".equals(child.name)) introduction.addAll(child.rows());

        Contents contents = null;
        // Only the first matching details block is used. The table of contents is optional, but
        // when present it needs a non-empty summary and at least one link.
        for (Element child : article.elements()) {
            if ("details".equals(child.name) && child.hasClass("legal-toc")) {
                Element summary = null;
                for (Element nested : child.elements()) if ("summary".equals(nested.name)) { summary = nested; break; }
                if (summary == null || summary.text().isEmpty()) throw new InvalidDocument();
                List<Link> links = new ArrayList<>();
                // rows() returns nothing for summary, so only links found at any depth below the
                // details become entries.
                for (Row row : child.rows()) if (row.kind == Row.LINK) links.add(row.link);
                if (links.isEmpty()) throw new InvalidDocument();
                contents = new Contents(summary.text(), links);
                break;
            }
        }

        List<Section> sections = new ArrayList<>();
        Link back = null;
        for (Element child : article.elements()) {
            // A second legal-toc block is skipped by its class as well, not turned into a section.
            if (child == header || child.hasClass("legal-toc")) continue;
            if (child.hasClass("legal-back")) {
                // link() is non-null only when the child itself is an a with an href and a label,
                // so a wrapped link leaves back null. A later legal-back child replaces an earlier
                // one.
                back = child.link();
                continue;
            }
            Element sectionHeading = null;
            for (Element nested : child.elements()) if ("h2".equals(nested.name)) { sectionHeading = nested; break; }
            // The first h2 wins; without one the aria-label attribute is used, which may be null
            // for non-section elements.
            String sectionTitle = sectionHeading != null ? sectionHeading.text()
                    : child.attributes.get("aria-label");
            List<Row> rows = new ArrayList<>();
            if (sectionHeading == null) {
                rows.addAll(child.rows());
            } else {
                // With a heading, only nested elements contribute, so loose text directly inside
                // the section is dropped; without a heading, child.rows() keeps that text as BODY
                // rows.
                for (Element nested : child.elements()) if (nested != sectionHeading) rows.addAll(nested.rows());
            }
            // Only section elements are strict; other elements such as a div are kept when they
            // produce rows and are silently dropped otherwise.
            if ("section".equals(child.name) && (sectionTitle == null || sectionTitle.isEmpty() || rows.isEmpty())) {
                throw new InvalidDocument();
            }
            if (!rows.isEmpty()) sections.add(new Section(sectionTitle, child.attributes.get("id"), rows));
        }

        // Anchors come from id attributes, and duplicate ids collapse in the set.
        Set<String> anchors = new HashSet<>();
        boolean foreignSection = false;
        for (Section section : sections) {
            if (section.anchor == null) continue;
            anchors.add(section.anchor);
            // foreignSection becomes true once any anchored section has an id other than
            // operators. For example, anchors {operators} alone are rejected, while {operators,
            // privacy} pass.
            foreignSection |= !"operators".equals(section.anchor);
        }
        if (introduction.isEmpty() || !anchors.contains("operators") || !foreignSection) {
            throw new InvalidDocument();
        }
        if (contents != null) {
            for (Link link : contents.links) {
                // Each contents href must be "#" plus an existing anchor, so "#privacy" needs a
                // section with id privacy, and any external href rejects the document.
                if (!link.href.startsWith("#") || !anchors.contains(link.href.substring(1))) throw new InvalidDocument();
            }
        }
        return new NativeLegalArticle(title, introduction, contents, sections, back);
    }

    static String collapse(String input) {
        StringBuilder result = new StringBuilder(input.length());
        boolean pendingSpace = false;
        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            if (Character.isWhitespace(value) || Character.isSpaceChar(value)) {
                pendingSpace |= result.length() > 0;
            } else {
                if (pendingSpace) result.append(' ');
                pendingSpace = false;
                result.append(value);
            }
        }
        return result.toString();
    }

    static final class Contents {
        final String title;
        final List<Link> links;

        Contents(String title, List<Link> links) {
            this.title = title;
            this.links = links;
        }
    }

    static final class Link {
        final String label;
        final String href;

        Link(String label, String href) {
            this.label = label;
            this.href = href;
        }
    }

    static final class Section {
        final String title;
        final String anchor;
        final List<Row> rows;

        Section(String title, String anchor, List<Row> rows) {
            this.title = title;
            this.anchor = anchor;
            this.rows = rows;
        }
    }

    /**
     * kind takes one of the four constants below; link is non-null only for LINK rows.
     */
    static final class Row {
        static final int BODY = 0;
        static final int HEADING = 1;
        static final int METADATA = 2;
        static final int LINK = 3;

        final int kind;
        final String text;
        final Link link;

        private Row(int kind, String text, Link link) {
            this.kind = kind;
            this.text = text;
            this.link = link;
        }

        static Row body(String text) {
            return new Row(BODY, text, null);
        }

        static Row heading(String text) {
            return new Row(HEADING, text, null);
        }

        static Row metadata(String text) {
            return new Row(METADATA, text, null);
        }

        static Row link(Link link) {
            // A link row's text is its label, so code reading only text still shows something.
            return new Row(LINK, link.label, link);
        }
    }

    static final class InvalidDocument extends Exception {
        InvalidDocument() {
            super("invalid legal document");
        }
    }

    private static final class Element {
        /**
         * Tags whose content never becomes text or rows, whatever their attributes.
         */
        private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
                "script", "style", "svg", "template"));

        final String name;
        final Map<String, String> attributes;
        final List<Object> children = new ArrayList<>();

        private Element(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        static Element read(String body) {
            // Declarations are rejected before parsing, and entity expansion is also turned off
            // below.
            if (body.contains("<!DOCTYPE") || body.contains("<!ENTITY")) return null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(false);
                factory.setValidating(false);
                factory.setExpandEntityReferences(false);
                factory.setIgnoringComments(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(null);
                org.w3c.dom.Element root = builder.parse(new ByteArrayInputStream(
                        body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                // Any parse failure, or nesting deep enough to overflow the stack in convert,
                // returns null. Because the fragment must be well-formed XML, an unclosed HTML tag
                // such as br also ends here.
                return convert(root);
            } catch (Exception ignored) {
            } catch (StackOverflowError ignored) {
            }
            return null;
        }

        private static Element convert(org.w3c.dom.Element source) {
            Map<String, String> attributes = new HashMap<>();
            NamedNodeMap nodeAttributes = source.getAttributes();
            for (int index = 0; nodeAttributes != null && index < nodeAttributes.getLength(); index++) {
                Node attribute = nodeAttributes.item(index);
                attributes.put(attribute.getNodeName(), attribute.getNodeValue());
            }
            // The parser is not namespace aware, so prefixed names like xml:lang stay literal
            // keys.
            Element result = new Element(source.getNodeName(), Collections.unmodifiableMap(attributes));
            NodeList childNodes = source.getChildNodes();
            for (int index = 0; index < childNodes.getLength(); index++) {
                Node child = childNodes.item(index);
                // Comments are already ignored by the factory, and processing instructions fall
                // through, so children hold only Element or String. rawText relies on this in its
                // cast.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    result.children.add(convert((org.w3c.dom.Element) child));
                } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    result.children.add(child.getNodeValue());
                }
            }
            return result;
        }

        boolean hidden() {
            // The hidden attribute counts whatever its value, while aria-hidden counts only when
            // it is exactly "true".
            return attributes.containsKey("hidden") || "true".equals(attributes.get("aria-hidden"))
                    || HIDDEN.contains(name);
        }

        boolean hasClass(String value) {
            String classes = attributes.get("class");
            if (classes == null) return false;
            // Trimming first keeps split from producing an empty leading token, and matching is
            // exact and case-sensitive.
            for (String item : classes.trim().split("\\s+")) if (item.equals(value)) return true;
            return false;
        }

        List<Element> elements() {
            List<Element> result = new ArrayList<>();
            for (Object child : children) {
                if (child instanceof Element && !((Element) child).hidden()) result.add((Element) child);
            }
            return result;
        }

        /**
         * Pieces are joined without separators, so "<b>a</b><b>b</b>" yields "ab". Whitespace is
         * collapsed once, in text().
         */
        private String rawText() {
            StringBuilder result = new StringBuilder();
            for (Object child : children) {
                if (child instanceof String) result.append((String) child);
                else if (!((Element) child).hidden()) result.append(((Element) child).rawText());
            }
            return result.toString();
        }

        String text() {
            return collapse(rawText());
        }

        Link link() {
            String href = attributes.get("href");
            String label = text();
            if (!"a".equals(name) || href == null || href.isEmpty() || label.isEmpty()) return null;
            // A leading "← " is stripped, so a label "← Back" becomes "Back".
            return new Link(label.startsWith("← ") ? label.substring(2) : label, href);
        }

        /**
         * hasLink counts this element or any visible descendant named a, even one without an href.
         */
        private boolean hasLink() {
            if ("a".equals(name)) return true;
            for (Element child : elements()) if (child.hasLink()) return true;
            return false;
        }

        /**
         * Hidden elements give no rows. A usable link gives exactly one LINK row and stops the
         * descent, so its text is never repeated as body.
         */
        List<Row> rows() {
            List<Row> result = new ArrayList<>();
            if (hidden()) return result;
            Link directLink = link();
            if (directLink != null) {
                result.add(Row.link(directLink));
                return result;
            }
            switch (name) {
                case "h2":
                case "h3":
                case "h4":
                case "dt":
                    String heading = text();
                    if (!heading.isEmpty()) {
                        result.add(Row.heading(heading));
                    }
                    return result;
                case "p":
                case "li":
                case "dd":
                    // A paragraph-like element with no visible child elements, or with no link,
                    // becomes a single row. Otherwise it falls through to the per-child loop.
                    if (elements().isEmpty() || !hasLink()) {
                        String paragraph = text();
                        if (!paragraph.isEmpty()) {
                            result.add(hasClass("legal-updated") ? Row.metadata(paragraph) : Row.body(paragraph));
                        }
                        return result;
                    }
                    // Paragraphs containing links are split into rows so each link becomes its own row.
                    break;
                case "summary":
                    // summary text is held back so the table-of-contents title never shows up as a
                    // row.
                    return result;
                default:
                    break;
            }
            // Loose text pieces become their own BODY rows, so "See <a href='#x'>x</a> here"
            // yields BODY "See", LINK "x" and BODY "here".
            for (Object child : children) {
                if (child instanceof Element) result.addAll(((Element) child).rows());
                else {
                    String loose = collapse((String) child);
                    if (!loose.isEmpty()) result.add(Row.body(loose));
                }
            }
            return result;
        }
    }
}
