<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's subset generator: the subset class subsetname of a class, a design of that
     name with only the device-interface properties that the subset selects. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="subsetname"/>
    <xsl:variable name="subset" select="/equipment-model/interface/subset-interfaces/subset[@name = $subsetname]"/>
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="/equipment-model/information/class-name">
        <class-name><xsl:value-of select="$subsetname"/></class-name>
    </xsl:template>
    <xsl:template match="/equipment-model/interface/device-interface/*/*[not(@name = $subset/property/@property-name-ref)]"/>
    <xsl:template match="/equipment-model/interface/subset-interfaces"/>
</xsl:stylesheet>
