/*
 * Base for loaded data items, carrying only a nullable Long id.
 */
package com.galtalix.game.data;

public abstract class BaseDataItem {
	public Long id;
}
