/**
 * Exports this package for OSGi at version 1.0.0 through bnd annotations.
 */
@Version("1.0.0")
@Export(optional = "provide:=true")
package com.adobe.mac.core.api;

import aQute.bnd.annotation.Export;
import aQute.bnd.annotation.Version;
