<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's code generator: the user code of a real-time or server action (generated once). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="actionName"/>
    <xsl:template match="/equipment-model">
        <xsl:variable name="name" select="information/class-name"/>
        <xsl:variable name="action" select="actions/*[@name = $actionName]"/>
        <xsl:variable name="part">
            <xsl:choose>
                <xsl:when test="$action/self::rt-action">RealTime</xsl:when>
                <xsl:otherwise>Server</xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:text>// </xsl:text><xsl:value-of select="local-name($action)"/><xsl:text> </xsl:text><xsl:value-of select="$actionName"/>
        <xsl:text> of the FESA class </xsl:text><xsl:value-of select="$name"/>
        <xsl:text> (user code)&#10;#include "</xsl:text><xsl:value-of select="$name"/>
        <xsl:text>Generated.h"&#10;#include &lt;iostream&gt;&#10;&#10;void </xsl:text>
        <xsl:value-of select="concat($name, '::', $part, '::', $actionName)"/>
        <xsl:text>() {&#10;    std::cout &lt;&lt; "  </xsl:text><xsl:value-of select="local-name($action)"/><xsl:text> </xsl:text>
        <xsl:value-of select="$actionName"/><xsl:text>" &lt;&lt; std::endl;&#10;}&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
