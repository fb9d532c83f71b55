<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's composed view of a class: what a class that composes it includes (its interface, data and custom types). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/equipment-model">
        <class-composed-view class-name="{information/class-name}">
            <xsl:copy-of select="interface | data | custom-types"/>
        </class-composed-view>
    </xsl:template>
</xsl:stylesheet>
