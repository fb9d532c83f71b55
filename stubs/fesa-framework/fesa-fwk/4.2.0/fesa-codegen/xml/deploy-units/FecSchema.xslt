<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's instantiation schema generator: the schema of the instances of a deploy unit
     on one FEC (generated from the FEC's timing file): the deploy unit's instance types, with the deploy unit, its FESA
     version and the FEC fixed in the header. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="fec-name"/>
    <xsl:param name="DU_NAME"/>
    <xsl:param name="deploy-unit-version"/>
    <xsl:param name="FESA_VERSION"/>
    <xsl:template match="/">
        <xs:schema elementFormDefault="qualified">
            <xs:include schemaLocation="{$DU_NAME}-InstantiationSchema.xsd"/>
            <xs:element name="instantiation-unit">
                <xs:complexType>
                    <xs:sequence>
                        <xs:element name="information">
                            <xs:complexType>
                                <xs:sequence>
                                    <xs:element name="deploy-unit-name" type="xs:string" fixed="{$DU_NAME}"/>
                                    <xs:element name="deploy-unit-version" type="xs:string" fixed="{$deploy-unit-version}"/>
                                    <xs:element name="fesa-version" type="xs:string" fixed="{$FESA_VERSION}"/>
                                    <xs:element name="fec-name" type="xs:string" fixed="{$fec-name}"/>
                                    <xs:element name="server-name" type="xs:string"/>
                                    <xs:element name="timestamp" type="xs:string" minOccurs="0"/>
                                </xs:sequence>
                            </xs:complexType>
                        </xs:element>
                        <xs:element name="classes" type="Classes"/>
                    </xs:sequence>
                </xs:complexType>
            </xs:element>
        </xs:schema>
    </xsl:template>
</xsl:stylesheet>
