package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * The result of a change of the deployment system's info file (db_structure.xml): the changed document, and whether
 * the binary of a deploy unit has to be copied to the binary repository.
 */
public class DSConfigResult {

	private final Document document;
	private boolean copyBinary;

	public DSConfigResult(Document document, boolean copyBinary) {
		this.document = document;
		this.copyBinary = copyBinary;
	}

	/**
	 * @return the changed info document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * @return true if the binary of the deploy unit has to be copied to the binary repository
	 */
	public boolean isCopyBinary() {
		return copyBinary;
	}

	public void setCopyBinary(boolean copyBinary) {
		this.copyBinary = copyBinary;
	}
}
