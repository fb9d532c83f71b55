<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's associated view of a class: the properties that an associated class can subscribe to. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/equipment-model">
        <class-associated-view class-name="{information/class-name}">
            <xsl:copy-of select="interface/*/*/*[@subscribable = 'true']"/>
        </class-associated-view>
    </xsl:template>
</xsl:stylesheet>
