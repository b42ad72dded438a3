/*
 * Declares an empty public class with no fields or methods.
 */
package com.hg.hub;

public class Placeholder {
	
}
