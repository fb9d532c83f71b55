<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's project Makefile generator: the Makefile of a class or deploy-unit project
     includes the framework's make rules of its FESA version. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="FESA_VERSION"/>
    <xsl:param name="LOCAL_RESOURCES"/>
    <xsl:template match="/">
        <xsl:variable name="kind">
            <xsl:choose>
                <xsl:when test="deploy-unit">deploy-unit</xsl:when>
                <xsl:otherwise>class</xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:text># Makefile of the FESA </xsl:text><xsl:value-of select="$kind"/><xsl:text> </xsl:text>
        <xsl:value-of select="*/information/*[1]"/>
        <xsl:text> (generated once by the FESA tooling, may be edited)&#10;</xsl:text>
        <xsl:text>FESA_VERSION ?= </xsl:text><xsl:value-of select="$FESA_VERSION"/><xsl:text>&#10;</xsl:text>
        <xsl:text>FESA_FRAMEWORK ?= </xsl:text><xsl:value-of select="$LOCAL_RESOURCES"/><xsl:text>&#10;</xsl:text>
        <xsl:text>include $(FESA_FRAMEWORK)/$(FESA_VERSION)/fesa-make/Make.</xsl:text><xsl:value-of select="$kind"/>
        <xsl:text>&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
