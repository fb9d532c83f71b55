<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's code generator: the common user code of a class (generated once). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/equipment-model">
        <xsl:variable name="name" select="information/class-name"/>
        <xsl:text>// Common code of the FESA class </xsl:text><xsl:value-of select="$name"/>
        <xsl:text> (user code)&#10;#include "</xsl:text><xsl:value-of select="$name"/>
        <xsl:text>Generated.h"&#10;&#10;void </xsl:text><xsl:value-of select="$name"/>
        <xsl:text>::describe(std::ostream&amp; out) {&#10;    out &lt;&lt; CLASS_NAME &lt;&lt; " " &lt;&lt; CLASS_VERSION &lt;&lt; " (FESA " &lt;&lt; FESA_VERSION &lt;&lt; ")" &lt;&lt; std::endl;&#10;</xsl:text>
        <xsl:text>    for (const char* const* property = PROPERTIES; *property; ++property) {&#10;</xsl:text>
        <xsl:text>        out &lt;&lt; "  property " &lt;&lt; *property &lt;&lt; std::endl;&#10;    }&#10;</xsl:text>
        <xsl:text>    RealTime::run();&#10;    Server::run();&#10;}&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
