/*
 * Declares an empty utility class with no fields or methods.
 */
package com.brilarix.jahl.utils;

public class Pinyin {
	
}
