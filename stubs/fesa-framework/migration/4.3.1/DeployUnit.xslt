<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's migration of a deploy unit document to FESA 4.3.1, in its plainest working form:
     the document is copied, and the state that 4.3.1 requires in the header is added (development) where missing. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="/*/information/deploy-unit-tiny-version[not(../state)]">
        <xsl:copy-of select="."/>
        <state>development</state>
    </xsl:template>
</xsl:stylesheet>
