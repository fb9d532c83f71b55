package cern.fesa.example;

import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the control library's jobs from the command line, making for each job the same service call that the
 * plug-in makes when a user asks for it, and prints the result.
 *
 * <pre>
 * validate FILE...   validates each document and prints its errors and warnings
 * fix FILE...        fixes each document and writes it back
 * </pre>
 */
public final class FesaTool {

    private FesaTool() {
    }

    /**
     * @param args the command and its arguments
     * @throws Exception on a failed job
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FesaTool validate|fix FILE...");
            System.exit(2);
        }
        List<String> files = Arrays.asList(args).subList(1, args.length);
        switch (args[0]) {
        case "validate":
            int invalid = 0;
            for (String file : files) {
                List<FesaDocumentError> errors = new Validator().validate(document(file), false);
                System.out.println(file + (errors.isEmpty() ? ": valid" : ":"));
                for (FesaDocumentError error : errors) {
                    System.out.println("  " + error);
                }
                invalid += Validator.containsError(errors) ? 1 : 0;
            }
            System.exit(invalid == 0 ? 0 : 1);
            break;
        case "fix":
            for (String file : files) {
                DocumentFixer.FixResult result = ServiceLocator.getService(DocumentFixer.class).fix(document(file));
                System.out.println(file + (result.isOk() ? ": fixed" : ": " + result.error));
            }
            break;
        default:
            System.err.println("unknown command " + args[0]);
            System.exit(2);
        }
    }

    private static FesaDocument document(String path) {
        return new FesaDocument(new File(path).getAbsoluteFile());
    }
}
