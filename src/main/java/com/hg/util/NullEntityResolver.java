/*
 * Answers every entity lookup from a SAX parser with an empty input source, so the external DTDs
 * and entities it references add no content.
 */
package com.hg.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 空实体解析
 *
 */
class NullEntityResolver implements EntityResolver{
	static public NullEntityResolver INSTANCE=new NullEntityResolver();

	public InputSource resolveEntity(String publicId, String systemId){
		return new InputSource(new StringReader(""));
	}
}
