/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the source page of the XML editor; the plug-in calls only what it inherits from the platform's text editor.
 */
package org.eclipse.wst.sse.ui;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The text editor of structured documents.
 */
public class StructuredTextEditor extends TextEditor {
}
