/*
 * Keeps an ordered list of records in a file of fixed-size blocks, with one window of consecutive
 * records held in memory. The public calls getObj, setObj, addObj and remove go through
 * ensureCached, which flushes a changed window to disk and loads the aligned window holding the
 * requested index. Blocks form a doubly linked chain from firstEntry, and unused blocks wait in
 * freeList. Subclasses define one value's bytes through readValue, writeValue and skipValues,
 * built on the protected primitives, and writeData and readData save and restore the chain beside
 * the data file.
 */
package com.hg.data;

import com.hg.util.HgException;
import com.hg.util.SysManager;
import com.hg.util.FileUtil;
import com.hg.util.Log;
import com.hg.util.FilePath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public abstract class Storage {
	/**
	 * Records per window loaded by ensureCached, and the step its start is aligned to; zero or
	 * less turns the window logic off.
	 */
	public static int MIN_CACHE_SIZE = 1000;
	/**
	 * Once addObj has grown the window to this many records, the next access flushes and reloads
	 * it, even for an index already inside it.
	 */
	private static int maxCacheSize = 1200;
	/**
	 * Bytes per block; block i starts at byte i * blockSize. Offsets and lengths are shorts, so
	 * the value must fit in a short.
	 */
	private static short blockSize = 4096;
	/**
	 * Number of zero-filled blocks that reserveBlocks appends each time the free list runs out.
	 */
	private static int spaceBlockCount = 1024;
	/**
	 * Directory for the data files when baseName is null or FilePath.isValid rejects it.
	 */
	private static String tmpPath = "";
	/**
	 * True while the window holds changes not yet on disk; setObj, addObj and remove set it, and a
	 * flush or load clears it.
	 */
	protected boolean modified = false;
	private int recordCount;
	/**
	 * The in-memory window: element i is record cacheStart + i.
	 */
	private ArrayList cache = new ArrayList();

	private int cacheStart = 0;
	/**
	 * Block, byte offset and half count where the window's first record starts on disk, set by
	 * loadRange; flushCache cuts the head block here before rewriting.
	 */
	private StorageBlock cacheHead;
	private short headOffset;
	private float headPos;
	/**
	 * Block, byte offset and half count just after the window's last record; flushCache keeps the
	 * bytes from here on as the rest of the list.
	 */
	private StorageBlock cacheTail;
	private short tailOffset;
	private float tailPos;
	/**
	 * Start of the chain in record order; null until the first block is allocated or a chain is
	 * read.
	 */
	private StorageBlock firstEntry;
	private StorageBlock currentEntry;
	/**
	 * Blocks reserved in the file but not in the chain; taken from the front and returned at the
	 * back.
	 */
	private LinkedList freeList;

	/**
	 * Cursor shared by every primitive: currentEntry is the block, currentOffset the next byte in
	 * it and currentPos the values seen in it, counted in halves.
	 */
	private float currentPos;
	private short currentOffset;
	/**
	 * Blocks reserved so far; the next reserve starts writing at byte blockCount * blockSize.
	 */
	private int blockCount = 0;
	/**
	 * Path without extension for the .dat, .lbk and .fbk files; used as is only when
	 * FilePath.isValid accepts it.
	 */
	protected String baseName;
	
	protected RandomAccessFile file;

	static {
		// Loads the sizes and temp path from system properties when the class is first loaded.
		config();
	}

	/**
	 * Writes the whole loaded buffer at the block's fixed place; entry.data must be loaded.
	 */
	private void writeBlock(StorageBlock entry) throws HgException {
		try {
			file.seek(entry.blockIndex * blockSize);
			file.write(entry.data);
		} catch (Exception ex) {
			throw new HgException("写入数据块失败", ex);
		}
	}

	/**
	 * Takes the first free block, reserving more when none are left, gives it a zeroed full-length
	 * buffer and links it after currentEntry, or makes it the first block of an empty chain. It
	 * becomes currentEntry with offset and count at zero, so writes continue in it. Example: chain
	 * A-B with currentEntry A becomes A-new-B.
	 */
	private void allocateEntry() throws HgException {
		if (freeList == null) {
			freeList = new LinkedList();
		}

		if (freeList.size() == 0) {
			reserveBlocks();
		}

		StorageBlock entry = (StorageBlock) freeList.get(0);

		entry.data = new byte[blockSize];
		entry.length = blockSize;
		entry.position = 0;
		entry.prev = null;
		entry.next = null;
		if (firstEntry == null) {
			firstEntry = entry;
			currentEntry = firstEntry;
		}

		// False only when the block has just become the first of an empty chain; otherwise it is
		// spliced in after currentEntry.
		if (entry != currentEntry) {
			entry.prev = currentEntry;
			if (currentEntry.next != null) {
				entry.next = currentEntry.next;
				currentEntry.next.prev = entry;
			}
			currentEntry.next = entry;
			currentEntry = entry;
		}

		currentOffset = 0;
		currentPos = 0;
		// The block is removed only after linking; if the list was empty, reserveBlocks above has
		// already refilled it.
		freeList.remove(0);
	}

	/**
	 * Opens the data file on first use, then appends spaceBlockCount zero-filled blocks after the
	 * last reserved one and queues them in freeList, numbered on from blockCount. Example: with
	 * 1024 blocks reserved, the new ones get indices 1024 to 2047.
	 */
	private void reserveBlocks() throws HgException {
		StorageBlock entry;
		byte[] null_data = new byte[blockSize];

		try {
			if (file == null) {
				try {
					file = new RandomAccessFile(this.dataFileName(), "rw");
				} catch (Exception ex) {
					throw new HgException("创建记录集文件失败", ex);
				}
			}

			file.seek(blockCount * blockSize);

			for (int i = 0; i < spaceBlockCount; i++) {
				file.write(null_data);
				entry = new StorageBlock(blockCount++);
				freeList.add(entry);
			}
		} catch (Exception ex) {
			throw new HgException("分配数据空间失败", ex);
		}
	}

	/**
	 * Loads a new blockSize buffer from the block's place in the file, replacing any bytes already
	 * held.
	 */
	private void readBlock(StorageBlock entry) throws HgException {
		try {
			file.seek(entry.blockIndex * blockSize);
			entry.data = new byte[blockSize];
			file.read(entry.data);
		} catch (Exception ex) {
			throw new HgException("读数据块失败", ex);
		}
	}

	/**
	 * When a subclass returns true, ensureCached leaves the window as it is.
	 */
	protected boolean isCacheBypassed(){
		return false; 
	}
	/**
	 * Makes the window hold index. It does nothing when the window logic is off or bypassed, when
	 * the storage is empty, or when index is inside a window smaller than maxCacheSize. Otherwise
	 * it flushes a changed window, then loads from index rounded down to a multiple of
	 * MIN_CACHE_SIZE, cut short at recordCount. Example: MIN_CACHE_SIZE 1000, recordCount 2500 and
	 * index 2345 give start 2000 and a load of 500 records.
	 */
	private void ensureCached(int index) throws HgException {
		if (MIN_CACHE_SIZE <= 0 || isCacheBypassed() || recordCount <= 0){
			return;
		}
		if (index >= cacheStart && index < cacheStart + cache.size()){
			if(cache.size() < maxCacheSize){
				return;
			}
		}

		if (modified){
			flushCache();
		}
		// Integer division already drops the remainder, so start is index minus index modulo
		// MIN_CACHE_SIZE.
		int start = (int) Math.ceil(index / MIN_CACHE_SIZE) * MIN_CACHE_SIZE;
		if ((start + MIN_CACHE_SIZE) < recordCount) {
			loadRange(start, MIN_CACHE_SIZE);
		} else {
			loadRange(start, recordCount - start);
		}
		cacheStart = start;
	}

	/**
	 * Replaces the disk span between the head and tail marks with the window's current contents.
	 * First it cuts the span out: blocks between head and tail are freed, the head is cut at
	 * headOffset, and the tail's bytes after tailOffset are moved to a block start so they begin
	 * on a value boundary. Then every cached value is written from the head on, with new blocks
	 * linked in before the kept rest. With no marks yet, writing starts on a newly allocated
	 * block.
	 */
	private void flushCache() throws HgException {
		if (cacheHead == null || cacheTail == null) {
			allocateEntry();
			cacheHead = currentEntry;
			headOffset = 0;
			headPos = 0;
		} else {
			StorageBlock entry;
			if (cacheHead != cacheTail) {
				entry = cacheHead.next;
				cacheHead.next = cacheTail;
				cacheTail.prev = cacheHead;

				while (entry != cacheTail) {
					StorageBlock next = entry.next;
					this.releaseEntry(entry);
					entry = next;
				}
				cacheHead.length = headOffset;
				cacheHead.position = headPos;

				// The tail keeps only what follows the window; for example length 4096 and
				// tailOffset 1000 leave 3096 bytes, shifted to offset 0.
				cacheTail.length = (short) (cacheTail.length - tailOffset);
				cacheTail.position = cacheTail.position - tailPos;

				if (cacheTail.length > 0) {
					readBlock(cacheTail);
					System.arraycopy(cacheTail.data, tailOffset, cacheTail.data,
							0, cacheTail.length);
					writeBlock(cacheTail);
					cacheTail.data = null;
					// The kept bytes now open with a whole value, so the first value in the block
					// begins at offset 0.
					cacheTail.flag = 0;
				} else {
					// Nothing followed the window in this block, so it is unlinked and freed.
					cacheHead.next = cacheTail.next;
					if(cacheTail.next != null){
						cacheTail.next.prev = cacheHead;
					}

					this.releaseEntry(cacheTail);
					cacheTail = cacheHead.next;
				}
				currentEntry = cacheHead;
			} else {
				// Head and tail are one block: the values after the window are copied into a new
				// block linked after the head, so the head can be cut and refilled.
				float count = cacheTail.position - tailPos;
				if (count > 0) {
					short length = (short) (cacheTail.length - tailOffset);
					currentEntry = cacheHead;
					allocateEntry();

					currentEntry.length = length;
					currentEntry.position = count;

					readBlock(cacheTail);
					System.arraycopy(cacheTail.data, tailOffset,
							currentEntry.data, 0, length);
					writeBlock(currentEntry);
				}
				cacheHead.length = headOffset;
				cacheHead.position = headPos;
				currentEntry = cacheHead;
			}
			// Reloads the head and puts the cursor at its cut, so the window's values follow the
			// records before it.
			readBlock(currentEntry);
			currentOffset = headOffset;
			currentPos = currentEntry.position;
		}

		// Lets writes fill the block to blockSize; the last written block gets its true used
		// length at the end.
		currentEntry.length = blockSize;
		for (int i = 0; i < this.cache.size(); i++) {
			// A full block makes the next value start in a new block rather than in zero bytes.
			if (this.remainingInBlock() == 0) {
				flushEntry();
				allocateEntry();
			}
			// The half marks around each value keep the block's position count and flag in step,
			// as the comment at resetStartMark describes.
			this.resetStartMark(true);
			this.writeValue(this.cache.get(i));
			this.setStartMark(true);
		}
		flushEntry();
		// The written values are now the window: writeData keeps the cache, so the next flush
		// must replace this span instead of adding the values again.
		cacheTail = currentEntry;
		tailOffset = currentOffset;
		tailPos = currentPos;
		modified = false;
		currentPos = 0;
		// The last written block counts as used only up to the cursor.
		currentEntry.length = currentOffset;
	}

	// Each value counts half before and half after it; the flag of a block
	// holds the offset where its first value that starts in the block begins.
	private void resetStartMark(boolean isWriting) {
		currentPos += 0.5;
		// A count of exactly 0.5 means this is the first value in the block and no earlier value
		// spilled into it, so it starts at offset 0.
		if (isWriting && currentPos == 0.5) {
			currentEntry.flag = 0;
		}
	}

	private void setStartMark(boolean isWriting) {
		currentPos += 0.5;
		// Exactly 0.5 here means the value just ended began in an earlier block, so the next value
		// starts at the current offset. Example: a value spilling 12 bytes into a new block sets
		// flag 12.
		if (isWriting && currentPos == 0.5) {
			currentEntry.flag = currentOffset;
		}
	}

	/**
	 * Queues the block at the back of the free list; a later allocateEntry reuses its place in the
	 * file.
	 */
	private void releaseEntry(StorageBlock entry) {
		freeList.add(entry);
	}

	/**
	 * Puts the cursor at the start of record pos by summing the blocks' half counts until they
	 * reach pos, then loading that block. A flag above zero means the block opens with the end of
	 * a value from the previous block, so the cursor starts at flag with that half counted; the
	 * subclass then skips the remaining whole values. Example: blocks of 10.5 and 8 and pos 12
	 * pick the second block, the half makes 11, and one value is skipped. If the counts never
	 * reach pos, the cursor is left unchanged.
	 */
	private void seekEntry(int pos) throws HgException {
		StorageBlock entry = firstEntry;
		float count = 0;

		while (entry != null) {
			count += entry.position;

			if (count >= pos) {
				float position = count - entry.position;
				currentEntry = entry;
				this.readBlock(currentEntry);
				currentOffset = currentEntry.flag;
				if (currentOffset > 0) {
					currentPos = 0.5f;
					position += 0.5;
				}
				this.skipValues((int) (pos - position));
				currentPos += pos - position;
				break;
			}

			entry = entry.next;
		}
	}

	/**
	 * Reads count records from record start into the window and records where the window starts
	 * and ends on disk, so flushCache can later replace exactly that span.
	 */
	private void loadRange(int start, int count) throws HgException {
		seekEntry(start);
		cacheHead = currentEntry;
		headOffset = currentOffset;
		headPos = currentPos;
		resizeCache(count);
		for (int i = 0; i < count; i++) {
			// Moves on only between values; a value split across blocks is followed inside
			// readByte and readBytes.
			if (this.remainingInBlock() == 0) {
				advanceEntry();
			}

			resetStartMark(false);
			cache.set(i, this.readValue());
			setStartMark(false);
		}
		cacheTail = currentEntry;
		tailOffset = currentOffset;
		tailPos = currentPos;
		// Drops the buffer of the last block read; only the marks stay in memory.
		if (currentEntry != null){
			currentEntry.data = null;
		}
		currentPos = 0;
		modified = false;
	}

	/**
	 * Drops the finished block's buffer and loads the next block in the chain, with offset and
	 * half count at zero; a next block must exist.
	 */
	private void advanceEntry() throws HgException {
		currentEntry.data = null;
		currentEntry = currentEntry.next;
		readBlock(currentEntry);
		currentPos = 0;
		currentOffset = 0;
	}

	/**
	 * Bytes left before the block's length, which is blockSize while writing and the stored used
	 * length while reading.
	 */
	private int remainingInBlock() {
		return currentEntry.length - currentOffset;
	}

	/**
	 * Writes the block if its buffer is loaded, stores the half count reached as its position and
	 * drops the buffer; with no buffer it does nothing, so a second call writes nothing.
	 */
	private void flushEntry() throws HgException {
		if (currentEntry != null && currentEntry.data != null) {
			writeBlock(currentEntry);
			currentEntry.position = currentPos;
			currentEntry.data = null;
		}
	}

	/**
	 * Continues in a new linked block when the current one is full.
	 */
	private void writeByte(byte data) throws HgException {
		if (this.remainingInBlock() == 0) {
			flushEntry();
			allocateEntry();
		}

		currentEntry.data[currentOffset++] = data;
	}

	/**
	 * Copies the array in pieces, filling each block to its end before allocating the next.
	 * Example: 10 bytes with 4 left in the block put 4 here and 6 in a new block.
	 */
	private void writeBytes(byte[] data) throws HgException {
		int i = 0;
		while (true) {
			if (i + this.remainingInBlock() >= data.length) {
				System.arraycopy(data, i, currentEntry.data, currentOffset,
						data.length - i);
				currentOffset += data.length - i;
				break;
			} else {
				System.arraycopy(data, i, currentEntry.data, currentOffset,
						this.remainingInBlock());
				i += this.remainingInBlock();
				flushEntry();
				allocateEntry();
			}
		}
	}

	protected void writeBoolean(boolean data) throws HgException {
		writeByte((byte) (data ? 1 : 0));
	}

	/**
	 * Big-endian, high byte first, the layout DataOutputStream uses; readShort reverses it.
	 */
	protected void writeShort(short data) throws HgException {
		writeByte((byte) ((data >>> 8) & 0xFF));
		writeByte((byte) ((data >>> 0) & 0xFF));
	}

	protected void writeInt(int data) throws HgException {
		writeByte((byte) ((data >>> 24) & 0xFF));
		writeByte((byte) ((data >>> 16) & 0xFF));
		writeByte((byte) ((data >>> 8) & 0xFF));
		writeByte((byte) ((data >>> 0) & 0xFF));
	}

	protected void writeLong(long data) throws HgException {
		writeByte((byte) ((data >>> 56) & 0xFF));
		writeByte((byte) ((data >>> 48) & 0xFF));
		writeByte((byte) ((data >>> 40) & 0xFF));
		writeByte((byte) ((data >>> 32) & 0xFF));
		writeByte((byte) ((data >>> 24) & 0xFF));
		writeByte((byte) ((data >>> 16) & 0xFF));
		writeByte((byte) ((data >>> 8) & 0xFF));
		writeByte((byte) ((data >>> 0) & 0xFF));
	}
	
    protected void writeDate(java.util.Date date) throws HgException {
        writeLong(date.getTime());
    }

	protected void writeFloat(float data) throws HgException {
		writeInt(Float.floatToIntBits(data));
	}

	protected void writeDouble(double data) throws HgException {
		writeLong(Double.doubleToLongBits(data));
	}

	/**
	 * Stores an int byte count, then the bytes of String.getBytes in the platform default charset;
	 * null is stored as count 0 and so reads back as an empty string.
	 */
	protected void writeString(String data) throws HgException {
		if(data != null){
	    	byte[] values = data.getBytes();
	    	
	    	writeInt(values.length);
	    	writeBytes(values);
		}else{
			writeInt(0);
		}
	}

	private byte readByte() throws HgException {
		if (this.remainingInBlock() == 0) {
			advanceEntry();
		}

		return currentEntry.data[currentOffset++];
	}

	/**
	 * Collects length bytes across as many blocks as needed, copying nothing from a block that has
	 * no bytes left before moving on.
	 */
	private byte[] readBytes(int length) throws HgException {
		int i = 0;
		byte[] values = new byte[length];

		while (true) {
			if (i + this.remainingInBlock() >= length) {
				System.arraycopy(currentEntry.data, currentOffset, values, i,
						length - i);
				currentOffset += length - i;
				break;
			} else {
				if (this.remainingInBlock() > 0) {
					System.arraycopy(currentEntry.data, currentOffset, values,
							i, this.remainingInBlock());
					i += this.remainingInBlock();
				}
				advanceEntry();
			}
		}
		return values;
	}

	/**
	 * Moves the offset within the loaded block only; it does not check the block's length or load
	 * the next block.
	 */
	protected void skipBytes(int length) throws HgException {
		currentOffset += length;
	}

	protected boolean readBoolean() throws HgException {
		byte data = readByte();

		if (data != 0) {
			return true;
		} else {
			return false;
		}
	}

	protected short readShort() throws HgException {
		return (short) (((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 0));
	}

	protected int readInt() throws HgException {
		return (((readByte() & 0xFF) << 24) + ((readByte() & 0xFF) << 16)
				+ ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 0));
	}

	protected long readLong() throws HgException {
		// The low int is masked to its unsigned value so that its sign bit does not subtract from
		// the high half.
		return (((long) readInt() << 32L) + (readInt() & 0xFFFFFFFFL));
	}
	
    protected java.util.Date readDate() throws HgException {
        return new java.util.Date(readLong());
    }

	protected float readFloat() throws HgException {
		return Float.intBitsToFloat(readInt());
	}

	protected double readDouble() throws HgException {
		return Double.longBitsToDouble(readLong());
	}

	protected String readString() throws HgException {

    	// A count of 0 returns an empty string without reading any bytes.
    	int count = readInt();
    	if(count == 0){
    		return "";
    	}
    	
		byte[] values = readBytes(count);
        
        return new String(values);
	}

	/**
	 * Pads the window with nulls or drops entries from its end until it holds exactly size
	 * entries, ready for loadRange to fill by position.
	 */
	private void resizeCache(int size) {
		if (cache.size() < size) {
			int count = size - cache.size();
			for (int i = 0; i < count; i++) {
				cache.add(null);
			}
		} else if (cache.size() > size) {
			int count = cache.size() - size;
			for (int i = 0; i < count; i++) {
				cache.remove(size);
			}
		}
	}

	/**
	 * Moves the cursor past length whole values without decoding them; seekEntry relies on it to
	 * reach a record.
	 */
	protected abstract void skipValues(int length) throws HgException;
	/**
	 * Decodes one value at the cursor with the read primitives.
	 */
	protected abstract Object readValue() throws HgException;
	/**
	 * Encodes one value at the cursor; it must use the same bytes that readValue and skipValues
	 * expect.
	 */
	protected abstract void writeValue(Object value) throws HgException;

	/**
	 * Checks index against recordCount, brings its window into memory and returns the object held
	 * there.
	 */
	public Object getObj(int index) throws HgException{
		if(index < 0 || index >= size()){
			throw new HgException("记录索引越界");
		}
		ensureCached(index);
		return cache.get(index - cacheStart);
	}

	/**
	 * Puts the converted value in the window and marks it changed; the disk is updated only at the
	 * next flush. Returns the converted value.
	 */
	public Object setObj(int index, Object value) throws HgException{
		if(index <0 || index >= size()){
			throw new HgException("记录索引越界");
		}
		ensureCached(index);
		Object trueValue = convert(value);
		cache.set(index - cacheStart, trueValue);
		modified = true;
		return trueValue;
	}
	
	/**
	 * Lets subclasses coerce values before they enter the window; by default the value is kept as
	 * given.
	 */
	protected Object convert(Object value){
		return value;
	}

	@SuppressWarnings("unchecked")
	public Object addObj(Object value) throws HgException{
		return addObj(recordCount, value);
	}

	@SuppressWarnings("unchecked")
	public Object addObj(int index, Object value) throws HgException{
		if (index > recordCount){
			index = recordCount;
		}
		
		if (index > 0){
			ensureCached(index-1);
		}else{
			ensureCached(0);
		}
		Object trueValue = convert(value);
		cache.add(index - cacheStart, trueValue);
		recordCount++;
		modified = true;
		return trueValue;
	}
	
	/**
	 * Removes the record from the window, shifting later ones down; the disk span is rewritten at
	 * the next flush.
	 */
	public void remove(int index) throws HgException{
		if(index < 0 || index >= size()){
			throw new HgException("记录索引越界");
		}
		ensureCached(index);
		cache.remove(index - cacheStart);
		recordCount--;
		modified = true;
	}

	public int size() {
		return recordCount;
	}
	
	private String dataFileName(){
		return basePath() + ".dat";
	}
	
	/**
	 * Uses baseName when FilePath accepts it; otherwise a temp-directory path named by this
	 * object's hash code, which is the same on every call for the same object.
	 */
	private String basePath(){
		if (baseName == null || !FilePath.isValid(baseName)){
			return newBasePath();
		}else{
			return baseName;
		}
	}
	
	/**
	 * Creates the temp directory if it does not exist yet.
	 */
	private String newBasePath(){
		File tempFile = new File(Storage.tmpPath);
		tempFile.mkdirs();
		
		return FilePath.normalize(Storage.tmpPath) + this.hashCode(); 
	}
	
	/**
	 * Closes and deletes the data file, then deletes the block and free lists, ignoring any
	 * failure to close; in-memory state is left as it is.
	 */
	public void dropFully() throws HgException{
		File f = new File(dataFileName());
		if (f.exists()){
			try {
				file.close();
			} catch (Exception e) {}
			f.delete();
		}
		
		f = new File(basePath() + ".lbk");
		if (f.exists()){
			f.delete();
		}
		f = new File(basePath() + ".fbk");
		if (f.exists()){
			f.delete();
		}
	}
	
	/**
	 * Flushes a changed window, then saves recordCount, blockCount and each block's index,
	 * position, length and flag in chain order to .lbk, and the free block indices to .fbk. When
	 * baseName is set but not a valid path, the files live under a temp path: existing files are
	 * copied there first if the data file is not open yet, and all three are copied back to
	 * baseName at the end.
	 */
	public void writeData() throws HgException {
		try {
			String srcPath = null;
			if (baseName == null){
				srcPath = newBasePath();
			}else if (!FilePath.isValid(baseName)){
				srcPath = newBasePath();
				if (file == null){
					FileUtil.copyFileQuietly(baseName+".dat", srcPath+".dat");
					FileUtil.copyFileQuietly(baseName+".lbk", srcPath+".lbk");
					FileUtil.copyFileQuietly(baseName+".fbk", srcPath+".fbk");
				}
			}else{
				srcPath = baseName;
			}
			
			if (this.modified) {
				flushCache();
			}
			
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(basePath() + ".lbk")));

			dos.writeInt(recordCount);
			dos.writeInt(blockCount);
			StorageBlock entry = firstEntry;
			while (entry != null) {
				dos.writeInt(entry.blockIndex);
				dos.writeFloat(entry.position);
				dos.writeShort(entry.length);
				dos.writeShort(entry.flag);

				entry = entry.next;
			}
			dos.close();

			if (freeList != null) {
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(basePath() + ".fbk")));

				for (int i = 0; i < freeList.size(); i++) {
					dos.writeInt(((StorageBlock) freeList.get(i)).blockIndex);
				}

				dos.close();
			}
			
			if (baseName != null && !FilePath.isValid(baseName)){
				FileUtil.copyFileQuietly(srcPath+".dat", baseName+".dat");
				FileUtil.copyFileQuietly(srcPath+".lbk", baseName+".lbk");
				FileUtil.copyFileQuietly(srcPath+".fbk", baseName+".fbk");
			}
		} catch (Exception e) {
			throw new HgException("写入记录集错误", e);
		}
	}

	/**
	 * Rebuilds the chain from .lbk in saved order and the free list from .fbk, opens the data file
	 * if none is open and loads the first window. Errors are thrown only when a positive record
	 * count was read, so missing files for an empty storage pass silently.
	 */
	public void readData() throws HgException {
		try {
			String srcPath = "";
			if (baseName == null){
				srcPath = newBasePath();
			}else if (!FilePath.isValid(baseName)){
				srcPath = newBasePath();
				FileUtil.copyFileQuietly(baseName+".dat", srcPath+".dat");
				FileUtil.copyFileQuietly(baseName+".lbk", srcPath+".lbk");
				FileUtil.copyFileQuietly(baseName+".fbk", srcPath+".fbk");
			}else{
				srcPath = baseName;
			}
			
			DataInputStream dis = new DataInputStream(new BufferedInputStream(
					new FileInputStream(srcPath + ".lbk")));

			recordCount = dis.readInt();
			blockCount = dis.readInt();

			StorageBlock previous = null;
			StorageBlock entry = null;
			// Block entries follow the two counts until end of stream, each 12 bytes: an int, a
			// float and two shorts.
			while (dis.available() > 0) {
				entry = new StorageBlock(dis.readInt());
				entry.position = dis.readFloat();
				entry.length = dis.readShort();
				entry.flag = dis.readShort();

				if (previous != null) {
					previous.next = entry;
					entry.prev = previous;
				} else {
					firstEntry = entry;
					this.currentEntry = entry;
				}
				previous = entry;
			}
			dis.close();

			freeList = new LinkedList();
			dis = new DataInputStream(new BufferedInputStream(
					new FileInputStream(srcPath + ".fbk")));

			while (dis.available() > 0) {
				freeList.add(new StorageBlock(dis.readInt()));
			}
			dis.close();
			
			if (file == null) {
				file = new RandomAccessFile(srcPath + ".dat", "rw");
			}
			ensureCached(0);
		} catch (Exception e) {
			if (recordCount > 0){
				throw new HgException("读取记录集错误", e);
			}
		}
	}

	/**
	 * Closes and deletes the data file and resets all counts, marks and lists to empty, so the
	 * next write starts a new file.
	 */
	public void clear() throws HgException {
		if (file != null) {
			try {
				file.close();
				file = null;
				new File(dataFileName()).delete();
			} catch (Exception e) {
				throw new HgException("清除临时数据文件失败", e);
			}
		}

		recordCount = 0;
		firstEntry = null;
		cacheStart = 0;
		cache.clear();
		
		if (freeList != null) {
			freeList.clear();
		}

		cacheHead = null;
		cacheTail = null;
		currentEntry = null;
		cacheStart = 0;
		blockCount = 0;
		currentPos = 0;
		currentOffset = 0;
		modified = false;
	}

	protected void finalize() throws Throwable {
		try {
			super.finalize();
			// Only temporary data files are cleared; a named data file may still be in use by another instance
			if (baseName == null || !FilePath.isValid(baseName)) {
				this.clear();
			}
		} catch (HgException e) {
			Log.error(e.getStackTraceMsg());
		}
	}
	
	/**
	 * Reads each setting from SysManager properties, with the current value as the default;
	 * blockSize must parse as a short, and tmpPath is resolved through SysManager.getRealPath.
	 */
	public static void config() {
    	Storage.MIN_CACHE_SIZE = Integer.parseInt(SysManager.getProperty("storage.minCacheSize", String.valueOf(MIN_CACHE_SIZE)));
    	Storage.maxCacheSize = Integer.parseInt(SysManager.getProperty("storage.maxCacheSize", String.valueOf(maxCacheSize)));
    	Storage.blockSize = Short.parseShort(SysManager.getProperty("storage.blockSize", String.valueOf(blockSize)));
    	Storage.spaceBlockCount = Integer.parseInt(SysManager.getProperty("storage.spaceBlockCount", String.valueOf(spaceBlockCount)));
    	Storage.tmpPath = SysManager.getRealPath(SysManager.getProperty("storage.tmpPath", Storage.tmpPath));
    }
	
}
