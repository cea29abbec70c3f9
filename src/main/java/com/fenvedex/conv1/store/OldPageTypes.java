/*
 * Defines the page-type codes written to each page's first byte, plus a separate set of magic IDs
 * with MAX_MAGIC_ID tracking the largest. PAGE_TYPES_COUNT is one past the highest type code, so
 * it can size arrays indexed by type, such as the filter in OldPageItr.
 */
package com.fenvedex.conv1.store;

/**
 * Values for the various page types.
 */
public interface OldPageTypes
	{


	static final int  FIRST_PAGE = 1;
	static final int  CLASS_MANAGER_PAGE = 2;
	static final int  MAPPER_PAGE = 3;
	static final int  MAPPER_DATA_PAGE = 4;
	static final int  BTREE_PAGE = 5;
	static final int  EXTENT_PAGE = 6;
	static final int  BLOCK_MANAGER_PAGE = 7;
	static final int  BLOCK_SINGLE_PAGE = 8;
	static final int  BLOCK_MULTI_PAGE = 9;
	static final int  LINKED_PAGE = 10;

	static final int  PAGE_TYPES_COUNT = 11;

	static final int  CLASS_MANAGER_MAGIC_ID = 1;
	static final int  BLOCK_MANAGER_MAGIC_ID = 2;
	static final int  OBJECT_BTREE_MAGIC_ID  = 3;
	static final int  OBJECT_MAPPER_MAGIC_ID = 4;
	static final int  MAX_MAGIC_ID = OBJECT_MAPPER_MAGIC_ID;


	}
