<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's HTML documentation of a class: from its documentation model and its design
     (FesaClassDesign, the design's path), a page with the class's header and properties. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" indent="yes"/>
    <xsl:param name="FesaClassDesign"/>
    <xsl:variable name="design" select="document(concat('file://', $FesaClassDesign))/equipment-model"/>
    <xsl:template match="/documentation">
        <xsl:variable name="name" select="$design/information/class-name"/>
        <html>
            <head><title><xsl:value-of select="$name"/></title></head>
            <body>
                <h1><xsl:value-of select="$name"/></h1>
                <p>Version <xsl:value-of select="concat($design/information/class-major-version, '.',
                    $design/information/class-minor-version, '.', $design/information/class-tiny-version)"/>,
                    FESA <xsl:value-of select="information/fesa-version"/></p>
                <h2>Properties</h2>
                <ul>
                    <xsl:for-each select="$design/interface/*/*/*[@name]">
                        <li><xsl:value-of select="concat(@name, ' (', local-name(), ')')"/></li>
                    </xsl:for-each>
                </ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
