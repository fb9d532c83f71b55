<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's instantiation schema generator: the types of the instances of a deploy unit,
     one element per class (read from the class design that its path names) with its global instance and device
     instances, whose configuration holds the lab's timing settings and the class's configuration fields. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>
    <xsl:template match="/deploy-unit">
        <xs:schema elementFormDefault="qualified">
            <xs:complexType name="Classes">
                <xs:sequence>
                    <xsl:for-each select="class">
                        <xsl:variable name="design" select="document(concat('file://', path, '/src/', class-name, '.design'))"/>
                        <xs:element name="{class-name}">
                            <xs:complexType>
                                <xs:sequence>
                                    <xs:element name="global-instance" type="Named"/>
                                    <xs:element name="device-instance" maxOccurs="unbounded">
                                        <xs:complexType>
                                            <xs:sequence>
                                                <xs:element name="configuration">
                                                    <xs:complexType>
                                                        <xs:sequence>
                                                            <xs:element name="timingDomain" type="Value"/>
                                                            <xs:element name="accelerator" type="Value"/>
                                                            <xs:element name="acceleratorZone" type="Value"/>
                                                            <xsl:for-each select="$design/equipment-model/data/device-data/configuration/*[@name]">
                                                                <xs:element name="{@name}" type="Value"/>
                                                            </xsl:for-each>
                                                        </xs:sequence>
                                                    </xs:complexType>
                                                </xs:element>
                                            </xs:sequence>
                                            <xs:attribute name="name" type="xs:string" use="required"/>
                                            <xs:attribute name="ID" type="xs:string"/>
                                        </xs:complexType>
                                    </xs:element>
                                </xs:sequence>
                            </xs:complexType>
                        </xs:element>
                    </xsl:for-each>
                </xs:sequence>
            </xs:complexType>
            <xs:complexType name="Named">
                <xs:attribute name="name" type="xs:string" use="required"/>
                <xs:attribute name="ID" type="xs:string"/>
            </xs:complexType>
            <xs:complexType name="Value">
                <xs:attribute name="value" type="xs:string" use="required"/>
            </xs:complexType>
        </xs:schema>
    </xsl:template>
</xsl:stylesheet>
