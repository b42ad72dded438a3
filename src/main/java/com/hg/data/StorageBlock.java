package com.hg.data;

/**
 * 存储数据块：数据文件中的一个块及其在块链中的位置
 */
class StorageBlock {
	/** 块在数据文件中的序号，字节偏移为 blockIndex * blockSize */
	int blockIndex;
	/** 块内容，未载入时为 null */
	byte[] data;
	/** 块内已用字节数 */
	short length;
	/** 块内的值个数（跨块的值各算半个） */
	float position;
	/** 块内第一个起始值的偏移 */
	short flag;
	/**
	 * Previous and next blocks in the chain this block belongs to.
	 */
	StorageBlock prev;
	StorageBlock next;

	StorageBlock(int blockIndex) {
		this.blockIndex = blockIndex;
	}
}
