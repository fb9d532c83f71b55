/*
 * Before each test, a small schema is written to a new temporary directory, and a design is parsed
 * that points to it through xsi:noNamespaceSchemaLocation. The helper can reach the schema only
 * through that location. The schema keys data/field by @name, and its keyref FieldRef makes
 * interface/property/data-field-ref refer to those keys through @field-name-ref. The tests check
 * four things: the referring element gets the key values as choices, the key elements can be
 * reached from it, an element outside any keyref selector gets no choices, and a timing field is
 * recognised by its declared simple type.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The choices that the design editor offers for a reference come from the keyrefs of the document's schema.
 */
public class FesaAutocompleteHelperTest {

    /**
     * The element value is declared with the named type TimingFieldNameType, while data-field-ref
     * has an anonymous complex type; testTimingFieldByDeclaredType relies on this difference.
     */
    private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='equipment-model'><xs:complexType><xs:sequence>"
            + "<xs:element name='data'><xs:complexType><xs:sequence>"
            + "<xs:element name='field' maxOccurs='unbounded'><xs:complexType>"
            + "<xs:attribute name='name' type='xs:string'/></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='interface'><xs:complexType><xs:sequence>"
            + "<xs:element name='property' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='data-field-ref'><xs:complexType>"
            + "<xs:attribute name='field-name-ref' type='xs:string'/></xs:complexType></xs:element>"
            + "<xs:element name='value' type='TimingFieldNameType'/>"
            + "</xs:sequence><xs:attribute name='name' type='xs:string'/></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType>"
            + "<xs:key name='FieldKey'><xs:selector xpath='data/field'/><xs:field xpath='@name'/></xs:key>"
            + "<xs:keyref name='FieldRef' refer='FieldKey'><xs:selector xpath='interface/property/data-field-ref'/>"
            + "<xs:field xpath='@field-name-ref'/></xs:keyref>"
            + "</xs:element>"
            + "<xs:simpleType name='TimingFieldNameType'><xs:restriction base='xs:string'/></xs:simpleType>"
            + "</xs:schema>";

    private Document document;

    @Before
    public void readDesign() throws Exception {
        // Each run writes to a new temporary directory, so runs never share or overwrite a schema
        // file.
        File schema = new File(Files.createTempDirectory("schema").toFile(), "DesignClass.xsd");
        Files.write(schema.toPath(), SCHEMA.getBytes("UTF-8"));
        // The two field elements give the key values current and voltage that the keyref tests
        // expect, and schema.toURI() turns the path into a file URI that the location attribute
        // can hold.
        document = XmlUtils.buildDocument("<equipment-model xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:noNamespaceSchemaLocation='" + schema.toURI() + "'>"
                + "<data><field name='current'/><field name='voltage'/></data>"
                + "<interface><property name='Setting'><data-field-ref field-name-ref=''/><value>T</value></property>"
                + "</interface></equipment-model>");
    }

    private Element element(String tag) {
        // This returns the first element with the tag in document order; each tag used by the
        // tests occurs once here, except field, which occurs twice.
        return (Element) document.getElementsByTagName(tag).item(0);
    }

    @Test
    public void testKeyrefChoicesAreTheKeyValues() throws Exception {
        // The expected set holds one value per field element of the data section.
        Assert.assertEquals(new TreeSet<String>(Arrays.asList("current", "voltage")),
                FesaAutocompleteHelper.getPossibleRefValues(element("data-field-ref")));
    }

    @Test
    public void testKeyrefReferencedElements() throws Exception {
        List<Element> fields = FesaAutocompleteHelper.getPossibleRefElements(element("data-field-ref"));
        // Both field elements selected by FieldKey must be returned; only the first one's tag is
        // checked.
        Assert.assertEquals(2, fields.size());
        Assert.assertEquals("field", fields.get(0).getTagName());
    }

    @Test
    public void testNoChoicesOutsideAKeyref() throws Exception {
        // A field is the target of the key's selector, not of any keyref selector, so it is
        // offered no choices.
        Assert.assertTrue(FesaAutocompleteHelper.getPossibleRefValues(element("field")).isEmpty());
    }

    @Test
    public void testTimingFieldByDeclaredType() {
        Assert.assertTrue(FesaAutocompleteHelper.isTimingField(element("value")));
        Assert.assertFalse(FesaAutocompleteHelper.isTimingField(element("data-field-ref")));
    }
}
