<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework's code generator: the real-time device class of a class (see DeviceClass.xslt). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="DeviceClass.xslt"/>
    <xsl:variable name="rt" select="true()"/>
</xsl:stylesheet>
