<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the GSI lab's FEC template: from a deploy unit, the timing file of a new FEC of it (FEC-NAME), whose
     timing network the tooling sets afterwards. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="FEC-NAME"/>
    <xsl:template match="/deploy-unit">
        <fec-timing fec-name="{$FEC-NAME}" deploy-unit="{information/deploy-unit-name}">
            <timing-network/>
        </fec-timing>
    </xsl:template>
</xsl:stylesheet>
