<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's inherited view of a class: its interface, data and custom types, after those of the
     released class it inherits from (INHERITED_PATH, its release folder). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="INHERITED_PATH"/>
    <xsl:template match="/equipment-model">
        <class-inherited-view class-name="{information/class-name}">
            <xsl:if test="$INHERITED_PATH != ''">
                <xsl:copy-of select="document(concat('file://', $INHERITED_PATH, '/', relationship/inheritance/class-name,
                    'InheritedView.xml'))/class-inherited-view/*"/>
            </xsl:if>
            <xsl:copy-of select="interface | data | custom-types"/>
        </class-inherited-view>
    </xsl:template>
</xsl:stylesheet>
