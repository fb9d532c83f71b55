<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's code generator: the user code of a custom event source (generated once). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="eventSourceName"/>
    <xsl:template match="/equipment-model">
        <xsl:variable name="name" select="information/class-name"/>
        <xsl:text>// Custom event source </xsl:text><xsl:value-of select="$eventSourceName"/>
        <xsl:text> of the FESA class </xsl:text><xsl:value-of select="$name"/>
        <xsl:text> (user code)&#10;#include "</xsl:text><xsl:value-of select="$name"/>
        <xsl:text>Generated.h"&#10;&#10;namespace </xsl:text><xsl:value-of select="$name"/>
        <xsl:text> {&#10;namespace RealTime {&#10;bool </xsl:text><xsl:value-of select="$eventSourceName"/>
        <xsl:text>Fired() {&#10;    return false;&#10;}&#10;}&#10;}&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
