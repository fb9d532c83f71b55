package cern.fesa.plugin.handler;

import static org.junit.Assert.assertEquals;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.handler.OpenBaseHandler.OpenParam;

import org.junit.Test;

/**
 * The launch parameter of the open commands, as the menus write it, reads back as the handlers need it.
 */
public class OpenParamTest {

    @Test
    public void readsBackWhatItWrites() throws FesaException {
        // toString and fromString round-trip the three names in order.
        OpenParam read = OpenParam.fromString(new OpenParam("MyClass", "MyDU", "src").toString());
        assertEquals("MyClass", read.targetName);
        assertEquals("MyDU", read.sourceName);
        assertEquals("src", read.parentName);
    }

    @Test(expected = FesaException.class)
    public void refusesAParameterWithoutSeparators() throws FesaException {
        // A parameter without separators raises FesaException.
        OpenParam.fromString("MyClass");
    }
}
