package com.hg.util;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * Simple implementation of the Mozilla character set detection API.
 */
class CharsetObserver implements nsICharsetDetectionObserver {

	public String charset = null;
	
	/**
	 * The detector calls this once it settles on a charset. If it never does, charset stays null.
	 */
	public void Notify(String charset) {
		this.charset = charset;
	}

}
