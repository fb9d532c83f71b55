<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's constants view of a class: the value of each custom constant. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:template match="/equipment-model">
        <constants class-name="{information/class-name}">
            <xsl:for-each select="custom-types/constant">
                <constant name="{@name}" type="{@type}" evaluated-value="{@value}"/>
            </xsl:for-each>
        </constants>
    </xsl:template>
</xsl:stylesheet>
