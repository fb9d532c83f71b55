<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's scheduling view of a class: its scheduling units, named as a deploy unit refers to
     them (class::unit), which a deploy unit includes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/equipment-model">
        <class-scheduling-view class-name="{information/class-name}">
            <scheduling-units>
                <xsl:for-each select="scheduling-units/scheduling-unit">
                    <xsl:copy>
                        <xsl:copy-of select="@*"/>
                        <xsl:attribute name="name"><xsl:value-of select="concat(/equipment-model/information/class-name, '::', @name)"/></xsl:attribute>
                        <xsl:copy-of select="node()"/>
                    </xsl:copy>
                </xsl:for-each>
            </scheduling-units>
        </class-scheduling-view>
    </xsl:template>
</xsl:stylesheet>
