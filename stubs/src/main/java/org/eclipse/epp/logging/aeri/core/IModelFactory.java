/*
 * Stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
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
                private ProblemStatus status;
                private String message;

                public ProblemStatus getStatus() {
                    return status;
                }

                public void setStatus(ProblemStatus status) {
                    this.status = status;
                }

                public String getMessage() {
                    return message;
                }

                public void setMessage(String message) {
                    this.message = message;
                }
            };
        }
    };

    /** @return a new problem state */
    IProblemState createProblemState();
}
