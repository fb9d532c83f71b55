/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here: the text of
 * an XML file as the file buffers give it to the editors (see BasicStructuredDocumentFactory), split into the regions
 * of its markup (tags, text, comments) on demand, with the model that the model manager made of it.
 */
package org.eclipse.wst.sse.core.internal.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;

/**
 * A document whose regions are its tags, texts, comments, CDATA sections, processing instructions and doctype.
 */
public class BasicStructuredDocument extends Document implements IStructuredDocument {

    /** Type of the text region of a tag's name (of a start, end or empty tag). */
    public static final String XML_TAG_NAME = "XML_TAG_NAME";

    /** The model of the document, made by the model manager when first asked for. */
    public IStructuredModel model;

    private IStructuredDocumentRegion[] regions;

    private long regionsStamp = -1;

    @Override
    public synchronized IStructuredDocumentRegion[] getStructuredDocumentRegions() {
        if (regions == null || regionsStamp != getModificationStamp()) {
            regions = split(get());
            regionsStamp = getModificationStamp();
        }
        return regions;
    }

    @Override
    public String getText() {
        return get();
    }

    private static IStructuredDocumentRegion[] split(String text) {
        List<IStructuredDocumentRegion> list = new ArrayList<IStructuredDocumentRegion>();
        int n = text.length();
        for (int start = 0, end; start < n; start = end) {
            int nameStart = start, nameEnd;
            String type;
            if (text.charAt(start) != '<') {
                end = text.indexOf('<', start);
                end = end < 0 ? n : end;
                nameEnd = end;
                type = "XML_CONTENT";
            }
            else if (text.startsWith("<!--", start) || text.startsWith("<![CDATA[", start) || text.startsWith("<?", start)
                    || text.startsWith("<!", start)) {
                String close = text.startsWith("<!--", start) ? "-->" : text.startsWith("<![", start) ? "]]>"
                        : text.startsWith("<?", start) ? "?>" : ">";
                end = text.indexOf(close, start + 2);
                end = end < 0 ? n : end + close.length();
                nameEnd = end;
                type = close.equals("-->") ? "XML_COMMENT_TEXT" : close.equals("]]>") ? "XML_CDATA_TEXT"
                        : close.equals("?>") ? "XML_PI_OPEN" : "XML_DOCTYPE_DECLARATION";
            }
            else {
                nameStart = start + (text.startsWith("</", start) ? 2 : 1);
                nameEnd = nameStart;
                while (nameEnd < n && " \t\r\n/>".indexOf(text.charAt(nameEnd)) < 0) {
                    nameEnd++;
                }
                char quote = 0;
                for (end = nameEnd; end < n && (quote != 0 || text.charAt(end) != '>'); end++) {
                    char c = text.charAt(end);
                    quote = c == quote ? 0 : quote == 0 && (c == '"' || c == '\'') ? c : quote;
                }
                end = Math.min(end + 1, n);
                type = XML_TAG_NAME;
            }
            list.add(new Region(text, start, end, new TextRegion(type, nameStart, nameEnd)));
        }
        return list.toArray(new IStructuredDocumentRegion[list.size()]);
    }

    /**
     * A region of the markup, with one text region: the name of a tag, or the whole of the others.
     */
    private static final class Region implements IStructuredDocumentRegion, ITextRegionList {

        private final String text;

        private final int start;

        private final int end;

        private final TextRegion region;

        Region(String text, int start, int end, TextRegion region) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.region = region;
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public String getText() {
            return text.substring(start, end);
        }

        @Override
        public ITextRegionList getRegions() {
            return this;
        }

        @Override
        public int getStartOffset(ITextRegion textRegion) {
            return ((TextRegion) textRegion).start;
        }

        @Override
        public int getTextEndOffset(ITextRegion textRegion) {
            return ((TextRegion) textRegion).end;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public ITextRegion get(int index) {
            return region;
        }
    }

    /**
     * A text region, with its offsets in the document.
     */
    private static final class TextRegion implements ITextRegion {

        private final String type;

        private final int start;

        private final int end;

        TextRegion(String type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
