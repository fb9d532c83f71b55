/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * gives the content model queries of a model, with the members the plug-in calls. The queries answer from the
 * schema of the element's document (XSDImpl), in the strict edit mode: an element may be inserted where the
 * resulting children keep the order of its parent's declared content.
 */
package org.eclipse.wst.xml.core.internal.modelquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl.XSDElementDeclarationAdapter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives the model query of a structured model.
 */
public class ModelQueryUtil {

    private static final ModelQuery QUERY = new ModelQuery() {

        @Override
        public int getEditMode() {
            return 2;
        }

        @Override
        public CMElementDeclaration getCMElementDeclaration(Element element) {
            return XSDImpl.getElementDeclaration(element);
        }

        @Override
        public List getAvailableContent(Element parent, CMElementDeclaration declaration, int includeOptions) {
            return declaration instanceof XSDElementDeclarationAdapter
                    ? ((XSDElementDeclarationAdapter) declaration).getChildDeclarations() : Collections.emptyList();
        }

        @Override
        public boolean canInsert(Element parent, CMNode node, int index, int validityChecking) {
            XSDElementDeclarationAdapter declaration = XSDImpl.getElementDeclaration(parent);
            if (node == null || declaration == null) {
                return false;
            }
            List<String> names = new ArrayList<String>();
            int position = 0;
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling(), position++) {
                if (position == index) {
                    names.add(node.getNodeName());
                }
                if (child instanceof Element) {
                    names.add(child.getNodeName());
                }
            }
            if (index >= position) {
                names.add(node.getNodeName());
            }
            return validityChecking == 0 ? declaration.getChildDeclarations().stream()
                    .anyMatch(d -> d.getNodeName().equals(node.getNodeName())) : declaration.allows(names);
        }
    };

    private ModelQueryUtil() {
    }

    /**
     * @param model a structured model
     * @return its model query
     */
    public static ModelQuery getModelQuery(IStructuredModel model) {
        // The model is ignored here: this stub gives one shared query for every model, where WST
        // takes the query adapted to the model's document.
        return QUERY;
    }
}
