/*
 * Marks list rows as Serializable, with a fixed serialVersionUID so serialized rows keep the same
 * class version.
 */
package com.brilarix.jahl.entity;

import java.io.Serializable;

/**
 * Common superclass of the rows shown in the app's lists.
 */
public class ListBase implements Serializable {
	private static final long serialVersionUID = 1L;
}
