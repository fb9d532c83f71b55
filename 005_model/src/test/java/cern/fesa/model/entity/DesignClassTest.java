package cern.fesa.model.entity;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Reads a design file through {@link FesaDocument} and {@link FesaEntityFactory}.
 * 
 */
public class DesignClassTest {

    /**
     * @return the test design document
     * @throws Exception if the resource cannot be found
     */
    private static FesaDocument designDocument() throws Exception {
        // File(URI) takes only file: URIs, so the test resources must lie on disk and not inside a
        // jar.
        return new FesaDocument(DesignClassTest.class.getResource("/MyClass/src/MyClass.design").toURI());
    }

    /**
     * A design file is read into a design class that answers what its callers ask
     * 
     * @throws Exception on failure
     */
    @Test
    public void readsDesignClass() throws Exception {
        final FesaDocument document = designDocument();
        // The design root tag makes the factory build a DesignClass. The cast to the declared type
        // is unchecked.
        final DesignClass design = document.read();

        Assert.assertTrue(document.isDesignClass());
        Assert.assertEquals("MyClass", design.getName());
        Assert.assertEquals(new Version(1, 2, 3), design.getVersion());
        Assert.assertEquals(new Version("4.2.0"), design.getFesaVersion());
        Assert.assertEquals("development", design.getHeader().getState());
        Assert.assertEquals(new TreeSet<>(Arrays.asList("Acquisition", "Setting")), design.getPropertyNames());
        // Subscribable properties are qualified with the class name, unlike getPropertyNames.
        Assert.assertEquals(Arrays.asList("MyClass::Acquisition", "MyClass::Setting"),
                design.getSubscribableProperties());
        final List<Element> fields = design.getFieldElements();
        // Fields come back in document order, so index 0 is the first field declared.
        Assert.assertEquals(2, fields.size());
        Assert.assertEquals("current", fields.get(0).getAttribute("name"));
        Assert.assertEquals(new TreeSet<>(Arrays.asList("GetAcquisition", "Measure", "SetSetting")),
                design.getActionNames());
        Assert.assertEquals(new TreeSet<>(Arrays.asList("GetAcquisition")), design.getCustomServerActionNames());
        Assert.assertEquals(new TreeSet<>(Arrays.asList("Measure")), design.getRTActionNames());
    }

    /**
     * A document whose root tag is not a FESA one is refused
     * 
     * @throws Exception on failure
     */
    @Test(expected = FesaException.class)
    public void refusesUnknownRootTag() throws Exception {
        // The factory refuses any root tag it does not know, before building an entity.
        FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument("<equipment-modell/>"));
    }

    /**
     * Each read hands out an entity of its own
     * 
     * @throws Exception on failure
     */
    @Test
    public void readsIndependentEntities() throws Exception {
        final FesaDocument document = designDocument();
        final DesignClass first = document.read();
        // Both the name and a nested property are changed, to show that the copy is deep and not
        // only the root.
        first.setName("Changed");
        first.getPropertyByName("Setting").setAttribute("name", "Renamed");

        final DesignClass second = document.read();
        Assert.assertEquals("MyClass", second.getName());
        Assert.assertNotNull(second.getPropertyByName("Setting"));
        // The first entity keeps its own change, so each read owns its tree.
        Assert.assertEquals("Changed", first.getName());
    }
}
