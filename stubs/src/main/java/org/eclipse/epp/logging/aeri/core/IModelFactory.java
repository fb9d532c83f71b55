/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the factory of the model objects.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * Creates the objects of the error reporting model.
 */
public interface IModelFactory {

    /** The factory */
    IModelFactory eINSTANCE = new IModelFactory() {
        public IProblemState createProblemState() {
            return new IProblemState() {
                public void setStatus(ProblemStatus status) {
                }

                public void setMessage(String message) {
                }
            };
        }
    };

    /** @return a new problem state */
    IProblemState createProblemState();
}
